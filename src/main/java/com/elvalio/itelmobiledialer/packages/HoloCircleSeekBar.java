/*
 * Custom circular dial that turns a touch angle into an integer value from 0 to max and draws it.
 * onTouchEvent turns each touch into an angle in radians (angle), normalizeAngle turns that into
 * degrees clockwise from the top (degrees), and snapToStep turns those degrees into a value
 * string. updatePointerGeometry derives the triangle pointer points from angle, and onDraw paints
 * them. onMeasure sets center, radius and the arc rectangles, so drawing has real geometry only
 * after it runs. Moves and snapping releases report to the single ValueChangeListener, which reads
 * the result through getValue.
 */
package com.elvalio.itelmobiledialer.packages;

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

import java.util.ArrayList;


public class HoloCircleSeekBar extends View {
    private Paint          shadowPaint;
    private Paint          trackPaint;
    private Paint          tabPaint;
    private Paint          progressPaint;
    private Paint          circlePaint;
    private Paint          centerPaint;
    private int            circleStrokeWidth;
    private int            pointerRadius;
    private int            tabColor;
    private ValueChangeListener listener;
    private RectF             outerRect         = new RectF();       // The bounds of the outer of the circle.
    private RectF             progressRect      = new RectF();       // The bounds of the progress.
    /**
     * Overwritten in readAttributes (fallback 200) and again by setMax. It must be at least 8,
     * because snapToStep uses max/8 as a modulo divisor and a zero divisor throws
     * ArithmeticException.
     */
    private int               max               = 100;             // The maximum value for the seekBar.
    /**
     * Current value as decimal digits, e.g. "75". onDraw draws it in the centre and getValue
     * returns it.
     */
    private String            value;
    private Paint             valuePaint;                          // Paint used to draw the value within the circle.
    private float             lastTouchX;                          // The last X position touched.
    private int               progressColor;                       // Color of the progress.
    private float             labelTextSize = 17f;
    /**
     * A move that finds this set snaps to the max end and clears it in the same event.
     */
    private boolean           overMax          = false;            // Whether the touch is over the maximum.
    /**
     * Holds the raw degrees of the previous touch, not the clamped ones.
     */
    private float             previousAngle    = 0;                // Previous angle (used to determine touch direction).
    private boolean           overMin          = false;            // Whether the touch is over the minimum.
    /**
     * Clockwise angle from the top, in [0, 360), as produced by normalizeAngle. It is 45 after
     * construction.
     */
    private float             degrees          =   360;
    /**
     * Dial limits in degrees from the top. readAttributes replaces both (fallbacks 0 and 360), so
     * the 270 initializer is overwritten during construction.
     */
    private int               minAngle         =   270;
    private int               maxAngle;
    /**
     * Outer corners of the triangular pointer. They lie pointerLength beyond the circle and
     * pointerHalfAngle radians on either side of angle.
     */
    private float[]           pointerEndA       = new float[2];
    private float[]           pointerEndB       = new float[2];
    private float             pointerLength   = 20f;
    private float             pointerHalfAngle = 0.087f;
    /**
     * Touch angle in radians in screen coordinates: 0 is at 3 o'clock and angles grow clockwise
     * because y grows downward, so −π/2 is the top.
     */
    private float  angle;
    private float  arcWidth;
    private float  center;
    //distance between center and the inner edge of the drawn box
    private float  edgeMargin = 50;
    private float  radius;
    /**
     * Handle point on the circle. It is null until updatePointerGeometry first runs in
     * readAttributes, and onDraw dereferences it.
     */
    private float[] handlePosition;
    private Paint labelPaint;
    private Paint minPaint;
    private float labelOffset      = 26f;
    private float tickLength       = 7f;
    private RectF bounds           = new RectF();
    private Paint borderPaint;
    private ArrayList<String> labels;
    /**
     * Extra outward offset in dp for each label index, converted to px in readAttributes. Entry i
     * applies to labels.get(i) in onDraw.
     */
    private float[] labelOffsets = new float[]{
            8f,
            14f,
            13f,
            13f,
            12f,
            9f,
            0f,
            6f
    };
    private int textColor;
    private int textSize;
    /**
     * Controls only the numeric text; onDraw draws the "min" text either way.
     */
    private boolean showValue = true;

