/*
 * Draws a ProgressWheel inflated from the splash layout onto canvases and checks what
 * Robolectric's shadow canvas recorded: text events in draw order, and the paint, oval and angles
 * of each arc. The legacy graphics mode is what lets shadowOf(canvas) hand back these recorded
 * events. One test draws the wheel at rest, after 300 calls to incrementProgress and with two-line
 * text. The other lays a wheel out twice and compares its drawn oval with one laid out once at the
 * final size.
 */
package com.elvalio.itelmobiledialer.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import com.ivitta_apps_limited.hya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProgressWheelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The splash's wheel reads its colours and text from the layout, and its bar turns. */
    @Test
    public void theSplashWheelDrawsItsAttributesAndSpins() {
        ProgressWheel wheel = LayoutInflater.from(app).inflate(R.layout.splash, null).findViewById(R.id.progress_wheel);
        // Measuring and laying out at 200 by 200 fixes the bounds the wheel draws within; drawing
        // without a layout would use zero size.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 200, 200);
        Canvas still = new Canvas();
        wheel.draw(still);
        ShadowCanvas drawn = shadowOf(still);
        // The test relies on the wheel's fixed draw order: text event 0 is the centre text, and
        // arcs 1 and 3 are the rim and the bar.
        assertEquals(app.getString(R.string.loading), drawn.getDrawnTextEvent(0).text);
        assertEquals(0x55FFFFFF, drawn.getDrawnArc(1).paint.getColor());
        assertEquals(app.getColor(R.color.text_light), drawn.getDrawnArc(3).paint.getColor());

        // Each call advances the bar one step and sets the centre text; after 300 steps the bar is
        // expected to sweep 90 degrees.
        for (int i = 0; i < 300; i++) {
            wheel.incrementProgress("1 s");
        }
        Canvas turned = new Canvas();
        wheel.draw(turned);
        assertEquals("1 s", shadowOf(turned).getDrawnTextEvent(0).text);
        // A start angle of -90 puts the bar's start at twelve o'clock, since Android measures arc
        // angles clockwise from three o'clock.
        assertEquals(-90f, shadowOf(turned).getDrawnArc(3).startAngle, 0f);
        assertEquals(90f, shadowOf(turned).getDrawnArc(3).sweepAngle, 0.1f);

        // Two lines stack, one under the other.
        wheel.incrementProgress("1 s\nleft");
        Canvas twoLines = new Canvas();
        wheel.draw(twoLines);
        // Canvas y grows downward, so a larger y for the second text event means the second line
        // is drawn below the first.
        assertTrue(shadowOf(twoLines).getDrawnTextEvent(1).y > shadowOf(twoLines).getDrawnTextEvent(0).y);
    }

    /** A wheel laid out again at another size draws as one laid out at that size at once. */
    @Test
    public void aResizedWheelDrawsAsAFreshOne() {
        ProgressWheel resized = LayoutInflater.from(app).inflate(R.layout.splash, null).findViewById(R.id.progress_wheel);
        // The first layout at 400 by 300 computes bounds that the second layout at 300 by 200 must
        // replace, not keep.
        resized.layout(0, 0, 400, 300);
        resized.layout(0, 0, 300, 200);
        ProgressWheel fresh = LayoutInflater.from(app).inflate(R.layout.splash, null).findViewById(R.id.progress_wheel);
        fresh.layout(0, 0, 300, 200);
        Canvas one = new Canvas();
        Canvas other = new Canvas();
        resized.draw(one);
        fresh.draw(other);
        // The ovals are compared with RectF equality, so all four edges must match those of the
        // freshly laid-out wheel.
        assertEquals(shadowOf(other).getDrawnArc(1).oval, shadowOf(one).getDrawnArc(1).oval);
    }
}
