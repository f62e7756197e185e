/*
 * Checks HomeActivity's grid: each tile must start RootActivity with its own display mode, and the
 * tiles' top padding is derived from the screen height left after the header and footer.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;

import com.ivitta_apps_limited.hya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void aTileOpensRootActivityWithItsDisplayMode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A tile's index in this array is the display mode it must send: call 0, contacts 1,
        // dialpad 2, im 3 and more 4.
        int[] tiles = {R.id.rl_grid_call, R.id.rl_grid_contacts, R.id.btn_dialpad, R.id.rl_grid_im, R.id.rl_grid_more};
        for (int mode = 0; mode < tiles.length; mode++) {
            home.findViewById(tiles[mode]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(RootActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(mode, started.getIntExtra("RootActivityDisplayMode", -1));
        }
    }

    @Test
    public void theTilesShareTheHeightTheHeaderAndFooterLeave() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling runs the layout pass, so the header and footer report real heights.
        shadowOf(Looper.getMainLooper()).idle();
        Point size = new Point();
        home.getWindowManager().getDefaultDisplay().getSize(size);
        int left = size.y - home.findViewById(R.id.reative_layout_header).getHeight() - home.findViewById(R.id.view_footer).getHeight();
        // Holds only if the header and footer together are taller than zero.
        assertTrue(left < size.y);
        // Padding is a twentieth of the height left, in integer division: 800 pixels left gives a
        // padding of 40.
        assertEquals(left / 20, home.findViewById(R.id.rl_grid_im).getPaddingTop());
    }
}
