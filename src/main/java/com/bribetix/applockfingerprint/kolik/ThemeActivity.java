/*
 * Shows the available themes in a two-column grid grouped under sticky headers. setupRecycler
 * first fills the adapter from whatever ThemeManager already holds. loadThemes then asks
 * ThemeConfigLoader for a list, passes it to ThemeManager and swaps it into the adapter.
 * buildItems decides the grouping for both paths. One Handler carries the list swap, the delayed
 * dialog close and the resume refresh, and onDestroy clears everything still pending on it.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;

import com.bribetix.applockfingerprint.kolik.adapter.HeaderItem;
import com.bribetix.applockfingerprint.kolik.adapter.ThemeItem;
import com.bribetix.applockfingerprint.kolik.ad.view.RewardAdDialog;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeConfigLoader;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.ToastUtils;
import com.tracking.analytics.EventLogger;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 主题列表界面
 */

public class ThemeActivity extends BaseActivity {

    protected RecyclerView themeList;
    /**
     * Used both as the grid's column count and as the total each item sizes itself against in
     * getSpanSize.
     */
    private final int spanCount = 2;
    private FlexibleAdapter adapter;
    private RewardAdDialog rewardDialog;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_theme);
        // initViews creates the adapter that the loadThemes callback updates, so it has to run
        // first.
        initViews();
        loadThemes();
        EventLogger.logEvent("ThemeActivity");
    }

    private void loadThemes() {
        new ThemeConfigLoader(getApplicationContext()).sync(new ThemeConfigLoader.ThemesListener() {
            @Override
            public void onThemesLoaded(final LinkedHashMap<String, Theme> themes) {
                Log.i("ThemeActivity", "onAsyncResult");
                ThemeManager.getInstance().onThemesLoaded(themes);
                // A null or empty result still reaches ThemeManager, but the grid keeps the items
                // it was built with.
                if (themes != null && themes.size() != 0) {
                    // Posting through the handler runs the adapter update on the thread that
                    // created the Activity.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Theme> array = new ArrayList<>();
                            array.addAll(themes.values());
                            adapter.updateDataSet(buildItems(array));
                        }
                    });
                }
            }
        }, true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(R.string.theme);
        setupRecycler();
    }

    private void setupRecycler() {
        ArrayList<Theme> array = new ArrayList<>();
        array.addAll(ThemeManager.getInstance().getThemes().values());
        adapter = new FlexibleAdapter<>(buildItems(array));
        themeList = (RecyclerView) findViewById(R.id.recycler_view);
        themeList.setAdapter(adapter);
        GridLayoutManager mLayoutManager = new SmoothScrollGridLayoutManager(this, spanCount);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each item reports its own width out of the two columns for its position.
                return adapter.getItem(position).getSpanSize(spanCount, position);
            }
        });
        themeList.setLayoutManager(mLayoutManager);
        themeList.setHasFixedSize(true);
        themeList.setItemAnimator(new DefaultItemAnimator());
        // Adds 10 units of spacing on every side of theme cells, and withEdge also applies it
        // along the list's outer edges.
        themeList.addItemDecoration(new FlexibleItemDecoration(this)
                .addItemViewType(R.layout.item_theme, 10, 10, 10, 10)
                .withEdge(true));
        // Items cannot be dragged or swiped, and headers are shown from the start and stick to the
        // top while scrolling.
        adapter.setLongPressDragEnabled(false)
                .setHandleDragEnabled(false)
                .setSwipeEnabled(false)
                .setUnlinkAllItemsOnRemoveHeaders(false)
                .setDisplayHeadersAtStartUp(true)
                .setStickyHeaders(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 100 shows the dialog, which stays up for 3500
        // ms before the toast appears and it closes.
        if (resultCode == RESULT_OK && requestCode == 100) {
            rewardDialog = new RewardAdDialog(this);
            rewardDialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(getApplicationContext(), R.string.apply_theme);
                    rewardDialog.close();
                }
            }, 3500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Passing null drops every pending runnable, so none of them touches the adapter or dialog
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        if (rewardDialog != null) {
            rewardDialog.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume redraws all items 350 ms later, picking up changes made while the screen
        // was away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 350);
    }

    private List<ThemeItem> buildItems(ArrayList<Theme> themes) {
        List<ThemeItem> list = new ArrayList<>();
        // Fresh header objects are made on each call, so each rebuilt list has its own pair.
        HeaderItem newTheme = new HeaderItem(0, "New themes");
        HeaderItem moreTheme = new HeaderItem(1, "More themes");
        for (int i = 0; i < themes.size(); i++) {
            Theme theme = themes.get(i);
            // Position alone sets the group: with five themes, indices 0 and 1 go under "New
            // themes" and 2 to 4 under "More themes". An empty input gives an empty list.
            if (i < 2) {
                list.add(new ThemeItem(theme, newTheme));
            } else {
                list.add(new ThemeItem(theme, moreTheme));
            }
        }
        return list;

    }

}
