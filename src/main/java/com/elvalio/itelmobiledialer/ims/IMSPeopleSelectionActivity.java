package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.recharge.SubscribedContactsPickerActivity;

/**
 * The chat's people picker, which is the subscriber picker: existingnumbers, showgroupname,
 * showonlygroupmembers and SELECT_SINGLE_BUDDY in; selectednumbers with groupname, or
 * selectednumber, out.
 */
public class IMSPeopleSelectionActivity extends SubscribedContactsPickerActivity {
}
