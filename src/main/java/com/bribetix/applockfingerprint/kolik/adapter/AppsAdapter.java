/*
 * Shows installed apps in a list where each row has an icon, a label and a lock switch, and lets
 * the user search the list by name. The adapter keeps two lists that hold the same AppInfo
 * objects: allApps holds every app added, and shownApps holds the subset the rows are drawn from.
 * Tapping a row flips that app's locked state and adds or removes its package name in
 * selectedPackages. Each tap also asks AdManager to load an interstitial ad. filterApps narrows
 * shownApps to the apps whose labels match a search, and showAll restores the full list.
 */
package com.bribetix.applockfingerprint.kolik.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.tracking.EventTracker;
import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.ad.AdManager;
import com.bribetix.applockfingerprint.kolik.bean.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AppsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private LayoutInflater inflater;
    private List<AppInfo> allApps = new ArrayList<>();
    /**
     * Package names chosen for locking, changed in place by onItemClick; getSelectedPackages hands
     * out this same set, so changes made by a caller reach the adapter.
     */
    private HashSet<String> selectedPackages = new HashSet<>();
    private List<AppInfo> shownApps = new ArrayList<>();

    public AppsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return shownApps != null ? shownApps.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return shownApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_apps, null);
            holder = new AppViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        AppInfo info = shownApps.get(position);
        holder.icon.setImageDrawable(info.getIcon());
        holder.label.setText(info.getLabel());
        holder.toggle.setChecked(info.isLocked());
        return convertView;
    }

    public void setSelectedPackages(HashSet<String> locked) {
        // A null or empty set is ignored, so it cannot clear a selection already held.
        if (locked != null && locked.size() > 0) {
            selectedPackages.clear();
            selectedPackages.addAll(locked);
        }
    }

    public void addApps(List<AppInfo> installedApps) {
        // New apps are appended after any added before; null or empty input skips the redraw.
        if (installedApps != null && installedApps.size() > 0) {
            allApps.addAll(installedApps);
            shownApps.addAll(installedApps);
            notifyDataSetChanged();
        }
    }

    public HashSet<String> getSelectedPackages(){
        return selectedPackages;
    }

    public void sortApps() {
        if (allApps != null && allApps.size() > 0) {
            // Both lists are sorted by AppInfo's natural order, so a filtered view keeps the same
            // order as the full list.
            Collections.sort(allApps);
            Collections.sort(shownApps);
            notifyDataSetChanged();
        }
    }

    static class AppViewHolder {
        public ImageView icon;
        public TextView label;
        public SwitchCompat toggle;

        public AppViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_appsIcon);
            label = (TextView) view.findViewById(R.id.tv_appName);
            toggle = (SwitchCompat) view.findViewById(R.id.sc);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,final View view, int position, long id) {
        final AppInfo tempInfo = shownApps.get(position);
        boolean newLocked = !tempInfo.isLocked();
        tempInfo.setLocked(newLocked);

        // Only locking is logged as an event; unlocking just drops the package from the selection.
        if (newLocked) {
            selectedPackages.add(tempInfo.getPackageName());
            HashMap<String,String> map = new HashMap<>();
            map.put("Apps",tempInfo.getPackageName());
            EventTracker.logEvent("LockApps",map);
        } else {
            selectedPackages.remove(tempInfo.getPackageName());
        }
        // The clicked view must be a row built by getView, because its tag is read as an
        // AppViewHolder; only that row's switch is updated, with no full redraw.
        AppViewHolder holder = (AppViewHolder) view.getTag();
        holder.toggle.setChecked(newLocked);

        // Gives the first entry in allApps with the same package name the same locked state.
        for (AppInfo tempInfoFromAllApps : allApps) {
            if (tempInfoFromAllApps.getPackageName().equals(tempInfo.getPackageName())) {
                tempInfoFromAllApps.setLocked(newLocked);
                break;
            }
        }

        AdManager.getInstance().loadInterstitialAd(
                "YOUR_PLACEMENT_ID");
    }

    public void filterApps(String query) {

        // A null or empty query returns with no change, so clearing a search has to go through
        // showAll. For example, the query "Ma" becomes "ma" and keeps labels such as "Maps" and
        // "Gmail"; a query that matches nothing leaves the list empty.
        if (!TextUtils.isEmpty(query)) {
            query = query.toLowerCase();
            Log.i("AppsAdapter", "filter: " + query);

            if (allApps != null && allApps.size()>0) {
                shownApps.clear();
                for (AppInfo info : allApps) {
                    if (info.getLabel().toLowerCase().contains(query)) {
                        Log.i("AppsAdapter", "filter: " + info.getLabel());
                        shownApps.add(info);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    public void showAll() {
        // Rebuilds the shown list from every app, which drops any filter, and then sorts both
        // lists.
        shownApps.clear();
        shownApps.addAll(allApps);
        Collections.sort(allApps);
        Collections.sort(shownApps);
        notifyDataSetChanged();
    }
}
