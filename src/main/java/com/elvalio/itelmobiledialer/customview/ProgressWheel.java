/*
 * Draws a square, centred ring gauge: a filled inner circle, a full rim ring, an outer contour
 * ring, and a bar arc that sweeps clockwise from twelve o'clock by rotationAngle degrees, with
 * text lines centred on top. The constructor reads styled XML attributes and onMeasure forces a
 * square size. onSizeChanged derives every bounding rectangle and configures all five paints, so
 * anything drawn before the first size change uses default paints and empty bounds.
 * incrementProgress and resetProgress change the angle and text and ask for a redraw, while the
 * overridden padding getters expose the centring offsets that onMeasure subtracts.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ivitta_apps_limited.hya.R;

public class ProgressWheel extends View {
  private Paint barPaint = new Paint();
  private Paint circlePaint = new Paint();
  private Paint contourPaint = new Paint();
  private RectF contourBounds = new RectF();
  private RectF circleBounds = new RectF();
  private Paint rimPaint = new Paint();
  private Paint textPaint = new Paint();
  private int viewHeight = 0;
  private int viewWidth = 0;
  private int circleDiameter = 60;
  private int barWidth = 20;
  private int rimWidth = 20;
  private int textSize = 20;
  private float contourWidth = 0.0F;
  private int topPadding = 5;
  private int bottomPadding = 5;
  private int leftPadding = 5;
  private int rightPadding = 5;
  private int barColor = -1442840576;
  private int contourColor = -1442840576;
  private int circleColor = 0;
  private int rimColor = -1428300323;
  private int textColor = -16777216;
  private RectF barBounds = new RectF();
  private RectF rimBounds=new RectF();
  private float textSpacing=2;
  private int roundCount=10;
  private float rotationAngle=0;
  /**
   * One entry per centred line; it starts empty, so no text is drawn until a text attribute or a
   * progress call supplies some.
   */
  private String[] textLines={};

  public ProgressWheel(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);

    // Load XML attributes
    TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
    barWidth = (int)attributes.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
    rimWidth = (int)attributes.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
    // textSpacing, the gap onDraw adds between text lines, is read from the spinSpeed attribute.
    textSpacing=(int)attributes.getDimension(R.styleable.ProgressWheel_spinSpeed, textSpacing);
    circleDiameter=(int)attributes.getDimension(R.styleable.ProgressWheel_barLength, circleDiameter);
    roundCount=attributes.getInteger(R.styleable.ProgressWheel_delayMillis, roundCount);

    if (roundCount < 0) {
      roundCount = 10;
    }
    if (attributes.hasValue(R.styleable.ProgressWheel_text)) {
      String text = attributes.getString(R.styleable.ProgressWheel_text);
      // Embedded newlines split the text into separate lines, which onDraw stacks and centres.
      textLines = text.split("\n");
    }

    barColor = attributes.getColor(R.styleable.ProgressWheel_barColor, barColor);
    textColor = attributes.getColor(R.styleable.ProgressWheel_textColor, textColor);
    rimColor=attributes.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
    circleColor=attributes.getColor(R.styleable.ProgressWheel_circleColor, circleColor);
    contourColor=attributes.getColor(R.styleable.ProgressWheel_contourColor, contourColor);

    textSize=(int)attributes.getDimension(R.styleable.ProgressWheel_textSize, textSize);
    contourWidth=attributes.getDimension(R.styleable.ProgressWheel_contourSize, contourWidth);

    attributes.recycle();
  }

  /**
   * Each call moves the bar 0.3 degrees, so a full sweep takes about 1200 calls, and it also
   * replaces the text, so s must not be null. postInvalidate lets this be called from a background
   * thread.
   */
  public final void incrementProgress(String s) {
    rotationAngle += 0.3f;
    // Modulo 360
    if (rotationAngle > 360) {
      // An angle of exactly 360 is not wrapped, so the bar can show a full ring; 360.2 becomes
      // about 0.2.
      rotationAngle = rotationAngle % 360;
    }
    this.textLines = s.split("\n");
    postInvalidate();
  }

  /**
   * Empties the bar and replaces the text, but calls invalidate directly, so unlike
   * incrementProgress it must run on the UI thread.
   */
  public final void resetProgress(String s) {
    rotationAngle = 0;
    textLines = s.split("\n");
    invalidate();
  }

  @Override
  protected final void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Later draws paint over earlier ones, so the filled circle comes first and the bar last, on
    // the same path as the rim so that it covers it.
    canvas.drawArc(this.circleBounds, 360.0f, 360.0f, false, this.circlePaint);
    canvas.drawArc(this.barBounds, 360.0f, 360.0f, false, this.rimPaint);
    canvas.drawArc(this.contourBounds, 360.0f, 360.0f, false, this.contourPaint);
    canvas.drawArc(this.barBounds, -90.0f, this.rotationAngle, false, this.barPaint);

    // Baseline offset that puts the vertical middle of one line on the view's centre: half the
    // ascent-to-descent height, minus the descent.
    float yPos = (float)(this.textPaint.descent() - this.textPaint.ascent()) / 2.0f - this.textPaint.descent();
    // Lines stack downwards, textSpacing apart, and the block is centred as one line would be.
    float lineHeight = this.textPaint.descent() - this.textPaint.ascent() + this.textSpacing;
    // For example, three lines with lineHeight 30 move the first baseline up 30, so the middle
    // line sits where a single line would. With no lines the shift goes the other way, but the
    // loop then draws nothing.
    yPos -= lineHeight * (this.textLines.length - 1) / 2.0f;
    for (String line : this.textLines) {
      float xPos = (float)(ProgressWheel.this.textPaint.measureText(line) / 2.0f);
      canvas.drawText(line, (float)(ProgressWheel.this.getWidth() / 2) - xPos, (float)(ProgressWheel.this.getHeight() / 2) + yPos, ProgressWheel.this.textPaint);
      yPos += lineHeight;
    }
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int chosenHeight;
    int chosenWidth;

    int heightWidth=getMeasuredWidth();
    int heightHeight=getMeasuredHeight();

    // These are the overridden getters, which return 5 before the first onSizeChanged and the
    // centring offsets after it.
    heightWidth=heightWidth -(this.getPaddingRight() + this.getPaddingLeft());
    heightHeight=heightHeight -(this.getPaddingTop()+this.getPaddingBottom());

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);

    int width;

    // An unconstrained spec takes the larger content side, and otherwise the smaller side is used.
    // For example, 300 by 200 measured with padding 5 on each side gives 290 by 190, so the view
    // measures 200 by 200.
    if (heightMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.UNSPECIFIED) {
      width = Math.max(heightWidth, heightHeight);
    } else {
      if ( heightWidth > heightHeight) {
        width = heightHeight;
      } else {
        width = heightWidth;
      }
    }
    chosenWidth = width;
    chosenHeight = width;

    //make it perfectly round
    setMeasuredDimension(chosenWidth + getPaddingLeft() + getPaddingRight(), chosenHeight + getPaddingTop() + getPaddingBottom());
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Share the dimensions
    this.viewWidth = w;
    this.viewHeight = h;

    // Properly account for padding
    int minValue = Math.min(this.viewWidth, this.viewHeight);
    // Spare space on the longer side is split evenly: 400 by 300 gives xPadding 50 and yPadding 0,
    // which centres a 300 square.
    int xPadding = (this.viewWidth - minValue) / 2;
    int yPadding = (this.viewHeight - minValue) / 2;
    // The view's own padding, not the getters below, which already hold the last offsets.
    this.topPadding = super.getPaddingTop() + yPadding;
    this.bottomPadding = super.getPaddingBottom() + yPadding;
    this.leftPadding = super.getPaddingLeft() + xPadding;
    this.rightPadding = super.getPaddingRight() + xPadding;

    int width = this.getWidth(); // this.getPaddingLeft() is start, width is end
    int height = this.getHeight(); // this.getPaddingTop() is start, height is end

    // Inset by 1.5 barWidth, the filled circle reaches the inner edge of the bar stroke, which is
    // barWidth wide and centred on barBounds.
    this.circleBounds = new RectF(this.leftPadding + this.barWidth * 1.5f, this.topPadding + this.barWidth * 1.5f, width - this.rightPadding - this.barWidth * 1.5f
            , height - this.bottomPadding - this.barWidth * 1.5f);

    this.barBounds = new RectF(this.leftPadding + this.barWidth, this.topPadding + this.barWidth, width - this.rightPadding - this.barWidth
            , height - this.bottomPadding - this.barWidth);

    this.rimBounds = new RectF(this.barBounds.left + this.rimWidth / 2.0f + this.contourWidth / 2.0f, this.barBounds.top + this.rimWidth / 2.0f + this.contourWidth / 2.0f
            , this.barBounds.right - this.rimWidth / 2.0f - this.contourWidth / 2.0f, this.barBounds.bottom - this.rimWidth / 2.0f - this.contourWidth / 2.0f);

    // Moved out by half the rim width plus half the contour width, so the contour's inner edge
    // meets the rim's outer edge. With rimWidth 20 and contourWidth 4, the rim covers 10 on each
    // side of barBounds and the contour path lies 12 out, covering 10 to 14.
    this.contourBounds = new RectF(this.barBounds.left - this.rimWidth / 2.0f - this.contourWidth / 2.0f, this.barBounds.top - this.rimWidth / 2.0f - this.contourWidth / 2.0f
            , this.barBounds.right + this.rimWidth / 2.0f + this.contourWidth / 2.0f, this.barBounds.bottom + this.rimWidth / 2.0f + this.contourWidth / 2.0f);

    int restbarWidth = (width - this.rightPadding - this.barWidth) / 2;

    // Init the painters
    // 1. bar
    this.barPaint.setColor(this.barColor);
    this.barPaint.setAntiAlias(true);
    this.barPaint.setStyle(Paint.Style.STROKE);
    this.barPaint.setStrokeWidth(this.barWidth);

    // 2. rim
    this.rimPaint.setColor(this.rimColor);
    this.rimPaint.setAntiAlias(true);
    this.rimPaint.setStyle(Paint.Style.STROKE);
    this.rimPaint.setStrokeWidth(this.rimWidth);

    // 3. circle
    this.circlePaint.setColor(this.circleColor);
    this.circlePaint.setAntiAlias(true);
    this.circlePaint.setStyle(Paint.Style.FILL);

    // 4. text
    this.textPaint.setColor(this.textColor);
    this.textPaint.setStyle(Paint.Style.FILL);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTextSize(this.textSize);

    // 5. contour
    this.contourPaint.setColor(this.contourColor);
    this.contourPaint.setAntiAlias(true);
    this.contourPaint.setStyle(Paint.Style.STROKE);
    this.contourPaint.setStrokeWidth(this.contourWidth);

    this.invalidate();
  }

  /**
   * Each padding getter returns the value set in onSizeChanged, which includes the centring offset
   * rather than just the XML padding.
   */
  @Override
  public final int getPaddingBottom() {
    return this.bottomPadding;
  }


  @Override
  public final int getPaddingLeft() {
    return this.leftPadding;
  }


  @Override
  public final int getPaddingRight() {
    return this.rightPadding;
  }



  @Override
  public final int getPaddingTop() {
    return this.topPadding;
  }
}
