/*
 * Lists recommended apps, each row with an icon, a label and a checkbox that shows whether the app
 * is marked for locking. Icons come from the shared IconCache by package name. When the cache has
 * no icon, it is read from the PackageManager, turned into a bitmap and stored in the cache.
 * Tapping a row flips the locked flag on that AppInfo. Callers read the result back through
 * getApps.
 */
package com.bribetix.applockfingerprint.kolik.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.bean.AppInfo;
import com.bribetix.applockfingerprint.kolik.cache.IconCache;

import java.util.List;

public class RecommendAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private List<AppInfo> apps;
    private final LayoutInflater inflater;
    private final IconCache iconCache;
    private Context context;
    private PackageManager packageManager;

    public RecommendAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        iconCache = IconCache.getInstance();
        packageManager = this.context.getPackageManager();
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the AppInfo; to get the app, use getApps().
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo info = apps.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_recommend_lock, parent, false);
            convertView.setTag(new RecommendViewHolder(convertView));
        }

        RecommendViewHolder viewHolder = (RecommendViewHolder) convertView.getTag();

        String packageName = info.getPackageName();
        // The package manager is asked only when the cache misses, so later rows for the same
        // package reuse the stored bitmap.
        Bitmap iconBitmap = iconCache.getBitmap(packageName);
        if (iconBitmap == null) {
            // Any failure, such as a missing package, is only printed; the row is then shown with
            // no icon.
            try {
                Drawable iconDrawable = packageManager.getApplicationIcon(packageName);
                if (iconDrawable != null) {
                    iconBitmap = IconCache.toBitmap(iconDrawable);
                    iconCache.putBitmap(packageName, iconBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        viewHolder.icon.setImageBitmap(iconBitmap);
        viewHolder.name.setText(info.getLabel());
        viewHolder.checkBox.setChecked(info.isLocked());

        return convertView;
    }

    public void setApps(List<AppInfo> recommends) {
        // Keeps the caller's list, not a copy, so lock changes from clicks can be seen both
        // through that list and through getApps().
        apps = recommends;
        notifyDataSetChanged();
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips the flag and redraws every row so the checkbox follows it; nothing else is told of
        // the change.
        final AppInfo tempInfo = apps.get(position);
        boolean newLocked = !tempInfo.isLocked();
        tempInfo.setLocked(newLocked);
        notifyDataSetChanged();
    }

    static class RecommendViewHolder {
        ImageView icon;
        TextView name;
        AppCompatCheckBox checkBox;

        public RecommendViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_appsIcon);
            name = (TextView) view.findViewById(R.id.tv_appName);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.cb);
        }
    }
}
