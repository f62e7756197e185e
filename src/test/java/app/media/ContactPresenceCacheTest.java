/*
 * Checks that ContactPresenceCache follows subscriber changes made through DataHelper. The test
 * reads the cache's private static instance and its contactsByNumber map by reflection, and clears
 * the instance before the first initialize. It then polls until the cached numbers equal the
 * expected set. After the first activity is destroyed, a second initialize through a new
 * activity's LoaderManager must keep the cache tracking inserts.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static testsupport.Waiting.waitFor;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.contacts.DataHelper;
import testsupport.FakeContacts;

@RunWith(RobolectricTestRunner.class)
public class ContactPresenceCacheTest {
    private ActivityController<FragmentActivity> screen;

    @After
    public void close() {
        // Runs the last activity to its end, then closes the shared DataHelper so the next test
        // opens it again.
        screen.pause().stop().destroy();
        DataHelper.getInstance(screen.get()).close();
    }

    /** The numbers the cache holds; the cache keeps them to itself. */
    private static Set<String> cachedNumbers() {
        Map<?, ?> numbers;
        try {
            Field instance = ContactPresenceCache.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Field byNumber = ContactPresenceCache.class.getDeclaredField("contactsByNumber");
            byNumber.setAccessible(true);
            // instance is static, hence get(null); a missing field is rethrown as an
            // AssertionError, so the test fails instead of erroring.
            numbers = (Map<?, ?>) byNumber.get(instance.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Copies under the map's own lock, so a writer that also locks on it cannot change it
        // mid-copy; the TreeSet gives a sorted copy for comparison.
        synchronized (numbers) {
            return new TreeSet<>((Set<String>) numbers.keySet());
        }
    }

    private static void waitForCached(Set<String> expected) throws InterruptedException {
        waitFor(() -> cachedNumbers().equals(expected));
        // Once waitFor returns, the assertion reports the expected and actual sets if they still
        // differ.
        assertEquals(expected, cachedNumbers());
    }

    @Test
    public void followsTheSubscribersAsTheyChange() throws Exception {
        FakeContacts.install(new Object[] {7L, "Alice", "lk-alice", "5551234", false},
                new Object[] {8L, "Bob", "lk-bob", "5559876", false},
                new Object[] {9L, "Carol", "lk-carol", "5550000", false});
        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        DataHelper store = DataHelper.getInstance(activity);
        store.insertSubscriber("5551234");
        Field instance = ContactPresenceCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes initialize build a fresh cache bound to this
        // activity's LoaderManager, not one left over from an earlier test.
        instance.set(null, null);

        ContactPresenceCache.initialize(activity.getApplicationContext(), LoaderManager.getInstance(activity));
        // Three contacts exist, but only 5551234 is a subscriber so far.
        waitForCached(Set.of("5551234"));

        store.insertSubscriber("5559876");
        waitForCached(new TreeSet<>(Set.of("5551234", "5559876")));

        // The first screen gone, the cache follows the changes through the next one that asks.
        screen.pause().stop().destroy();
        // A new activity supplies a live LoaderManager; the insert after the second initialize
        // must still reach the cache.
        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = screen.get();
        ContactPresenceCache.initialize(activity.getApplicationContext(), LoaderManager.getInstance(activity));
        store.insertSubscriber("5550000");
        waitForCached(new TreeSet<>(Set.of("5550000", "5551234", "5559876")));
    }
}
