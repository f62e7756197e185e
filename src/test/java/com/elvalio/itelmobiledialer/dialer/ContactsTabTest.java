/*
 * Checks the contacts tab, shown by RootActivity in display mode 1 through TabHosting, against
 * contacts set up by FakeContacts. The first test waits for the loaded list, narrows it by typing
 * into the search field, opens a contact's pane with a click and calls from that pane, which must
 * switch to the dialpad with the number filled in. The second test checks that only the first row
 * of each initial letter shows a header. It checks fresh rows and also rows rebuilt from a
 * convertView that came from another position. Teardown destroys the started activities and then
 * closes the shared DataHelper database.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static testsupport.Waiting.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.contacts.DataHelper;
import testsupport.FakeContacts;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeDatabase() {
        screens.forEach(screen -> screen.pause().stop().destroy());
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * The list fills asynchronously, so the count is polled; the assert reports the counts if the
     * wait ends without a match.
     */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        waitFor(() -> list.getCount() == rows);
        assertEquals(rows, list.getCount());
    }

    /**
     * Builds a fresh row, with no convertView, and reads its tvName text.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void contactsShowSearchNarrowsThemAndAClickShowsTheContactToCall() throws Exception {
        // Each array is one contact row, in the column order FakeContacts takes.
        FakeContacts.install(new Object[] {7L, "Alice", "lk-alice", "5551234", false},
                new Object[] {8L, "Bob", "lk-bob", "5559876", false});
        // With first_launch off, the hosted dialpad starts no first-run screens.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
        RootActivity root = Robolectric.buildActivity(RootActivity.class,
                new Intent().putExtra("RootActivityDisplayMode", 1)).setup().get();
        TabHosting.host(root, screens);
        ContactsActivity contacts = (ContactsActivity) root.getCurrentActivity();
        ListView list = contacts.findViewById(android.R.id.list);
        waitForRows(list, 2);
        assertEquals("Alice", name(list, 0));

        ((EditText) contacts.findViewById(R.id.searchText)).setText("Bo");
        waitForRows(list, 1);
        assertEquals("Bob", name(list, 0));

        View row = list.getAdapter().getView(0, null, list);
        // The click goes to the row's content view, which opens contact_pane with that contact's
        // number.
        row.findViewById(R.id.content).performClick();
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.contact_pane).getVisibility());
        assertEquals("5559876", ((TextView) contacts.findViewById(R.id.contact_pane_number)).getText().toString());

        // The pane's call button moves to the dialpad tab; TabHosting starts that tab's activity,
        // so its dial_number field can be read.
        contacts.findViewById(R.id.contact_pane_call).performClick();
        assertEquals("dialpad", root.getTabHost().getCurrentTabTag());
        assertEquals("5559876", ((EditText) root.getCurrentActivity().findViewById(R.id.dial_number)).getText().toString());
    }

    @Test
    public void eachLetterStartsWithAHeaderOnNewAndRecycledRows() throws Exception {
        // Alice and Amy share the letter A, so only the first of them may carry a header; Bob
        // starts B.
        FakeContacts.install(new Object[] {7L, "Alice", "lk-alice", "5551234", false},
                new Object[] {8L, "Amy", "lk-amy", "5554321", false},
                new Object[] {9L, "Bob", "lk-bob", "5559876", false});
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
        RootActivity root = Robolectric.buildActivity(RootActivity.class,
                new Intent().putExtra("RootActivityDisplayMode", 1)).setup().get();
        TabHosting.host(root, screens);
        ListView list = root.getCurrentActivity().findViewById(android.R.id.list);
        waitForRows(list, 3);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.head).getVisibility());
        assertEquals("A", ((TextView) first.findViewById(R.id.header)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, second.findViewById(R.id.head).getVisibility());
        // Reusing the row built for position 1, whose header is hidden, makes the adapter show the
        // header again for Bob.
        View third = list.getAdapter().getView(2, second, list);
        assertEquals(View.VISIBLE, third.findViewById(R.id.head).getVisibility());
        assertEquals("B", ((TextView) third.findViewById(R.id.header)).getText().toString());
        // Reusing Bob's row for Amy checks that the header is hidden again, not left visible from
        // the earlier binding.
        assertEquals(View.GONE, list.getAdapter().getView(1, third, list).findViewById(R.id.head).getVisibility());
    }
}
