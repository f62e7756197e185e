/*
 * Contract for widgets that collect others: add one, remove all, then update.
 */
package layout.widget;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;

public interface WidgetHelper {
    void add(ConstraintWidget widgets);

    void removeAll();

    void update();
}
