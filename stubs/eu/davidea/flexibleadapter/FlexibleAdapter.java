// Stands in for the sectioned-list library's adapter (eu.davidea.flexibleadapter): shows each
// item's header once, above the first item under it, followed by that item and the rest.
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlexibleAdapter<T extends AbstractFlexibleItem> extends RecyclerView.Adapter<FlexibleViewHolder> {

    /**
     * The rows shown: the items with their headers put in.
     */
    private final List<AbstractFlexibleItem> rows = new ArrayList<>();
    private RecyclerView recyclerView;
    private int lastAnimatedPosition = -1;

    public FlexibleAdapter(List<T> items) {
        buildRows(items);
    }

    /**
     * Replaces the items and redraws.
     */
    public void updateDataSet(List<T> items) {
        buildRows(items);
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    private void buildRows(List<T> items) {
        rows.clear();
        Set<IHeader> shown = new HashSet<>();
        for (T item : items) {
            if (item instanceof ISectionable) {
                IHeader header = ((ISectionable<?>) item).getHeader();
                if (header != null && shown.add(header)) {
                    rows.add((AbstractFlexibleItem) header);
                }
            }
            rows.add(item);
        }
    }

    /**
     * The row at an adapter position, a header or an item.
     */
    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        return (T) rows.get(position);
    }

    /**
     * The RecyclerView this adapter is attached to, or null.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Whether the row at the position is selected; nothing selects rows here.
     */
    public boolean isSelected(int position) {
        return false;
    }

    // Setters of library options. There is no drag or swipe here, headers always show and never
    // stick, so nothing reads them.

    public FlexibleAdapter<T> setLongPressDragEnabled(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setHandleDragEnabled(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setSwipeEnabled(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setUnlinkAllItemsOnRemoveHeaders(boolean unlink) {
        return this;
    }

    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        return this;
    }

    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        return this;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getLayoutRes();
    }

    @Override
    public FlexibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (AbstractFlexibleItem row : rows) {
            if (row.getLayoutRes() == viewType) {
                return row.createViewHolder(view, this);
            }
        }
        throw new IllegalStateException("No row with layout " + viewType);
    }

    @Override
    public void onBindViewHolder(FlexibleViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(FlexibleViewHolder holder, int position, List<Object> payloads) {
        rows.get(position).bindViewHolder(this, holder, position, payloads);
        // A row slides in the first time it comes into view.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            List<Animator> animators = new ArrayList<>();
            holder.scrollAnimators(animators, position, true);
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