    public HoloCircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    /**
     * Uses the system display metrics, not the metrics of this view's context.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Worked examples: −π/2 (top) gives 0, 0 (3 o'clock) gives 90, π/2 (bottom) gives 180, and
     * −π/4 gives 45.
     */
    private static float normalizeAngle(float radian) {
        // to fraction of a full turn
        float angle = (float) (radian / (2 * Math.PI));
        // atan2 returns values in [−π, π], so adding one turn maps the fraction into [0, 1).
        if (angle < 0) {
            angle = angle + 1;
        }
        // Screen angle 270° is the top, so subtracting 270 moves the zero there.
        angle = angle * 360 - 270;
        if (angle < 0) angle += 360;
        return angle;
    }

    /**
     * Must run once per instance, because it scales the dp fields in place and a second call would
     * scale them again.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        // Read the style attributes.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.HoloCircleSeekBar, defStyle, 0);
        labelTextSize = dpToPx(labelTextSize);
        Log.e("text size: ",labelTextSize+"");
        pointerLength = dpToPx(pointerLength);
        labelOffset = dpToPx(labelOffset);
        tickLength = dpToPx(tickLength);
        for (int i = 0; i < this.labelOffsets.length; i++) this.labelOffsets[i] = dpToPx(this.labelOffsets[i]);

        // Attribute slots are read by index within the HoloCircleSeekBar styleable. The dp
        // fallbacks are truncated to whole pixels.
        pointerRadius = attributes.getInteger(12, (int) dpToPx(3));
        arcWidth = attributes.getDimension(5, (int) dpToPx(10));
        max = attributes.getInteger(2, 200);

        String wheelColor = attributes.getString(11);
        String shadowColor = attributes.getString(13);
        String progressColors = attributes.getString(3);
        String trackColor = attributes.getString(4);
        String textColor = attributes.getString(8);

        // The fallback 14 is in pixels, not dp.
        this.textSize = attributes.getDimensionPixelSize(9, 14);
        attributes.getInteger(1, 0);
        this.minAngle = attributes.getInteger(7, 0);
        this.maxAngle = attributes.getInteger(0, 360);

        this.showValue = attributes.getBoolean(6, true);
        // Each press sets this again to where it was made, before the first ACTION_MOVE reads it.
        previousAngle = maxAngle;
        // Parse the colors, falling back to defaults.
        if (wheelColor != null) {
            try {
                // The parsed colour is kept in circleStrokeWidth and later set as circlePaint's
                // colour.
                this.circleStrokeWidth = Color.parseColor(wheelColor);
            } catch (IllegalArgumentException e) {
                circleStrokeWidth = Color.DKGRAY;
            }
        } else {
            circleStrokeWidth = Color.DKGRAY;
        }

        if (shadowColor != null) {
            try {
                Color.parseColor(shadowColor);
            } catch (IllegalArgumentException e) {

            }
        }

        if (progressColors != null) {
            try {
                this.progressColor = Color.parseColor(progressColors);
            } catch (IllegalArgumentException e) {
                progressColor = Color.CYAN;
            }
        } else {
            progressColor = Color.CYAN;
        }

        if (trackColor != null) {
            try {
                this.tabColor = Color.parseColor(trackColor);
            } catch (IllegalArgumentException e) {
                tabColor = Color.CYAN;
            }
        } else {
            tabColor = Color.DKGRAY;
        }

        if (textColor != null) {
            try {
                this.textColor = Color.parseColor(textColor);
            } catch (IllegalArgumentException e) {
                this.textColor = Color.CYAN;
            }
        } else {
            this.textColor = Color.CYAN;
        }

        // Recycled once every slot has been read; no attribute reads can follow this.
        attributes.recycle();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setShader(null);
        borderPaint.setColor(getResources().getColor(R.color.seek_bar_border_color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(this.pointerRadius);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setShader(null);
        shadowPaint.setColor(getResources().getColor(R.color.seek_bar_shadow_color));
        shadowPaint.setStyle(Paint.Style.STROKE);
        // onDraw replaces this width with 0.34 × radius on every frame.
        shadowPaint.setStrokeWidth(arcWidth * 2.0f);

        Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setColor(Color.CYAN);
        bluePaint.setAlpha(204);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(getResources().getColor(R.color.tab_normal_color));
        trackPaint.setStyle(Paint.Style.FILL);

        tabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tabPaint.setColor(this.tabColor);
        tabPaint.setStrokeWidth(arcWidth + 10);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        valuePaint.setColor(this.textColor);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextSize(this.textSize);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        labelPaint.setColor(getResources().getColor(R.color.dark_grey_primary_text_color));
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(labelTextSize);

        minPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        minPaint.setColor(getResources().getColor(R.color.white));
        minPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        minPaint.setTextAlign(Paint.Align.RIGHT);
        minPaint.setTextSize(labelTextSize);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStrokeWidth(arcWidth);
        progressPaint.setColor(progressColor);

        // Set up the paint for the seekBar circle.
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleStrokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(pointerRadius);

        // Set up the paint for the center circle.
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(getResources().getColor(R.color.tab_normal_color));
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setStrokeWidth(pointerRadius);

        Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.FILL);

        // Calculate the trig values for the initial position.
        angle = -0.7853982f;
        degrees = normalizeAngle(angle);
        value = String.valueOf(snapToStep(degrees));
        // radius is still 0 at this point; onMeasure calls this again once the size is known.
        updatePointerGeometry();

        invalidate();
        invalidate();
    }

    /**
     * The value is max scaled by how far degrees lies between minAngle and maxAngle, truncated,
     * then nudged onto a multiple of max/8 if it is one away. With max 200: 45° gives 25, 89°
     * gives 49 and then 50, and 92° gives 51 and then 50.
     */
    private int snapToStep(float degrees) {
        // When degrees equals minAngle this divides by zero and gives Infinity, and max / Infinity
        // truncates to 0.
        float v = (maxAngle - minAngle) / (degrees - minAngle);
        int step = (int)(max/ v);

        // Java's % keeps the sign, so (0 − 1) % 25 is −1 and a value of 0 is never moved to −1.
        if((step+1)% (max/8) == 0)
        {
            step = step+1;
        } else if((step-1)% (max/8) == 0)
        {
            step = step-1;
        }

        return step;
    }

