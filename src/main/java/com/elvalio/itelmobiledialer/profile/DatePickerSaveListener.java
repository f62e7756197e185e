/*
 * Handles the save button in the birth-date dialog. It reads year, month and day from the
 * DatePicker and formats them as yyyy-MM-dd. The string goes into ProfileActivity.selectedDate and
 * birthDateView, then the dialog is hidden and the field takes focus. ProfileActivity.onClick
 * parses this same pattern to preset the picker next time.
 */
package com.elvalio.itelmobiledialer.profile;

import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

final class DatePickerSaveListener implements android.view.View.OnClickListener
{
    final ProfileActivity profileActivity;
    final DatePicker picker;

    @Override
    public void onClick(View view)
    {
        int year = picker.getYear();
        int month = picker.getMonth();
        int day = picker.getDayOfMonth();

        Calendar cal = Calendar.getInstance();
        // DatePicker and Calendar both count months from 0, so (Y, 0, 5) formats as Y-01-05. The
        // time of day is left at the current time but is never formatted.
        cal.set(year, month, day);

        DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        profileActivity.selectedDate = mDateFormat.format(cal.getTime());

        System.out.println("selected_date = " + profileActivity.selectedDate);

        profileActivity.birthDateView.setText(profileActivity.selectedDate);
        profileActivity.datePickerDialog.hide();
        profileActivity.birthDateView.requestFocus();

    }

    DatePickerSaveListener(final ProfileActivity profileActivity, DatePicker datePicker)
    {
        this.profileActivity = profileActivity;
        this.picker = datePicker;
    }
}
