/*
 * A LinearLayout that paints a letter index over its own height. buildSectionItems scans a sorted
 * contacts cursor into letter and position pairs, setSectionItems stores those pairs and redraws,
 * and onDraw spaces the letters evenly.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The contact list's side index: draws one letter for each section of the list, top to bottom.
 */
public class CustomLinearLayout extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<Object[]> sectionItems = new ArrayList<>();

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call the letters would never be painted.
        setWillNotDraw(false);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // The size is 11 scaled pixels, so the letters follow the user's font-size setting.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Each section as {letter, or "#" for names that start with no letter; the list position of
     * its first contact}. The cursor is sorted by name and keeps its position.
     */
    public static ArrayList<Object[]> buildSectionItems(Cursor cursor) {
        ArrayList<Object[]> items = new ArrayList<>();
        int saved = cursor.getPosition();
        int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        String last = null;
        // Walks the rows from 0 until moveToPosition fails past the last row; an empty cursor
        // gives an empty list.
        for (int position = 0; cursor.moveToPosition(position); position++) {
            String name = cursor.getString(column);
            // Upper-casing in the English locale keeps the letters the same whatever the device
            // language is.
            char first = name == null || name.isEmpty() ? '#' : name.toUpperCase(Locale.ENGLISH).charAt(0);
            String section = Character.isLetter(first) ? String.valueOf(first) : "#";
            // A new section starts only when the letter changes. For example, the names 3D, Amy,
            // Ann and Bob give {#,0}, {A,1} and {B,3}. Unsorted rows would repeat letters.
            if (!section.equals(last)) {
                items.add(new Object[] {section, position});
                last = section;
            }
        }
        // Puts the cursor back, so the caller finds it where it was.
        cursor.moveToPosition(saved);
        return items;
    }

    public void setSectionItems(ArrayList<Object[]> sectionItems) {
        this.sectionItems = sectionItems;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sectionItems.isEmpty()) {
            return;
        }
        // Each letter gets an equal slice. With a height of 260 and 26 sections a slice is 10 px,
        // and letter i has its baseline at 10i + (10 + text size)/2, roughly centred in its slice.
        float slice = (float) getHeight() / sectionItems.size();
        for (int i = 0; i < sectionItems.size(); i++) {
            canvas.drawText((String) sectionItems.get(i)[0], getWidth() / 2f, slice * i + (slice + paint.getTextSize()) / 2, paint);
        }
    }
}
