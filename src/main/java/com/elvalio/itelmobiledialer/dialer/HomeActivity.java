/*
 * Home screen of six tile layouts and a dialpad button that all use this activity as their click
 * listener. onClick maps each view id to a destination: the payment and call-package tiles start
 * their own activities, and the rest start RootActivity with an integer RootActivityDisplayMode
 * extra (call 0, contacts 1, dialpad 2, IM 3, more 4). After the first layout pass, a task posted
 * from onCreate turns the screen height left between header and footer into vertical padding for
 * the tiles.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.elvalio.itelmobiledialer.promotions.FragPack;
import com.elvalio.itelmobiledialer.recharge.RechargeSelectionFragmentActivity;
import com.ivitta_apps_limited.hya.R;

public class HomeActivity extends Activity implements View.OnClickListener {

    /**
     * Kept as fields so the posted sizing task can still reach them after onCreate returns.
     */
    RelativeLayout headerLayout, imGridLayout, callPackageGridLayout, contactsGridLayout, callGridLayout,
                        paymentGridLayout, moreGridLayout;
    AppCompatButton dialpadButton;
    protected int gridPadding;
    protected View footerView;

    @Override
    public void onClick(View v)
    {
        // An id not listed below falls through and does nothing.
        int id = v.getId();
        if(id == R.id.rl_grid_im)
        {
            Intent intent = new Intent(HomeActivity.this, RootActivity.class);
            // The RootActivity launches differ only in this mode value.
            intent.putExtra("RootActivityDisplayMode", 3);
            startActivity(intent);
        }
        else if(id == R.id.rl_grid_call_package)
        {
            startActivity(new Intent(HomeActivity.this, FragPack.class));
        }
        else if(id == R.id.rl_grid_contacts)
        {
            Intent intent = new Intent(HomeActivity.this, RootActivity.class);
            intent.putExtra("RootActivityDisplayMode", 1);
            startActivity(intent);
        }
        else if(id == R.id.rl_grid_call)
        {
            Intent intent = new Intent(HomeActivity.this, RootActivity.class);
            intent.putExtra("RootActivityDisplayMode", 0);
            startActivity(intent);
        }
        else if(id == R.id.rl_grid_payment)
        {
            startActivity(new Intent(HomeActivity.this, RechargeSelectionFragmentActivity.class));
        }
        else if(id == R.id.rl_grid_more)
        {
            Intent intent = new Intent(HomeActivity.this, RootActivity.class);
            intent.putExtra("RootActivityDisplayMode", 4);
            startActivity(intent);
        }
        else if(id == R.id.btn_dialpad)
        {
            Intent intent = new Intent(HomeActivity.this, RootActivity.class);
            intent.putExtra("RootActivityDisplayMode", 2);
            startActivity(intent);
        }

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        footerView = findViewById(R.id.view_footer);
        headerLayout = findViewById(R.id.reative_layout_header);
        imGridLayout = findViewById(R.id.rl_grid_im);
        callPackageGridLayout = findViewById(R.id.rl_grid_call_package);
        contactsGridLayout = findViewById(R.id.rl_grid_contacts);
        callGridLayout = findViewById(R.id.rl_grid_call);
        paymentGridLayout = findViewById(R.id.rl_grid_payment);
        moreGridLayout = findViewById(R.id.rl_grid_more);
        dialpadButton = findViewById(R.id.btn_dialpad);

        // The header and footer have their heights only after the first layout pass.
        headerLayout.post(() -> {
            Display display = null;
            Point size = new Point();
            WindowManager window = null;
            // The screen size comes from the default display of the window manager service.
            window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            int fHeight = footerView.getHeight();
            int hHeight = headerLayout.getHeight();

            // The combined height of header and footer, subtracted from the screen height below.
            fHeight = fHeight + hHeight;

            display = window.getDefaultDisplay();
            display.getSize(size);

            int height = size.y;

            height = height - fHeight;

            // One twentieth of the remaining height becomes each tile's top and bottom padding. A
            // 1920 pixel screen with a 200 pixel header and a 120 pixel footer leaves 1600, giving
            // 80 pixels above and below.
            gridPadding = height/20;
            imGridLayout.setPadding(0, gridPadding, 0, gridPadding);
            callPackageGridLayout.setPadding(0, gridPadding, 0, gridPadding);
            contactsGridLayout.setPadding(0, gridPadding, 0, gridPadding);
            callGridLayout.setPadding(0, gridPadding, 0, gridPadding);
            paymentGridLayout.setPadding(0, gridPadding, 0, gridPadding);
            moreGridLayout.setPadding(0, gridPadding, 0, gridPadding);
            Log.v("JohnDoe", String.valueOf(gridPadding));
        });


        // All seven controls share onClick, which tells them apart by view id.
        imGridLayout.setOnClickListener(this);
        callPackageGridLayout.setOnClickListener(this);
        contactsGridLayout.setOnClickListener(this);
        callGridLayout.setOnClickListener(this);
        paymentGridLayout.setOnClickListener(this);
        moreGridLayout.setOnClickListener(this);
        dialpadButton.setOnClickListener(this);


    }


    /**
     * Adds no handling of its own, so every menu item goes to the default implementation.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
