// Stands in for the sectioned-list library's item base (eu.davidea.flexibleadapter): one row of the
// adapter, with its layout, its holder and its span.
package eu.davidea.flexibleadapter.items;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public abstract class AbstractFlexibleItem<VH extends FlexibleViewHolder> {

    /**
     * A row flag of the library; this adapter has no drag or swipe, so nothing reads it.
     */
    public void setDraggable(boolean draggable) {
    }

    /**
     * A row flag of the library; this adapter has no drag or swipe, so nothing reads it.
     */
    public void setSwipeable(boolean swipeable) {
    }

    /**
     * Cells this row takes in a grid of spanCount columns: one.
     */
    public int getSpanSize(int spanCount, int position) {
        return 1;
    }

    /**
     * The row's layout, also its view type.
     */
    public abstract int getLayoutRes();

    public abstract VH createViewHolder(View view, FlexibleAdapter adapter);

    public abstract void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
