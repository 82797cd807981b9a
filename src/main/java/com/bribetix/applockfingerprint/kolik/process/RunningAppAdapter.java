/*
 * RecyclerView adapter that lists ProcessInfo entries with app icon, label and memory in MB. It
 * copies the given entries into its own list at construction, so later changes to the caller's
 * list do not show. Icons come from the shared IconCache and are filled from PackageManager on a
 * miss.
 */
package com.bribetix.applockfingerprint.kolik.process;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.cache.IconCache;

import java.util.ArrayList;
import java.util.List;

public class RunningAppAdapter extends RecyclerView.Adapter {
    private List<ProcessInfo> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private PackageManager packageManager;
    private final IconCache iconCache;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AppViewHolder instances.
        bindAppViewHolder((RunningAppAdapter.AppViewHolder) holder, position);
    }

    public RunningAppAdapter(Context context, List<ProcessInfo> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        packageManager = this.context.getPackageManager();
        iconCache = IconCache.getInstance();
        this.items.addAll(items);
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_running_app, parent, false);
        return new AppViewHolder(view);
    }

    public void bindAppViewHolder(AppViewHolder holder, int position) {
        ProcessInfo processInfo = items.get(position);
        // Icons are cached by package name. A missing package is caught, and bitmap stays null.
        Bitmap bitmap = iconCache.getBitmap(processInfo.getPackageName());

        if (bitmap == null) {
            try {
                String packageName = processInfo.getPackageName();
                Drawable drawable = packageManager.getApplicationIcon(packageName);
                if (drawable != null) {
                    bitmap = IconCache.toBitmap(drawable);
                    iconCache.putBitmap(processInfo.getPackageName(), bitmap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        holder.icon.setImageBitmap(bitmap);
        holder.appName.setText(processInfo.getAppName());
        holder.memoryText.setText(processInfo.getMemory() + "MB");
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain positions, so they shift when items are removed.
        return position;
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView appName;
        public TextView memoryText;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_appsIcon);
            appName = (TextView) itemView.findViewById(R.id.tv_appName);
            memoryText = (TextView) itemView.findViewById(R.id.tv_size);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Only an empty list is guarded; the position must be in range, or remove throws.
     */
    public void removeItem(int position) {
        if (items.size() > 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Listeners are notified of the full range before the list is emptied.
     */
    public void clearItems() {
        if (items.size() > 0) {
            notifyItemRangeRemoved(0, items.size());
            items.clear();
        }
    }
}
