package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.ims.RecentChatsActivity;
import com.ivitta_apps_limited.hya.R;

/**
 * The tab host that HomeActivity opens with the int extra "RootActivityDisplayMode" (0 recent
 * calls, 1 contacts, 2 dialpad, 3 IM, 4 more). Each tab is a child activity, which reaches this
 * host through getParent(). An intent with the extra "switch_to_home" goes back to the home grid.
 */
public class RootActivity extends TabActivity {
    static final String[] TAB_TAGS = {"recent", "contacts", "dialpad", "im", "more"};

    /** True while the tab host is in the foreground. */
    public static boolean isActive;
    /** Whether the user asked to stay signed in. */
    public static boolean remember;

    private TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        tabHost = getTabHost();
        addTab(0, R.string.tile_call, CallLogActivity.class);
        addTab(1, R.string.tile_contacts, ContactsActivity.class);
        addTab(2, R.string.dialpad, ITelMobileDialerGUI.class);
        addTab(3, R.string.tile_im, RecentChatsActivity.class);
        addTab(4, R.string.tile_more, MorePageActivity_old.class);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("switch_to_home")) {
            goHome();
            return;
        }
        showTab(intent.getIntExtra("RootActivityDisplayMode", -1));
    }

    private void addTab(int mode, int label, Class<?> content) {
        tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[mode]).setIndicator(getString(label))
                .setContent(new Intent(this, content)));
    }

    private void showTab(int mode) {
        if (mode >= 0 && mode < TAB_TAGS.length) {
            tabHost.setCurrentTabByTag(TAB_TAGS[mode]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    /** Leaves the tabs for the home grid. */
    public void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /** The top-up log opens from the more tab, which is shown again when the user comes back. */
    public void prepareTopUp() {
        showMoreTab();
    }

    public void showRecentTab() {
        showTab(0);
    }

    public void showContactsTab() {
        showTab(1);
    }

    public void showDialpadTab() {
        showTab(2);
    }

    public void showMoreTab() {
        showTab(4);
    }

    public void showDialer() {
        showDialpadTab();
    }

    public void switchToDialer() {
        showDialpadTab();
    }
}
