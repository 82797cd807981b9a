// Stands in for the sectioned-list library's view holder (eu.davidea): a RecyclerView.ViewHolder
// that is its item view's click listener and knows its adapter.
package eu.davidea.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The adapter that made this holder.
     */
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * The third argument marks a header row's holder; headers do not stick to the top here, so
     * nothing more follows from it.
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        view.setOnClickListener(this);
    }

    /**
     * Asks for the whole row; in the grid the row comes from the item's getSpanSize.
     */
    public void setFullSpan(boolean fullSpan) {
    }

    /**
     * No item click listener is set on the adapter, so a click does nothing more here; subclasses
     * add their own action.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Adds the animators played when this row first appears; none by default.
     */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }
}
