/*
 * Edits the profile birth date and launches the camera. Tapping birthDateView builds a date dialog
 * whose DatePicker is preset from the field's text. Its save button gets a DatePickerSaveListener,
 * which shares the fields birthDateView, selectedDate and datePickerDialog and writes the chosen
 * date back as yyyy-MM-dd. The home icon returns to RootActivity and finishes this screen. The
 * camera button starts an image capture into a new file with request code 101, which
 * onActivityResult checks.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.DensityUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProfileActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
    public static final int defaultIndex = 0;
    /**
     * Bound in onCreate, and both onClick and DatePickerSaveListener read it, so neither may run
     * before onCreate.
     */
    TextView birthDateView;
    String selectedDate;
    /**
     * Replaced on every tap of the date field; the save listener hides whichever dialog is
     * current.
     */
    Dialog datePickerDialog;
    /**
     * Same object as this, kept so the anonymous listeners below can pass the activity where a
     * Context is needed.
     */
    ProfileActivity context = this;

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        new SendMessageActivity();

        // 101 is the request code the camera button uses. Other request codes, and result codes
        // other than OK and CANCELED, fall through with nothing done.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // The camera app wrote the picture to the file the capture named.
                Log.d("ProfileView", "Image captured");
            } else if (resultCode == RESULT_CANCELED) {
                // Image capture was cancelled.
                Toast.makeText(getApplicationContext(), R.string.image_capture_cancelled, Toast.LENGTH_SHORT).show();
                Log.d("ProfileView", "Image capture canceled");
            }
        }
    }

    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int day)
    {
    }

    @Override
    public void onClick(View view)
    {
        // A fresh dialog on every tap means the picker never keeps an earlier choice; its start
        // date comes only from the field text below.
        datePickerDialog = new Dialog(this);

        datePickerDialog.setTitle(R.string.date_of_birth);

        datePickerDialog.setContentView(R.layout.date_of_birth_picker);

        datePickerDialog.show();

        DatePicker datePicker = (DatePicker) datePickerDialog.findViewById(R.id.date_of_birth);
        Button save = (Button) datePickerDialog.findViewById(R.id.date_of_birth_save);

        Calendar calendar = null;
        SimpleDateFormat dateFormat = null;
        Date date = new Date();

        // Month 0 and day 1 mean January 1, since DatePicker months start at 0. So in current year
        // Y an empty field presets Y-18, January 1.
        if (birthDateView.getText().equals(""))
        {
            //18 years before
            calendar = new GregorianCalendar();
            datePicker.updateDate(calendar.get(Calendar.YEAR) - 18, 0, 1);
        }
        else
        {
            try
            {
                // The field text must be in yyyy-MM-dd form, as DatePickerSaveListener writes it.
                // Text that doesn't parse falls to the catch below and gets the same 18-year
                // default.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                date = dateFormat.parse(birthDateView.getText().toString());

                calendar = new GregorianCalendar();
                calendar.setTime(date);
                // Calendar.MONTH also counts from 0, so the values pass straight through: text
                // yyyy-03-15 gives month 2, day 15.
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            }
            catch (Exception ex)
            {
                //18 years before
                calendar = new GregorianCalendar();
                datePicker.updateDate(calendar.get(Calendar.YEAR) - 18, 0, 1);
            }
        }
        // The listener gets this same picker, so saving reads whatever the user set after the
        // preset above.
        save.setOnClickListener(new DatePickerSaveListener(this, datePicker));
    }

    @Override
    protected final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.activity_profile);

        birthDateView = findViewById(R.id.tv_birth_date);

        birthDateView.setOnClickListener(this);

        View homeIcon = findViewById(R.id.home);
        // Opens RootActivity with the switch_to_home extra, then finishes so this screen does not
        // stay behind it.
        homeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, RootActivity.class);
                intent.putExtra("switch_to_home", "switch_to_home");
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.profile_camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // A null result means no app can take the capture, and the tap does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {

                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = DensityUtil.createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("ProfileView", "" + ex);
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The camera app writes the full-size image to this file, through the
                        // app's FileProvider, since a file Uri may not leave the app.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(context, AppUtil.providerAuthority, photoFile));
                        // Request code 101 must match the check in onActivityResult.
                        startActivityForResult(intent, 101);
                    }
                }

            }
        });
    }
}
