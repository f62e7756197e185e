/*
 * Shows which phone-book contacts are accounts at the switch and follows their presence onto three
 * screens. Three fake contacts are installed, and two numbers get accounts backed by live SipPeer
 * clients. Alice signs in, and the test waits for the store to record presence for both before any
 * screen opens. The people list, the contacts badges and the chat screen's status line are then
 * checked, along with the changes after bob publishes a note and re-registers. Every screen built
 * goes into a list that teardown destroys before closing the store.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ContactsActivity;
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.contacts.DataHelper;
import sipswitch.SipSwitch;
import testsupport.FakeContacts;
import testsupport.SignIn;
import testsupport.SipPeer;

/** The phone book's numbers that are accounts at the switch stand-in, and their presence. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity a test builds goes in here, so closeDatabase can tear it down even after a
     * failed assertion.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeDatabase() {
        // Screens are taken down first, then the store they were built against.
        screens.forEach(screen -> screen.pause().stop().destroy());
        DataHelper.getInstance(app).close();
    }

    /**
     * Builds a fresh row with no recycled view, then runs the main looper so work the adapter
     * posted there is done before the caller reads the row. Each call reads the adapter's current
     * data.
     */
    private static View row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void thePhoneBooksAccountsBecomeSubscribersWhosePresenceShows() throws Exception {
        // The first two numbers carry punctuation, and the test expects them to match the
        // digit-only accounts 5551234 and 5559876. Dave's 5550000 has no account.
        FakeContacts.install(new Object[] {7L, "Bob", "lk-bob", "555-1234", false},
                new Object[] {8L, "Carol", "lk-carol", "(555) 9876", false},
                new Object[] {9L, "Dave", "lk-dave", "5550000", false});
        // Resources close in reverse order: the peers first, then the switch they registered with.
        try (SipSwitch sipSwitch = new SipSwitch(0)) {
            sipSwitch.addAccount("alice", "secret", "5.00", "USD");
            sipSwitch.addAccount("5551234", "bob-secret", "1.00", "USD");
            sipSwitch.addAccount("5559876", "carol-secret", "1.00", "USD");
            try (SipPeer bob = new SipPeer(sipSwitch.port(), "5551234", "bob-secret");
                 SipPeer carol = new SipPeer(sipSwitch.port(), "5559876", "carol-secret")) {
                ServiceController<DialerService> service = SignIn.alice(app, sipSwitch);
                DataHelper store = DataHelper.getInstance(app);
                // No screen opens until the store holds presence state 1 for both account numbers.
                waitFor(() -> store.getPresenceState("5551234") == 1 && store.getPresenceState("5559876") == 1);

                ActivityController<IMSPeopleSelectionActivity> people = Robolectric.buildActivity(IMSPeopleSelectionActivity.class).setup();
                screens.add(people);
                ListView friends = people.get().findViewById(R.id.friend_list);
                // Dave has no account, so the people list should hold only Bob and Carol, in that
                // order.
                waitFor(() -> friends.getCount() == 2);
                assertEquals("Bob", text(row(friends, 0), R.id.name));
                assertEquals("Carol", text(row(friends, 1), R.id.name));

                ActivityController<ContactsActivity> phoneBook = Robolectric.buildActivity(ContactsActivity.class).setup();
                screens.add(phoneBook);
                ListView contacts = phoneBook.get().findViewById(android.R.id.list);
                waitFor(() -> contacts.getCount() == 3);
                // One expected badge per row, in list order Bob, Carol, Dave: both subscribers get
                // R.drawable.icon and Dave gets the phone-book icon.
                int[] badges = {R.drawable.icon, R.drawable.icon, R.drawable.ic_phonebook_transparent};
                for (int i = 0; i < 3; i++) {
                    ImageView badge = row(contacts, i).findViewById(R.id.callfree);
                    // getCreatedFromResId reports which resource the drawable was loaded from, so
                    // this checks which icon was set without comparing drawables.
                    assertEquals(badges[i], shadowOf(badge.getDrawable()).getCreatedFromResId());
                }

                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                ActivityController<SendMessageActivity> chatScreen = Robolectric.buildActivity(SendMessageActivity.class,
                        new Intent(app, SendMessageActivity.class).putExtra("number", "5551234")).setup();
                screens.add(chatScreen);
                SendMessageActivity chat = chatScreen.get();
                // On the chat screen the R.id.number view shows the peer's status text, here the
                // available string.
                assertEquals(app.getString(R.string.ims_status_available), text(chat.getWindow().getDecorView(), R.id.number));
                bob.publish("at lunch");
                // The first row is rebuilt on every poll, so the note shows up once the adapter's
                // data changes.
                waitFor(() -> "at lunch".equals(text(row(friends, 0), R.id.status)));
                bob.register(0);
                // After bob's register(0), the test expects the open chat screen to switch to the
                // offline string.
                waitFor(() -> app.getString(R.string.ims_status_offline).equals(text(chat.getWindow().getDecorView(), R.id.number)));
                // The service is destroyed inside the try, so it goes before the peers and the
                // switch close.
                service.destroy();
            }
        }
    }
}
