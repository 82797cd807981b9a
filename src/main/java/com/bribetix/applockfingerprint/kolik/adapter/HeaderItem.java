/*
 * A FlexibleAdapter section header that shows the title of a theme category and is identified by
 * an integer id. It is created draggable. It always spans the full width: in a grid through
 * getSpanSize, and in a staggered grid through setFullSpan on its holder.
 */
package com.bribetix.applockfingerprint.kolik.adapter;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * 显示为主题大类的标题
 */
public class HeaderItem extends AbstractHeaderItem<HeaderItem.HeaderViewHolder> {

    private int headerId;
    private String title;

    public HeaderItem(int id, String title) {
        this.headerId = id;
        this.title = title;
        setDraggable(true);
    }

    /**
     * Equality and hashCode use only headerId, so two headers with the same id but different
     * titles count as the same item.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HeaderItem) {
            HeaderItem inItem = (HeaderItem) o;
            return this.getHeaderId() == inItem.getHeaderId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return headerId;
    }

    public int getHeaderId() {
        return headerId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSpanSize(int spanCount, int position) {
        return spanCount;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_theme_header_item;
    }

    public HeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        // A bind that carries payloads only logs them and leaves the shown title unchanged; a full
        // bind sets the title.
        if (payloads.size() > 0) {
            Log.d(getClass().getSimpleName(),
                    "HeaderItem " + headerId + " Payload " + payloads);
        } else {
            holder.titleView.setText(getTitle());
        }
    }

    @Override
    public String toString() {
        return "HeaderItem[id=" + headerId + ", title=" + title + "]";
    }

    static class HeaderViewHolder extends FlexibleViewHolder {
        TextView titleView;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            setFullSpan(true);
        }
    }
}
