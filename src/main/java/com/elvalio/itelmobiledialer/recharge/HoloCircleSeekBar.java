/*
 * Circular item picker view that spaces item labels and tick marks evenly around a circle, sweeps
 * a shadow arc from minAngle to the current position, points a triangular thumb at that position
 * and shows the selected item's text in the middle. The position is held three ways that must stay
 * in step: angle in canvas radians, degrees clockwise from the top, and valueText, a float string
 * from 0 to maxValue that onDraw and the listener map to an item index. A press jumps to the
 * touched direction, and moves follow the finger, clamping at minAngle or maxAngle when the finger
 * crosses the top. A release snaps to the nearer label position. onMeasure sets the center and
 * radius that drawing and the thumb geometry depend on, and setItems must supply the items before
 * any label or selection can appear.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ivitta_apps_limited.hya.R;

import java.text.DecimalFormat;
import java.util.ArrayList;


public class HoloCircleSeekBar extends View {

    /**
     * Color parsed from attribute index 3, cyan when missing or unparsable; it colors trackPaint.
     */
    private int arcColor;
    private Paint shadowPaint, trianglePaint, borderPaint, progressPaint, valuePaint, centerPaint, highlightPaint;

    private Paint centerTextPaint, rightTextPaint;

    private int borderWidth;
    private Paint trackPaint;
    /**
     * valueTextColor colors the center item text; startColor, from attribute index 11 with a dark
     * gray fallback, colors progressPaint.
     */
    private int valueTextColor, startColor;
    /**
     * From attribute index 4: cyan when unparsable but dark gray when absent.
     */
    private int highlightColor;
    /**
     * centerOffset is half the measured side and becomes the canvas origin; radius is that minus
     * the padding; angle is the thumb direction in radians in the translated canvas, where 0
     * points right and, with y growing downward, values grow clockwise.
     */
    private float centerOffset, radius, angle;
    /**
     * Radians per item, used by the release snapping and replaced by setItems; sectorHalfAngle is
     * the offset that lines the snap points up with the labels, and its initializer reads
     * sectorAngle, so the two must stay declared in this order.
     */
    private float sectorAngle = 1.0472f, sectorHalfAngle = sectorAngle / 2;
    private RectF outerRect = new RectF(), innerRect = new RectF();
    /**
     * True between a press and its release; moves are ignored otherwise.
     */
    private boolean dragging = false;
    /**
     * initAttributes replaces this value with the attribute or its default of 50.
     */
    private int maxValue = 100;
    private String valueText;
    private float arcWidth;
    /**
     * Degrees clockwise from the top that bound the shadow arc and the drag clamp; the defaults
     * are 0 and 360.
     */
    private int minAngle, maxAngle;
    private boolean showValue = true;
    private OnSeekListener listener;
    private String currentText;

    private float centerTextSize = 15;

    /**
     * Set during a move when the finger reaches maxAngle or crosses the top clockwise; that move
     * then clamps to maxAngle and clears it. A press beyond maxAngle also sets it for the first
     * move.
     */
    private boolean wrappedForward = false;

    /**
     * Raw, unclamped degrees of the previous touch, compared with the current reading to tell the
     * direction of motion.
     */
    private float previousAngle = 0;

    /**
     * Backward counterpart of wrappedForward: set when the finger goes below minAngle or crosses
     * the top counterclockwise, and cleared once the move clamps to minAngle.
     */
    private boolean wrappedBackward = false;

    /**
     * Thumb position in degrees clockwise from the top; onDraw sweeps the shadow arc with it and
     * angleToValue turns it into valueText.
     */
    private float degrees = 360;

    private float[] startEdgePoint = new float[2];//x, y of one base corner of the thumb triangle
    private float[] endEdgePoint = new float[2];//x, y of the other base corner of the thumb triangle
    /**
     * Tip of the thumb on the circle in center-relative coordinates; updateThumbPosition replaces
     * the array on each call.
     */
    private float[] thumbPosition;//x, y pos of the thumb

    private ArrayList<String> items = new ArrayList<>();

    private String textPrefix;

    private int valueTextSize;

    private float edgeOffset = 20f;// how far the thumb triangle reaches past the circle

    /**
     * Radians on each side of angle at which the triangle's base corners sit.
     */
    private float thumbHalfAngle = 0.087f;

    private float padding = 50;// space between the view edge and the circle

    /**
     * Stays 0 until setItems runs, so no labels are drawn and each item lookup throws into its
     * catch.
     */
    private int itemCount;

    /**
     * Degrees between neighboring labels and ticks, 360 divided by itemCount.
     */
    private float anglePerItem;

    private float labelOffset = 26;// distance of the item labels outside the circle

    private float tickLength = 7;// length of a tick mark

    /**
     * Reused by onDraw to measure valueText without allocating each frame.
     */
    private Rect textBounds = new Rect();

    private RectF thumbRect = new RectF();

    /**
     * Passes 0, so no theme attribute supplies default styling.
     */
    public HoloCircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    /**
     * Passes defStyle as the theme attribute that supplies default values.
     */
    public HoloCircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    // maps an angle in degrees to a value between 0 and maxValue
    private float angleToValue(float angle) {
        Log.d("HoloCircleSeekBar", "calculateTextFromAngle: " + angle);
        // The range divided by the offset from minAngle, so maxValue / ratio equals maxValue ×
        // (angle − minAngle) / (maxAngle − minAngle). With the range 0 to 360, maxValue 50 and
        // angle 90, the ratio is 4 and the result is 12.5; at angle equal to minAngle the ratio is
        // infinite and the result is 0.
        float ratio = (maxAngle - minAngle) / (angle - minAngle);
        return maxValue * 1f / ratio;
    }

    /**
     * Uses the system display metrics rather than this view's context, so it can run without a
     * view.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // The indices below are positions in R.styleable.HoloCircleSeekBar, not resource
        // ids, so they must follow that array's order.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HoloCircleSeekBar, defStyle, 0);
        // The dp defaults of these fields become pixels here, once; initAttributes runs only from
        // the constructors, so they are never converted twice.
        centerTextSize = dpToPx(centerTextSize);
        edgeOffset =  dpToPx(edgeOffset);
        labelOffset =  dpToPx(labelOffset);
        tickLength =  dpToPx(tickLength);
        // Read as a plain integer, so an attribute value counts as raw pixels while the default is
        // 3 dp.
        borderWidth = a.getInteger(12, (int)dpToPx(3));
        // A dimension attribute already comes back in pixels; the default is 10 dp truncated to
        // whole pixels.
        arcWidth = a.getDimension(5, (int)dpToPx(10));
        maxValue = a.getInteger(2, 50);
        String circleBGColor = a.getString(11);
        String circleBGMaxColor = a.getString(13);
        String circleColor = a.getString(3);
        String arcColor = a.getString(4);
        String valueTextColor = a.getString(8);
        // The default of 14 is in pixels, not dp.
        valueTextSize =  a.getDimensionPixelSize(9, 14);
        a.getInteger(1, 0);
        minAngle = a.getInteger(7, 0);
        maxAngle = a.getInteger(0, 360);
        showValue = a.getBoolean(6, true);
        // Text put before every label drawn around the circle; a missing attribute becomes an
        // empty prefix.
        textPrefix = a.getString(10) == null ? "" : a.getString(10);

        // previousAngle is in degrees; each press sets it again.
        previousAngle = maxAngle;

        // Each color attribute is a string for Color.parseColor; a bad string falls back to a
        // fixed color instead of failing the inflation.
        if (circleBGColor != null) {
            try {
                startColor = Color.parseColor(circleBGColor);
            } catch (IllegalArgumentException iae) {
                startColor = Color.DKGRAY;
            }
        } else {
            startColor = Color.DKGRAY;
        }

        if (circleBGMaxColor != null) {
            try {
                Color.parseColor(circleBGMaxColor);
            } catch (IllegalArgumentException iae) {

            }
        }

        if (circleColor != null) {
            try {
                this.arcColor = Color.parseColor(circleColor);
            } catch (IllegalArgumentException e) {
                this.arcColor = Color.CYAN;
            }
        } else {
            this.arcColor = Color.CYAN;
        }

        if (arcColor != null) {
            try {
                highlightColor = Color.parseColor(arcColor);
            } catch (IllegalArgumentException e) {
                highlightColor = Color.CYAN;
            }
        } else {
            highlightColor = Color.DKGRAY;
        }

        if (valueTextColor != null) {
            try {
                // Qualified with HoloCircleSeekBar.this because the local valueTextColor string
                // shadows the int field.
                HoloCircleSeekBar.this.valueTextColor = Color.parseColor(valueTextColor);
            } catch (IllegalArgumentException e) {
                HoloCircleSeekBar.this.valueTextColor = Color.CYAN;
            }
        } else {
            HoloCircleSeekBar.this.valueTextColor = Color.CYAN;
        }

        // Recycled only after every attribute has been read, since the TypedArray cannot be used
        // afterwards.
        a.recycle();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setShader(null);
        borderPaint.setColor( getResources().getColor(R.color.seek_bar_border_color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setShader(null);
        shadowPaint.setColor( getResources().getColor(R.color.seek_bar_shadow_color));
        shadowPaint.setStyle(Paint.Style.STROKE);
        // onDraw resets this width from the radius before each use.
        shadowPaint.setStrokeWidth(arcWidth*2);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.CYAN);
        backgroundPaint.setAlpha(0xCC);

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor( getResources().getColor(R.color.referral_link_text_color));
        trianglePaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(highlightColor);
        highlightPaint.setStrokeWidth(arcWidth+10);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);// show current selected value
        valuePaint.setColor(HoloCircleSeekBar.this.valueTextColor);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Left aligned; onDraw centers the text itself by subtracting half its measured width.
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextSize(valueTextSize);

        centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        centerTextPaint.setColor( getResources().getColor(R.color.referral_link_text_color));
        centerTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Centered alignment puts the middle of each label on its computed point around the
        // circle.
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(centerTextSize);

        rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        rightTextPaint.setColor( getResources().getColor(R.color.white));
        rightTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);
        rightTextPaint.setTextSize(centerTextSize);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStrokeWidth(arcWidth);
        trackPaint.setColor(this.arcColor);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(startColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(borderWidth);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor( getResources().getColor(R.color.referral_link_text_color));
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setStrokeWidth(borderWidth);

        Paint mEndPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEndPaint.setColor(Color.WHITE);
        mEndPaint.setStyle(Paint.Style.FILL);

        // Starts at the top: 3π/2 points up because canvas y grows downward, radiansToDegrees
        // turns it into 0 degrees, and with minAngle 0 the value becomes 0.
        angle = (float) (3 * Math.PI / 2);
        degrees = radiansToDegrees(angle);
        valueText = String.valueOf(angleToValue(degrees));

        // radius is still 0 here, so the thumb collapses toward the center until onMeasure
        // recomputes it.
        updateThumbPosition();

        invalidate();
    }

    // converts radians to degrees measured clockwise from the top of the circle
    private static float radiansToDegrees(float rad) {
        // Takes the fraction of a turn first, shifts it into 0..1 for negative atan2 results, then
        // rotates so the top is 0. For example, −π/2 gives −0.25, then 0.75, 270 and finally 0
        // degrees; 0, pointing right, gives −270 and then 90.
        float deg = (float) (rad / Math.PI / 2f);

        if (deg < 0) {
            deg += 1f;
        }

        deg = deg * 360f;
        deg -= 270f;
        if (deg < 0) {
            deg += 360f;
        }

        return deg;
    }

    /**
     * Maps onto 0..2π: non-negative input by remainder, negative input by adding one turn once, so
     * −π/2 becomes 3π/2; input below −2π stays negative.
     */
    private static float normalizeRadians(float rad) {
        if (rad >= 0) {
            rad = (float) (rad % (2 * Math.PI));
        } else {
            rad = (float) (rad + 2 * Math.PI);
        }
        return rad;
    }

    /**
     * Keeps 0..π as it is and subtracts a full turn from anything else, negatives included; 3π/2
     * becomes −π/2.
     */
    private static float toSignedRadians(float rad) {
        if (rad >= 0 && rad <= Math.PI)
            return rad;
        else
            return (float) (rad - 2 * Math.PI);
    }

    /**
     * The tip lies on the circle at angle, and the two base corners lie edgeOffset beyond it at
     * angle ± thumbHalfAngle, so the triangle points inward from outside the ring. It has to run
     * after angle or radius changes and before the next draw.
     */
    private void updateThumbPosition() {
        thumbPosition = new float[]{(float) (radius * Math.cos(angle)), (float) (radius * Math.sin(angle))};
        startEdgePoint[0] = (float) ((radius+edgeOffset) * Math.cos(thumbHalfAngle+angle));
        startEdgePoint[1] = (float) ((radius+edgeOffset) * Math.sin(thumbHalfAngle+angle));
        endEdgePoint[0] = (float) ((radius+edgeOffset) * Math.cos(angle-thumbHalfAngle));
        endEdgePoint[1] = (float) ((radius+edgeOffset) * Math.sin(angle-thumbHalfAngle));
    }

    /**
     * Replaces the items and derives the spacing. For six items, anglePerItem is 60 degrees,
     * sectorAngle is 2 × 3.1416 / 6 = 1.0472 and sectorHalfAngle is 1.5708 % 1.0472 = 0.5236. The
     * snap points i × sectorAngle − sectorHalfAngle then fall on −0.5236, 0.5236, 1.5708 and
     * onward, including 4.7124 (3π/2) where the first label sits, so snap points and labels
     * coincide.
     */
    public final void setItems(ArrayList<String> s) {
        this.items.clear();
        this.items.addAll(s);
        itemCount = s.size();

        anglePerItem = 360f / itemCount;
        sectorAngle = (roundedPi * 2) / itemCount;
        sectorHalfAngle = (roundedPi / 2) %sectorAngle;

        // Only redraws; the measured size does not depend on the items.
        invalidate();
        Log.d("HoloCircleSeekBar", "setCurrenyLists: " + sectorAngle + " " + sectorHalfAngle);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.translate(centerOffset, centerOffset);//set 0,0 coordinate to the center of the circle.

        //draw the outer border circle
        canvas.drawArc(outerRect, 0, 360, false, borderPaint);

        // The stroke width follows the radius, so the arc scales with the view.
        shadowPaint.setStrokeWidth((float) (radius*.34));
        // Canvas arc angles start at 3 o'clock and run clockwise, so minAngle + 270 starts at the
        // top; the sweep is degrees − minAngle, capped at the full range. With minAngle 0 and
        // degrees 90, a quarter is drawn from the top to the right.
        canvas.drawArc(innerRect, minAngle + 270, degrees > maxAngle ? maxAngle - minAngle : degrees - minAngle, false, shadowPaint);

        // A new path is built each frame from the points updateThumbPosition last computed.
        Path trianglePath = new Path();

        trianglePath.setFillType(Path.FillType.EVEN_ODD);
        trianglePath.moveTo(thumbPosition[0], thumbPosition[1]);
        trianglePath.lineTo(startEdgePoint[0], startEdgePoint[1]);
        trianglePath.lineTo(endEdgePoint[0], endEdgePoint[1]);
        trianglePath.close();

        canvas.drawPath(trianglePath, trianglePaint);

        //draw the inner filled circle
        canvas.drawCircle(0, 0, (float) (radius/1.5), centerPaint);

        // Measures valueText, not the item text drawn below; only its height is used, to center
        // the baseline vertically.
        valuePaint.getTextBounds(valueText, 0, valueText.length(), textBounds);

        //draw the currently selected item in the center
        if (showValue) {
            try {
                // The same index mapping as the touch handler: the value is divided by one item's
                // share of maxValue, rounded, then wrapped. With maxValue 50, six items and value
                // 25, the share is 8.33 and the index is 3; value 50 gives 6, which wraps to item
                // 0. A non-number or missing item is caught and logged, and no text is drawn.
                int pr = (Math.round(Float.valueOf(valueText) / ((maxValue * 1F) / itemCount)));
                Log.d("HoloCircleSeekBar", "onDraw: " + itemCount + " " + pr + " " + valueText);
                pr = pr % itemCount;
                String text = this.items.get(pr);
                // outerRect is centered on the origin, so this centers the text horizontally on
                // the circle's middle.
                canvas.drawText(text,
                        outerRect.centerX() - valuePaint.measureText(text) / 2,
                        outerRect.centerY() + textBounds.height() / 2,
                        valuePaint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (items != null) {
            float angle = (float) (3 * Math.PI / 2);//labels start at the top of the circle
            for (int degree = 0; degree < itemCount; degree++) {

                // Labels follow list order, clockwise from the top.
                String text = textPrefix + items.get(degree);

                // Label anchor points lie labelOffset outside the circle.
                float numberPosX = (float) ((radius + labelOffset) * Math.cos(angle));
                float numberPosY = (float) ((radius + labelOffset) * Math.sin(angle));

                canvas.drawText(text, numberPosX, numberPosY, centerTextPaint);

                //ticks
                float tickStartPosx = (float) (radius * Math.cos(angle));
                float tickStartPosy = (float) (radius * Math.sin(angle));

                // Each tick runs from the circle inward by tickLength.
                float tickEndPosx = (float) ((radius-tickLength) * Math.cos(angle));
                float tickEndPosy = (float) ((radius-tickLength) * Math.sin(angle));

                canvas.drawLine(tickStartPosx, tickStartPosy, tickEndPosx, tickEndPosy, borderPaint);

                // Advances by anglePerItem degrees, converted to radians, for the next label.
                angle += (float) (anglePerItem * Math.PI / 180);
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the offered width and height, and the view becomes a square of that
        // side.
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        centerOffset = min * 0.5f;
        // padding stays in dp and is converted on each measure. A 600 px side at density 2 gives
        // centerOffset 300 and radius 300 − 100 = 200.
        radius = (centerOffset - dpToPx(padding));
        outerRect.set(-radius, -radius, radius, radius);
        // The shadow arc runs on a ring at 0.82 of the radius.
        innerRect.set(-radius*.82f, -radius*.82f, radius*.82f, radius *.82f);
        thumbRect.set(-radius/2, -radius/2, radius/2, radius/2);

        // The thumb geometry needs the new radius.
        updateThumbPosition();
    }

    @Override
    protected final void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState, with the parent state under "parent"
        // and the angle under "angle".
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("parent"));
        angle = bundle.getFloat("angle");
        // Only the angle is saved; degrees, valueText and the thumb are rebuilt from it.
        degrees = radiansToDegrees(angle);
        valueText = String.valueOf(angleToValue(degrees));


        updateThumbPosition();
    }

    @Override
    protected final Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("parent", parcelable);
        bundle.putFloat("angle", angle);

        return bundle;
    }

    /**
     * Center-relative x of the previous touch event, set at the end of each one; move handling
     * compares it with x to tell leftward from rightward motion near the top.
     */
    private float lastTouchX;

    public final float roundedPi = Float.valueOf(new DecimalFormat("#.####").format(Math.PI));// pi rounded to four decimals
    /**
     * Returns "0" until a move or a release has picked an item; currentText is set only while a
     * listener is registered.
     */
    public final String getCurrentText() {
        return currentText == null ? "0" : currentText;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Center-relative coordinates, the same frame as angle and as the canvas after
        // translation.
        float x = event.getX() - centerOffset;
        float y = event.getY() - centerOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // atan2 gives −π..π with y downward, so the result matches the drawing angles
                // directly.
                angle = (float) Math.atan2(y, x);
                // Each press starts with no wrap.
                wrappedBackward = wrappedForward = false;
                dragging = true;
                degrees = radiansToDegrees(angle);
                // The first move compares with the press, not with an earlier drag.
                previousAngle = degrees;
                // A press past maxAngle clamps degrees and skips the update below, so valueText
                // and the drawn thumb keep their earlier state while wrappedForward carries the
                // clamp into the first move.
                if (degrees > maxAngle) {
                    degrees = maxAngle;
                    wrappedForward = true;
                }
                if (!wrappedForward) {
                    valueText = String.valueOf(angleToValue(degrees));
                    updateThumbPosition();
                    invalidate();
                }

                if (listener != null) {
                    listener.onStartTracking();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    angle = (float) Math.atan2(y, x);
                    // This raw reading is compared with previousAngle below and stored as the next
                    // previousAngle, even when the position gets clamped.
                    float currentDegrees = radiansToDegrees(angle);

                    // Only the first matching branch applies. This one catches a clockwise
                    // crossing of the top, from above 60 degrees to below 60 while x grows, for
                    // example 350 to 5.
                    if (previousAngle > currentDegrees && currentDegrees < 60 && x > lastTouchX && previousAngle > 60) {
                        if (!wrappedForward && !wrappedBackward) {
                            wrappedForward = true;
                        }
                    } else if ((previousAngle >= minAngle) && previousAngle <= 90 && currentDegrees <= 359 && (currentDegrees >= 270) && x < lastTouchX) {
                        if (!wrappedBackward && !wrappedForward) {
                            wrappedBackward = true;
                        }
                    } else if (currentDegrees >= maxAngle && !wrappedBackward && previousAngle < currentDegrees) {
                        wrappedForward = true;
                    } else if (currentDegrees < maxAngle && wrappedForward && previousAngle > maxAngle) {
                        wrappedForward = false;
                    } else if (currentDegrees < minAngle && previousAngle > currentDegrees && !wrappedForward) {
                        wrappedBackward = true;
                    } else if (wrappedBackward && previousAngle < currentDegrees && currentDegrees > minAngle && currentDegrees < maxAngle) {
                        wrappedBackward = false;
                    }

                    // A flag is cleared as soon as it is applied, so a clamp lasts one event and
                    // the next move tests again. (270 + degrees) × 2π / 360 turns top-based
                    // degrees back into canvas radians; maxAngle 360 gives 630 degrees, or 3.5π,
                    // which points up.
                    if (wrappedForward) {
                        wrappedForward = false;
                        degrees = maxAngle;
                        // maxValue as an integer string, for example "50", which the item mapping
                        // parses like the float strings.
                        valueText = String.valueOf(maxValue);
                        angle = (float) ((270.0 + degrees) * 2.0 * Math.PI / 360.0);
                        updateThumbPosition();
                    } else if (wrappedBackward) {
                        wrappedBackward = false;
                        degrees = minAngle;
                        angle = (float) ((270.0 + degrees) * 2.0 * Math.PI / 360.0);
                        valueText = String.valueOf(0);
                        updateThumbPosition();
                    } else {
                        degrees = radiansToDegrees(angle);
                        valueText = String.valueOf(angleToValue(degrees));
                        updateThumbPosition();
                    }

                    invalidate();

                    if (listener != null) {
                        try {
                            // The same mapping as onDraw; the listener is told on every move, even
                            // when the item has not changed.
                            int pr = (Math.round(Float.valueOf(valueText) / ((maxValue * 1F) / itemCount)));
                            pr = pr % itemCount;
                            String text = this.items.get(pr);
                            currentText = text;
                            listener.onValueSelected(text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    previousAngle = currentDegrees;
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d("HoloCircleSeekBar", "onTouchEvent: Angel " + angle);
                // A release snaps to a label. normalizeRadians puts the atan2 or clamped angle
                // into 0..2π before the sector search.
                float tempAngle = normalizeRadians(angle);
                float start, end;
                boolean isHalfPassed = false;
                int i = 0;
                for (; i < itemCount; i++) {
                    Log.d("HoloCircleSeekBar", "onTouchEvent: Temp Angle " + tempAngle + "  Muilt Player " + sectorAngle + " Index " + i);
                    // Sector i spans from i × sectorAngle − sectorHalfAngle to the next snap
                    // point. The second test catches angles just under a full turn that belong to
                    // sector 0, whose start is negative; the third matches any angle at or below
                    // this sector's normalized end, so the first such sector wins. With six items,
                    // 6.0 matches sector 0 through its signed form −0.28, and 2.0 matches sector
                    // 2, from 1.5708 to 2.618.
                    start = sectorAngle * i - sectorHalfAngle;
                    end = sectorAngle * (i + 1) - sectorHalfAngle;
                    if ((tempAngle > start && tempAngle < end)
                            || (toSignedRadians(tempAngle) >= start && toSignedRadians(tempAngle) < 0)
                            || (tempAngle >= 0 && tempAngle <= normalizeRadians(end))) {
                        Log.d("HoloCircleSeekBar", "onTouchEvent: " + i);
                        // mid is the sector's middle and lower and upper its ends, all normalized;
                        // when the sector wraps past 0, mid falls at or below lower and the second
                        // form of the test applies. For sector 2 with six items, mid is 2.0944, so
                        // 2.0 has not passed it.
                        float mid = normalizeRadians(i * sectorAngle + sectorAngle / 2 - sectorHalfAngle);
                        float upper = normalizeRadians(mid + sectorAngle / 2);
                        float lower = normalizeRadians(mid - sectorAngle / 2);
                        if (mid > lower)
                            if (tempAngle >= lower && tempAngle < mid)
                                isHalfPassed = false;
                            else
                                isHalfPassed = true;
                        else if (tempAngle >= mid && tempAngle <= upper)
                            isHalfPassed = true;
                        else
                            isHalfPassed = false;
                        Log.d("HoloCircleSeekBar", "onTouchEvent: TempAngle " + tempAngle + " multiplyer " + sectorAngle + " index " + i + " isHalfPassed " + isHalfPassed + " Mid angle " + mid + " Upper " + upper);
                        break;
                    }
                }
                // no sector contains the touch angle
                if (i >= itemCount) {
                    i = -1;
                }
                if (i != -1) {
                    // Snaps to the sector's start, or to its end once the middle is passed. For
                    // 2.0 with six items that is 1.5708, straight down, which gives 180 degrees,
                    // value 25 with the defaults and item 3.
                    float ang = i * 1 * sectorAngle;
                    if (isHalfPassed)
                        ang += sectorAngle;
                    ang -= sectorHalfAngle;
                    angle = toSignedRadians(ang);
                    degrees = radiansToDegrees(angle);
                    valueText = String.valueOf(angleToValue(degrees));
                    updateThumbPosition();
                    invalidate();

                    if (listener != null) {
                        try {
                            int pr = (Math.round(Float.valueOf(valueText) / ((maxValue * 1F) / itemCount)));
                            pr = pr % itemCount;
                            String text = this.items.get(pr);
                            currentText = text;
                            listener.onValueSelected(text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Tracking ends and onStopTracking fires on every release, even when no sector
                // matched.
                dragging = false;

                if (listener != null) {
                    listener.onStopTracking();
                }
                break;
        }

        // While dragging, the parent, such as a scrolling container, is asked not to take over the
        // gesture.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
        }

        lastTouchX = x;

        // Consuming every event, the press included, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    /**
     * Takes effect on the next value computation; valueText and the drawing are not updated here.
     */
    public final void setMaxValue(int max) {
        maxValue = max;
    }

    /**
     * May be null; every call site checks before using it.
     */
    public final void setListener(OnSeekListener listener) {
        this.listener = listener;
    }

    /**
     * Call-back for being notified about the value changes.
     */
    public interface OnSeekListener {

        /**
         * Receives the item text after each move and each snapping release, but not on a press.
         */
        void onValueSelected(String value);
        /**
         * Called when the user has starting touching this seek bar.
         */
        void onStartTracking();

        /**
         * Called when the user stops touching this seek bar.
         */
        void onStopTracking();

    }
}
