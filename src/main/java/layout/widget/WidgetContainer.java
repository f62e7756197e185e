package layout.widget;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

public class WidgetContainer extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    public WidgetContainer() {
    }

    @Override
    public void P() {
        // Children are dropped before the base reset runs.
        children.clear();
        super.P();
    }

    @Override
    public final void R(androidx.constraintlayout.solver.c_2 optimizedCS) {
        // The solver goes to this widget first, then to each child in list order.
        super.R(optimizedCS);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.R(optimizedCS);
        }
    }

    /**
     * Recurses only into children that are containers themselves; other children are left alone.
     */
    public void layoutChildren() {
        ArrayList<ConstraintWidget> children = this.children;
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
