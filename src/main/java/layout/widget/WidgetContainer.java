/*
 * Holds child constraint widgets and passes work down to them. reset empties the list before
 * resetting itself, and resetSolverVariables resets each child after itself. layoutChildren
 * recurses only into children that are themselves containers.
 */
package layout.widget;

import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

public class WidgetContainer extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    public WidgetContainer() {
    }

    @Override
    public void reset() {
        children.clear();
        super.reset();
    }

    @Override
    public final void resetSolverVariables(Cache optimizedCS) {
        super.resetSolverVariables(optimizedCS);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.resetSolverVariables(optimizedCS);
        }
    }

    public void layoutChildren() {
        ArrayList<ConstraintWidget> children = this.children;
        // children is public and not final, so it may have been set to null from outside, and then
        // there is nothing to lay out.
        if (children == null) {
            return;
        }
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = this.children.get(i);
            if (widget instanceof WidgetContainer) {
                ((WidgetContainer) widget).layoutChildren();
            }
        }
    }
}
