// Stands in for the sectioned-list library's item base (eu.davidea.flexibleadapter): one row of the
// adapter, with its layout, its holder and its span.
package eu.davidea.flexibleadapter.b;

import android.view.View;

import java.util.List;

public abstract class a_2<VH extends eu.davidea.b.b_2> {

    /**
     * A row flag of the library; this adapter has no drag or swipe, so nothing reads it.
     */
    public void c(boolean enabled) {
    }

    /**
     * A row flag of the library; this adapter has no drag or swipe, so nothing reads it.
     */
    public void d(boolean enabled) {
    }

    /**
     * Cells this row takes in a grid of spanCount columns: one.
     */
    public int a(int spanCount, int position) {
        return 1;
    }

    /**
     * The row's layout, also its view type.
     */
    public abstract int c();

    public abstract VH b(View view, eu.davidea.flexibleadapter.b_2 adapter);

    public abstract void a(eu.davidea.flexibleadapter.b_2 adapter, VH holder, int position, List payloads);
}