    /**
     * Needs radius and angle to be current. It allocates a new handlePosition array on each call,
     * while the two tip arrays are reused.
     */
    private void updatePointerGeometry() {
        handlePosition = new float[]{
                (float) (radius * Math.cos(this.angle)), (float) (radius * Math.sin(this.angle))
        };
        pointerEndA[0] = (float) ((radius + pointerLength) * Math.cos(angle + pointerHalfAngle));
        pointerEndA[1] = (float) ((radius + pointerLength) * Math.sin(angle + pointerHalfAngle));
        pointerEndB[0] = (float) ((radius + pointerLength) * Math.cos(angle - pointerHalfAngle));
        pointerEndB[1] = (float) ((radius + pointerLength) * Math.sin(angle - pointerHalfAngle));

        Log.e("angle", ""+this.angle);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Moves the origin to the view centre to match the centre-relative coordinates that the
        // geometry arrays and rectangles use.
        canvas.translate(center, center);
        canvas.drawArc(outerRect, 0, 360, false, borderPaint);
        shadowPaint.setStrokeWidth((float) (0.34 * radius));
        // Canvas arcs start at 3 o'clock, so 270 + minAngle starts at the top plus minAngle. The
        // sweep is degrees − minAngle, capped at maxAngle − minAngle. For example, degrees 45 with
        // minAngle 0 sweeps 45° clockwise from the top.
        canvas.drawArc(progressRect, 270 + minAngle, (degrees > maxAngle ? maxAngle - minAngle : degrees - minAngle), false, shadowPaint);
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        // Triangle from the handle on the circle out to the two outer tips, filled with
        // trackPaint.
        p.moveTo(handlePosition[0], handlePosition[1]);
        p.lineTo(pointerEndA[0], pointerEndA[1]);
        p.lineTo(pointerEndB[0], pointerEndB[1]);
        p.close();

        canvas.drawPath(p, trackPaint);
        canvas.drawCircle(0, 0, ((float) (radius / 1.5)), centerPaint);

        // Fills textBounds so the value text can be centred vertically on the circle's centre.
        valuePaint.getTextBounds(value, 0, value.length(), textBounds);

        if(showValue) canvas.drawText(value, outerRect.centerX() - valuePaint.measureText(value) / 2, outerRect.centerY() + textBounds.height() / 2, valuePaint);

        int cDig = value.length();
        // The right-aligned "min" text shifts with the number of digits (cDig) and is drawn even
        // when showValue is false.
        canvas.drawText("min", outerRect.centerX() - (valuePaint.measureText(value) / 2 - ((cDig * textSize)/2)), outerRect.centerY() + textBounds.height() / 2 + textSize / 2, minPaint);

        // When labels are set there must be at least 8, because indices 0–7 are read on every
        // frame.
        if (labels != null) {

            // Starts one step before 0 so the first increment puts label 0 at 3 o'clock. Label 6
            // lands at the top and label 7 at 45° past it.
            float labelAngle = -0.7853982f;
            for (int i = 0; i < 8; i++) {
                labelAngle += 0.7853982f;
                String text = labels.get(i);
                float dx = (float) ((radius + labelOffset + labelOffsets[i]) * Math.cos(labelAngle));
                float dy = (float) ((radius + labelOffset + labelOffsets[i]) * Math.sin(labelAngle));
                canvas.drawText(text, dx, dy, labelPaint);
                // Tick mark from the circle edge inward by tickLength, drawn at the same angle as
                // the label.
                float dxO = (float) (radius * Math.cos(labelAngle));
                float dyO = (float) (radius * Math.sin(labelAngle));
                float dxT = (float) ((radius - tickLength) * Math.cos(labelAngle));
                float dyT = (float) ((radius - tickLength) * Math.sin(labelAngle));
                canvas.drawLine(dxO, dyO, dxT, dyT, borderPaint);
            }

        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Forces a square view whose side is the smaller offered dimension.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        center = min * 0.5f;
        // Example: a 400 px side at density 2 gives center 200, a 50 dp margin of 100 px, and
        // radius 100.
        radius = center - dpToPx(edgeMargin);
        outerRect.set(-radius, -radius, radius, radius);
        // The shadow arc runs on a circle at 82% of the radius.
        progressRect.set(-this.radius * 0.82f, -this.radius * 0.82f, radius * 0.82f, radius * 0.82f);
        bounds.set(-radius / 2, -radius / 2, radius / 2, radius / 2);

        updatePointerGeometry();
    }

    /**
     * Reused on every frame by onDraw to measure the value text.
     */
    private Rect  textBounds = new Rect();

    @Override
    protected final Parcelable onSaveInstanceState() {
        // Only angle is saved; onRestoreInstanceState rebuilds degrees and value from it.
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("parent", superState);
        state.putFloat("angle", angle);
        return state;
    }

    @Override
    protected final void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState; any other Parcelable fails this cast.
        Bundle saved = (Bundle) state;
        Parcelable superState = saved.getParcelable("parent");
        super.onRestoreInstanceState(superState);
        angle = saved.getFloat("angle");
        // A clamped max angle normalizes back to maxAngle. For example, 630° in radians gives 360
        // and then value max, so a saved max restores as max.
        degrees   = normalizeAngle(angle);
        value = String.valueOf(snapToStep(degrees));
        updatePointerGeometry();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates relative to the centre, the same frame as onDraw after its translate.
        float x = event.getX() - center;
        float y = event.getY() - center;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                angle = (float) Math.atan2(y, x);
                overMax = false;
                overMin = false;
                dragging = true;
                degrees   = normalizeAngle(angle);
                // The first move compares with the press, not with an earlier drag.
                previousAngle = degrees;
                if(degrees > maxAngle) { degrees = maxAngle; overMax = true; }

                // The listener isn't called on a press; the first move or release reports the
                // value.
                if (!overMax) {
                    value = String.valueOf(snapToStep(degrees));
                    updatePointerGeometry();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored unless a press has set dragging.
                if (dragging) {
                    angle = (float) Math.atan2(y, x);
                    float touchDegrees = normalizeAngle(angle);
                    degrees = touchDegrees;

                    // The finger crossed the top clockwise (previous above 60, now below 60,
                    // moving right), so it went past the max end.
                    if ((previousAngle > degrees)  &&  (degrees < 60) && (x > lastTouchX) && (previousAngle > 60)) {
                        if (!overMax && !overMin) {
                            overMax = true;
                        }

                    } else if ((previousAngle >= minAngle) && (previousAngle <= 90) && (degrees <= 359) && (degrees >= 270) && (x < lastTouchX)) {
                        // The finger crossed the top counter-clockwise (previous between minAngle
                        // and 90, now between 270 and 359, moving left), so it went below the min
                        // end.
                        if (!overMin && !overMax) {
                            overMin = true;
                        }

                    } else if ((degrees >= maxAngle) && !overMin && previousAngle < degrees) {
                        // At or past maxAngle while still turning forward.
                        overMax = true;

                    } else if (degrees < maxAngle && overMax && previousAngle > maxAngle) {

                        // Back below maxAngle after an overshoot, so the max clamp is released.
                        overMax = false;
                    } else if (degrees < minAngle && previousAngle > degrees && !overMax) {
                        overMin = true;
                    } else if (overMin && previousAngle < degrees && degrees > minAngle && degrees < maxAngle) {
                        overMin = false;
                    }

                    // The flag applies to this event only and is cleared at once, so the next move
                    // is judged afresh against previousAngle. With maxAngle 360, angle becomes
                    // 630° in radians, which points at the top, and value becomes max.
                    if (overMax) {
                        overMax = false;
                        degrees = maxAngle;
                        angle = (float) ( (maxAngle+270)  *( 2* Math.PI) / 360);
                        value = String.valueOf(max);
                        updatePointerGeometry();
                    } else if (overMin) {
                        overMin = false;
                        degrees =minAngle;
                        // With minAngle 0 this is 270° in radians, also the top, and value becomes
                        // 0.
                        angle = (float) ((minAngle+270)  *( 2* Math.PI) / 360);
                        value = String.valueOf(0);
                        updatePointerGeometry();
                    } else {
                        value = String.valueOf(snapToStep(degrees));
                        updatePointerGeometry();
                    }


                    invalidate();
                    // Called after every move, whether or not the value changed.
                    if (listener != null) {
                        Integer.parseInt(value);
                        listener.onBarValueChanged(this);
                    }
                    // Stores the raw touch degrees, not the clamped ones, for the next move's
                    // direction checks.
                    previousAngle = touchDegrees;

                }
                break;
            case MotionEvent.ACTION_UP:
                // On release, the angle snaps to a 45° (0.7854 rad) boundary. This loop looks for
                // the sector in (0, π] that holds angle; pushToEnd marks the half farther from 0.
                int targetSectorStart = -1;
                boolean pushToEnd = true;
                int targetSector = -1;
                for(int ss = 0; ss < 4; ss++) {
                    if(angle > (ss *  (float) (0.7854))){
                        if(angle < (ss + 1) * (float) (0.7854)){
                            targetSectorStart = ss;
                            targetSector = ss + 1;
                            if(angle > ss * (float) (0.7854) + (float) (0.7854 / 2.0)){
                                pushToEnd = true;
                            }else{
                                pushToEnd = false;
                            }
                            break;
                        }
                    }
                }

                boolean isPositive = true;

                // Reached only when no positive sector matched. It looks for the sector in [−π, 0)
                // instead; here pushToEnd marks the half nearer 0.
                if(targetSectorStart == -1){
                    for(int ss = 0; ss < 4; ss++) {
                        if(angle < (ss *  (float) (-0.7854))){
                            if(angle > (ss + 1) * (float) (-0.7854)){
                                targetSectorStart = ss;
                                targetSector = ss + 1;
                                if(angle > ss * (float) (-0.7854) - (float) (0.7854 / 2.0)){
                                    pushToEnd = true;
                                }else{
                                    pushToEnd = false;
                                }
                                break;
                            }
                        }
                    }
                    isPositive = false;
                }

                // No sector matches an angle lying exactly on a boundary such as 0 or 0.7854, or
                // outside ±π as after a clamp to 630°. In those cases the value stays as it was.
                if(targetSector != -1){
                    // On the positive side this starts at the sector's far boundary, e.g. 0.5 rad
                    // gives 0.7854, value 75. On the negative side it starts at the boundary
                    // nearer 0, e.g. −0.2 gives 0, value 50.
                    if(angle>0){
                        angle =  targetSector * ((float) (0.7854)) * ( isPositive ? 1 : -1);
                    }else{
                        angle =  targetSector * ((float) (0.7854)) * ( isPositive ? 1 : -1) + (float) (0.7854);
                    }
                    // In the other half it steps back one sector, e.g. 0.2 gives 0 (value 50) and
                    // −0.5 gives −0.7854 (value 25).
                    if (!pushToEnd) {
                        // Negative sector 2, just right of the top, keeps −0.7854 in both halves,
                        // e.g. −1.4 also gives value 25.
                        if (targetSector == 2 && !isPositive) {

                        } else {
                            angle = angle - (float) (0.7854);
                        }
                    }

                    // The near half of negative sector 3, just left of the top (e.g. −1.7), pins
                    // to maxAngle and max instead of snapping to the top.
                    if (targetSector == 3 && !isPositive && pushToEnd) {
                        degrees = maxAngle;
                        value  = String.valueOf(max);
                    } else {
                        degrees   = normalizeAngle(angle);
                        value = String.valueOf(snapToStep(degrees));
                    }

                    updatePointerGeometry();
                    invalidate();


                    if (listener != null) {
                        Integer.parseInt(value);
                        listener.onBarValueChanged(this);
                    }
                }

                // Cleared on release, so later moves without a new press are ignored.
                dragging = false;
                break;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Stops a parent, such as a scrolling container, from taking over the drag once the
            // finger moves.
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Kept for the next move's left/right direction checks.
        lastTouchX = x;
        // Consumes every event, so the moves and release of this gesture keep arriving here.
        return true;
    }

    public final void setListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    public final String getValue() {
        return value;
    }

    public final void setMax(int max2) {
        // Doesn't recompute value; the new max applies from the next touch or restore.
        max = max2;
    }

    public final void setLabels(ArrayList<String> amountLabels) {
        // Keeps the caller's list itself, so onDraw reads its current first eight entries on every
        // frame.
        this.labels = amountLabels;
    }

    public HoloCircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    /** Told the bar's value after each move. */
    public interface ValueChangeListener {
        /**
         * Also called after a release that snaps; a press alone never calls it.
         */
        void onBarValueChanged(HoloCircleSeekBar seekBar);
    }

    /**
     * Set on press; ACTION_MOVE does nothing while it is false.
     */
    private boolean dragging = false;
}
