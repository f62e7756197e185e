/*
 * startStandIns opens the SIP, billing, profile and file servers first. start then walks the app:
 * it builds each activity from the previous one's intent, and waitForNextScreen pumps the main
 * looper until that activity starts another, creating any service started along the way. The
 * services field is shared: waitForNextScreen adds to it, and start destroys every service in it
 * before closing the servers. A screen that starts nothing in time returns null and ends the walk.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import billingserver.BillingServer;
import profileserver.ProfileServer;
import sipswitch.SipSwitch;

/**
 * Starts the app as Android does, with Robolectric as the host: it launches the manifest's launcher
 * activity and follows each screen to the next one it starts, printing the visible text of each
 * and saving a screenshot under target/start/. The SIP switch, billing server and profile and file
 * server stand-ins run on the ports that res/values/operator.xml names while it walks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {
    /**
     * Real milliseconds allowed to each screen. A screen that starts nothing within this time ends
     * the walk.
     */
    private static final long WAIT_MILLIS = 10_000;
    /**
     * An instance field, so that the services created while waiting for screens can all be
     * destroyed at the end.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Closeable> standIns = startStandIns(context);
        // A null launch intent means the loop never runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File out = new File("target/start");
        out.mkdirs();
        for (int screen = 1; intent != null; screen++) {
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The next intent is fetched before printing and the screenshot, so both show the
            // screen as it stands once it has started the next one or timed out.
            intent = waitForNextScreen(activity);
            String name = type.getSimpleName();
            System.out.println("== screen " + screen + ": " + name);
            for (String text : visibleText(activity.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println("   " + text);
            }
            File png = new File(out, screen + "-" + name + ".png");
            screenshot(activity, png);
            System.out.println("   screenshot: " + png.getPath());
        }
        // Services are destroyed before the servers they may talk to are closed.
        services.forEach(ServiceController::destroy);
        for (Closeable standIn : standIns) {
            standIn.close();
        }
    }

    private static List<Closeable> startStandIns(Context context) throws Exception {
        // The SIP port comes from an integer resource. The other ports come from the URL string
        // resources.
        SipSwitch sipSwitch = new SipSwitch(context.getResources().getInteger(R.integer.sip_switch_port));
        BillingServer billing = new BillingServer(port(context, R.string.billing_url), sipSwitch);
        ProfileServer profiles = new ProfileServer(port(context, R.string.profile_server_url));
        ProfileServer files = new ProfileServer(port(context, R.string.file_server_url));
        System.out.println("== stand-ins: SIP switch on UDP port " + sipSwitch.port() + ", billing " + billing.url()
                + ", profiles " + profiles.url() + ", files " + files.url());
        return List.of(sipSwitch, billing, profiles, files);
    }

    /**
     * URI.getPort returns -1 for a URL without an explicit port.
     */
    private static int port(Context context, int url) {
        return URI.create(context.getString(url)).getPort();
    }

    /**
     * Runs the main looper until the activity starts another one, or the wait is over, and
     * creates each service that the app starts.
     */
    private Intent waitForNextScreen(Activity activity) throws Exception {
        // The deadline uses wall-clock time. idle runs only the tasks already due and does not
        // move the looper clock.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service started so far. Each one is created and given a start command
            // whose id counts up from 1.
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                System.out.println("== service started: " + type.getSimpleName());
                services.add(Robolectric.buildService(type, service).create().startCommand(0, services.size() + 1));
            }
            // Only activities started by this activity are checked.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Walks the view tree depth first and collects the non-empty text of each TextView that
     * isShown. Buttons and edit fields count as well, since they are TextViews.
     */
    private static List<String> visibleText(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleText(group.getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Exact specs fix the root at the display size. For 360 by 640 dp at xhdpi (2 pixels per
        // dp), that is 720 by 1280 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With native graphics mode, drawing fills the bitmap with real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
