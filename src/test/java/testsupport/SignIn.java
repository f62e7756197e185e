/*
 * Sets the switch port in SIPProvider's loaded settings and stores alice's credentials in the
 * MobileDialer preferences before the service is created, so DialerService registers with that
 * switch. alice then blocks in waitFor until SIPProvider.registered turns true and returns the
 * controller, which the caller destroys.
 */
package testsupport;

import static testsupport.Waiting.waitFor;

import android.app.Application;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import sipswitch.SipSwitch;

/** Signs alice (password "secret") in to the switch stand-in through a started DialerService. */
public final class SignIn {
    private SignIn() {
    }

    public static ServiceController<DialerService> alice(Application app, SipSwitch sipSwitch) throws InterruptedException {
        SIPProvider.loadSettings(app).switchPort = sipSwitch.port();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret").commit();
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered);
        return service;
    }
}
