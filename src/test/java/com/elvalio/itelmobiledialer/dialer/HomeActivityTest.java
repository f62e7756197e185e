package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        int[] tiles = {R.id.rl_grid_call, R.id.rl_grid_contacts, R.id.btn_dialpad, R.id.rl_grid_im, R.id.rl_grid_more};
        for (int mode = 0; mode < tiles.length; mode++) {
            home.findViewById(tiles[mode]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(RootActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(mode, started.getIntExtra("RootActivityDisplayMode", -1));
        }
    }
}
