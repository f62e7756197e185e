/*
 * Keeps an ordered, growable array of widgets that belong to this helper, with widgetCount giving
 * how many slots are in use.
 */
package layout.widget;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.Arrays;
import java.util.HashMap;

public class WidgetGroupHelper extends ConstraintWidget implements WidgetHelper {
    public ConstraintWidget[] widgets = new ConstraintWidget[4];
    public int widgetCount = 0;
    public WidgetGroupHelper() {
    }

    @Override
    public final void add(ConstraintWidget widget) {
        if (widget == this) {
            return;
        }
        if (widget == null) {
            return;
        }

        // Capacity doubles when the array is full; for example, a fifth add copies the four slots
        // into an array of eight.
        if (widgetCount + 1 > widgets.length) {
            widgets = Arrays.copyOf(this.widgets, this.widgets.length * 2);
        }
        widgets[widgetCount] = widget;
        widgetCount++;
    }

    @Override
    public final void removeAll() {
        widgetCount = 0;
        // Capacity is kept, but the slots are nulled so that removed widgets are no longer held.
        Arrays.fill(widgets, null);
    }

    @Override
    public void update() {

    }

    @Override
    public void copy(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> map) {
        super.copy(src, map);

        WidgetGroupHelper srcHelper = (WidgetGroupHelper) src;

        widgetCount = 0;
        int widgetsCount = srcHelper.widgetCount;
        // Each source widget is replaced by its counterpart from map; one with no entry maps to
        // null, which add skips, so the copy can hold fewer widgets.
        for (int i = 0; i < widgetsCount; i++) {
            add(map.get(srcHelper.widgets[i]));
        }
    }
}
