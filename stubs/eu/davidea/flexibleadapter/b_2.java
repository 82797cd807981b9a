// Stands in for the sectioned-list library's adapter (eu.davidea.flexibleadapter): shows each
// item's header once, above the first item under it, followed by that item and the rest.
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.b.a_2;
import eu.davidea.flexibleadapter.b.f;
import eu.davidea.flexibleadapter.b.g;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class b_2<T extends a_2> extends RecyclerView.Adapter<eu.davidea.b.b_2> {

    /**
     * The rows shown: the items with their headers put in.
     */
    private final List<a_2> rows = new ArrayList<>();
    private RecyclerView recyclerView;
    private int lastAnimatedPosition = -1;

    public b_2(List<T> items) {
        buildRows(items);
    }

    /**
     * Replaces the items and redraws.
     */
    public void a(List<T> items) {
        buildRows(items);
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    private void buildRows(List<T> items) {
        rows.clear();
        Set<f> shown = new HashSet<>();
        for (T item : items) {
            if (item instanceof g) {
                f header = ((g) item).d();
                if (header != null && shown.add(header)) {
                    rows.add((a_2) header);
                }
            }
            rows.add(item);
        }
    }

    /**
     * The row at an adapter position, a header or an item.
     */
    @SuppressWarnings("unchecked")
    public T i(int position) {
        return (T) rows.get(position);
    }

    /**
     * Redraws all rows.
     */
    public void d() {
        notifyDataSetChanged();
    }

    /**
     * The RecyclerView this adapter is attached to, or null.
     */
    public RecyclerView y() {
        return recyclerView;
    }

    /**
     * Whether the row at the position is selected; nothing selects rows here.
     */
    public boolean o(int position) {
        return false;
    }

    // Setters of library options this adapter does not have; nothing reads them.

    public b_2<T> c(boolean enabled) {
        return this;
    }

    public b_2<T> d(boolean enabled) {
        return this;
    }

    public b_2<T> e(boolean enabled) {
        return this;
    }

    public b_2<T> f(boolean enabled) {
        return this;
    }

    public b_2<T> g(boolean enabled) {
        return this;
    }

    public b_2<T> h(boolean enabled) {
        return this;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).c();
    }

    @Override
    public eu.davidea.b.b_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (a_2 row : rows) {
            if (row.c() == viewType) {
                return row.b(view, this);
            }
        }
        throw new IllegalStateException("No row with layout " + viewType);
    }

    @Override
    public void onBindViewHolder(eu.davidea.b.b_2 holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(eu.davidea.b.b_2 holder, int position, List<Object> payloads) {
        rows.get(position).a(this, holder, position, payloads);
        // A row slides in the first time it comes into view.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            List<Animator> animators = new ArrayList<>();
            holder.a(animators, position, true);
            if (!animators.isEmpty()) {
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animators);
                set.setDuration(300L);
                set.start();
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
}
