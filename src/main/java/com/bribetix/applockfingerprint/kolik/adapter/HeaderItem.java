package com.bribetix.applockfingerprint.kolik.adapter;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;

import java.util.List;

/**
 * 显示为主题大类的标题
 */
public class HeaderItem extends eu.davidea.flexibleadapter.b.b_2<HeaderItem.HeaderViewHolder> {

    private int headerId;
    private String title;

    public HeaderItem(int id, String title) {
        this.headerId = id;
        this.title = title;
        c(true);
    }

    @Override
    public void a(eu.davidea.flexibleadapter.b_2 adapter, HeaderViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, holder, position, payloads);
    }

    @Override
    public HeaderViewHolder b(View view, eu.davidea.flexibleadapter.b_2 adapter) {
        return createViewHolder(view, adapter);
    }

    /**
     * Identity is the header id alone, so two headers with the same id but different titles are
     * equal; hashCode matches this.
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
    public int a(int dragHandleResource, int mode) {
        return dragHandleResource;
    }

    @Override
    public int c() {
        return R.layout.recycler_theme_header_item;
    }

    public HeaderViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.b_2 adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    /**
     * A partial bind with payloads only logs them and leaves the shown title as it is. Only a full
     * bind with no payloads sets the title text.
     */
    public void bindViewHolder(eu.davidea.flexibleadapter.b_2 adapter, HeaderViewHolder holder, int position, List payloads) {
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

    static class HeaderViewHolder extends eu.davidea.b.b_2 {
        TextView titleView;

        HeaderViewHolder(View view, eu.davidea.flexibleadapter.b_2 adapter) {
            super(view, adapter, true);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            b(true);
        }
    }
}
