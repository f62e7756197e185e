package com.elvalio.itelmobiledialer.customview;

import static org.junit.Assert.assertEquals;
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
        wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 200, 200);
        Canvas still = new Canvas();
        wheel.draw(still);
        ShadowCanvas drawn = shadowOf(still);
        assertEquals(app.getString(R.string.loading), drawn.getDrawnTextEvent(0).text);
        assertEquals(0x55FFFFFF, drawn.getDrawnArc(1).paint.getColor());
        assertEquals(app.getColor(R.color.text_light), drawn.getDrawnArc(3).paint.getColor());

        for (int i = 0; i < 300; i++) {
            wheel.incrementProgress("1 s");
        }
        Canvas turned = new Canvas();
        wheel.draw(turned);
        assertEquals("1 s", shadowOf(turned).getDrawnTextEvent(0).text);
        assertEquals(-90f, shadowOf(turned).getDrawnArc(3).startAngle, 0f);
        assertEquals(90f, shadowOf(turned).getDrawnArc(3).sweepAngle, 0.1f);
    }
}
