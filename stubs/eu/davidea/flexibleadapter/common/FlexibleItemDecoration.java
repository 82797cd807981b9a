// Stands in for the sectioned-list library's item decoration (eu.davidea.flexibleadapter): space
// around the rows of chosen layouts.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {

    private final float density;
    /**
     * Offsets in px (left, top, right, bottom) by layout, the view type.
     */
    private final SparseArray<int[]> offsets = new SparseArray<>();

    public FlexibleItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Puts the given space in dp around each row of the layout.
     */
    public FlexibleItemDecoration addItemViewType(int layoutRes, int left, int top, int right, int bottom) {
        offsets.put(layoutRes, new int[]{dp(left), dp(top), dp(right), dp(bottom)});
        return this;
    }

    /**
     * Rows at the list's edges get their space too; this decoration always gives it.
     */
    public FlexibleItemDecoration withEdge(boolean withEdge) {
        return this;
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        int[] offset = offsets.get(holder.getItemViewType());
        if (offset != null) {
            outRect.set(offset[0], offset[1], offset[2], offset[3]);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
