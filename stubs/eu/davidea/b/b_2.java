// Stands in for the sectioned-list library's view holder (eu.davidea): a RecyclerView.ViewHolder
// that is its item view's click listener and knows its adapter.
package eu.davidea.b;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public class b_2 extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The adapter that made this holder.
     */
    protected final eu.davidea.flexibleadapter.b_2 t_2;

    public b_2(View view, eu.davidea.flexibleadapter.b_2 adapter) {
        this(view, adapter, false);
    }

    /**
     * The third argument marks a header row's holder; headers do not stick to the top here, so
     * nothing more follows from it.
     */
    public b_2(View view, eu.davidea.flexibleadapter.b_2 adapter, boolean stickyHeader) {
        super(view);
        this.t_2 = adapter;
        view.setOnClickListener(this);
    }

    /**
     * Asks for the whole row; in the grid the row comes from the item's a(spanCount, position).
     */
    public void b(boolean fullSpan) {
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
    public void a(List<Animator> animators, int position, boolean isForward) {
    }
}
