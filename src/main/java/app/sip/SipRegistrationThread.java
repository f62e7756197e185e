/*
 * Background thread that keeps a SIP registration alive through a SIPProvider, waking about once a
 * second. On each tick it checks for a stored username and password in the "MobileDialer" shared
 * preferences. If both are present, the provider's static registered flags and its unreplied count
 * decide whether to send a registration now, with a periodic resend from the 30th tick while
 * registered. Other threads steer the loop: pauseRegistration and resumeRegistration park it and
 * wake it through this object's monitor, cancelDelay drops a pending delay, and stopRegistration
 * clears running and waits for the thread to end.
 */
package app.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class SipRegistrationThread extends Thread {

    /**
     * Expiry passed to every sendRegistration call; run sets it to 60 when the thread starts.
     */
    public static int registrationExpiry;

    private boolean running = false;
    /**
     * Volatile because callers on other threads write it while the loop reads it; it starts true
     * but run clears it.
     */
    private volatile boolean paused = true;
    /**
     * Milliseconds to sleep once before the next tick; cancelDelay resets it to zero.
     */
    private int pendingDelay = 0;
    /**
     * When the last pass ended; used to keep at least 1000 ms between passes.
     */
    private long lastSendTime = 0;
    private SharedPreferences preferences = null;
    private SIPProvider sipProvider;
    /**
     * Ticks since the last periodic resend; reset only when a send happens at 30 or more.
     */
    private int sleepCount = 0;

    public SipRegistrationThread(SIPProvider sipProvider) {
        super("SIPRegistration");
        this.sipProvider = sipProvider;
        preferences = sipProvider.getAppContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public synchronized void cancelDelay() {
        pendingDelay = 0;
        if (running) {
            // The interrupt cuts a delay sleep short; its catch restarts the loop with the delay
            // cleared.
            interrupt();
        }
    }

    public void pauseRegistration() {
        Log.v("SipRegistration", "Pausing registration");
        paused = true;
    }

    public void resumeRegistration() {
        Log.v("SipRegistration", "Resuming registration");
        // The flag is cleared before notify, under the monitor, so the loop's recheck sees false
        // and does not wait again.
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    public synchronized void stopRegistration() {
        if (running) {
            running = false;
            // The interrupt breaks any sleep or wait, so the loop reaches its running check; the
            // current pass may still finish before it exits.
            interrupt();
            try {
                join();
                Log.d("SIPRegistration", getName() + " exited successully.");
            } catch (InterruptedException e) {
                Log.e("jdoe", e.getMessage());
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void unpauseRegistration() {
        Log.v("SipRegistration", "unPausing registration");
        // Clears the flag without notify, so a loop already blocked in wait stays blocked until
        // resumeRegistration.
        paused = false;

    }

    public void run() {
        running = true;
        paused = false;
        SipRegistrationThread.registrationExpiry = 60;

        // Ticks once a second and re-sends the registration when needed
        while (running) {
            if (pendingDelay > 0) {
                try {
                    sleep(pendingDelay);
                } catch (java.lang.InterruptedException e) {
                    continue;
                }
                pendingDelay = 0;
            }

            if (paused) {
                Log.d("SIPRegistration", "pausing registration");
                synchronized (this) {
                    try {
                        // Read again under the monitor: a resume between the read above and
                        // here has already cleared it, and its notify would be lost.
                        if (paused) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                sleepCount += 1;
                // Repeats the sleep if it is cut short; for example, 300 ms after the last pass it
                // sleeps 700 ms.
                while (System.currentTimeMillis() - lastSendTime < 1000) {
                    long waitTime = 1000L - (System.currentTimeMillis() - lastSendTime);
                    Log.w("SIPRegistration", "rescheduling registration send sleeptime " + waitTime);
                    sleep(waitTime);
                }

                // Missing keys default to empty strings, so no send happens, but the loop keeps
                // ticking.
                if (preferences.getString("username", "").length() > 0 && preferences.getString("password", "").length() > 0) {
                    Log.i("SIPRegistration", "registration sending sleeptime 1000 and IM Available: " + SIPProvider.getStunInfo().IM);
                    // A send happens from the 30th tick on while registered, while replies are
                    // unanswered, whenever not registered, or when IM is on but not yet
                    // registered.
                    if ((sleepCount >= 30 && SIPProvider.registered) || (this.sipProvider.registrationUnrepliedCount > 0) || !SIPProvider.registered || (SIPProvider.getStunInfo().IM && !SIPProvider.imRegistered)) {
                        this.sipProvider.sendRegistration(registrationExpiry);

                        if (SIPProvider.getStunInfo().IM) {
                            this.sipProvider.publishPresence(preferences.getString("presence_status", ""), preferences.getString("presence_note", ""));
                        }
                        Log.i("SIPRegistration", "sleepCount==" + sleepCount + " &&  SIPProvider.registered: " + SIPProvider.registered + " && sipProvider.registrationUnrepliedCount: " + this.sipProvider.registrationUnrepliedCount);
                        // While unregistered a send happens every tick, so the count still resets
                        // when it reaches 30.
                        if (sleepCount >= 30) {    // every half min
                            sleepCount = 0;
                        }
                    } else if (SIPProvider.registered && SIPProvider.getStunInfo().enableSocialBypass == 1) {
                        this.sipProvider.refreshSocialBypass();
                        Log.i("SIPRegistration", "SIPProvider.registered && SIPProvider.getStunInfo().enableSocialBypass==1");
                    }
                }

                lastSendTime = System.currentTimeMillis();
                sleep(1000L);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}
