/*
 * A FlexibleAdapter grid card for one theme, placed in the section of a HeaderItem. Binding sets
 * the preview height from the screen width and loads the preview URL with Glide. It then sets
 * three badges: selected when ThemeManager's current theme has the same id, download for themes of
 * resource type 2000 whose package is not installed, and new for new themes whose package is not
 * installed. Tapping a card opens ThemeDetailActivity with the theme as an extra. Items cannot be
 * dragged or swiped.
 */
package com.bribetix.applockfingerprint.kolik.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.ThemeDetailActivity;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class ThemeItem extends AbstractFlexibleItem<ThemeItem.ThemeViewHolder> implements ISectionable<HeaderItem> {
    Theme theme;
    HeaderItem header;

    private ThemeItem() {
        setDraggable(false);
        setSwipeable(false);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ThemeItem) {
            ThemeItem inItem = (ThemeItem) o;
            Theme inTheme = inItem.getTheme();
            return theme != null && inTheme != null && theme.getId() == inTheme.getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return theme != null ? theme.getId() : -1;
    }


    public ThemeItem(Theme theme, HeaderItem header) {
        this.theme = theme;
        this.header = header;
        setDraggable(false);
        setSwipeable(false);
    }

    public Theme getTheme() {
        return theme;
    }

    public HeaderItem getHeader() {
        return header;
    }

    public void setHeader(HeaderItem header) {
        this.header = header;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_theme;
    }

    public ThemeViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ThemeViewHolder(view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, ThemeViewHolder holder, int position, List payloads) {
        Context context = holder.itemView.getContext();
        // The preview is sized before the image loads, so every card has the same proportions
        // whatever the picture is.
        ViewGroup.LayoutParams layoutParams = holder.previewImage.getLayoutParams();
        layoutParams.height = calculateHeight(context);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.previewImage.setLayoutParams(layoutParams);

        // Glide decodes the preview as a full-colour ARGB_8888 bitmap and crops it to fill the
        // view. It shows the theme_preview drawable until the image arrives.
        Glide.with(context).load(theme.getPreviewUrl()).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).centerCrop().placeholder(R.drawable.theme_preview).into(holder.previewImage);

        if (ThemeManager.getInstance().getCurrentTheme().getId() == theme.getId()) {
            holder.selectedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.selectedBadge.setVisibility(View.INVISIBLE);
        }

        if (theme.getResType() == 2000 &&
                !isPackageInstalled(context, theme.getPackageName())) {
            holder.downloadBadge.setVisibility(View.VISIBLE);
        } else {
            holder.downloadBadge.setVisibility(View.INVISIBLE);
        }

        if (theme.isNew() && !isPackageInstalled(context, theme.getPackageName())) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }
        // The holder keeps the bound theme, so a later click opens the theme now shown rather than
        // one bound earlier to a reused view.
        holder.setTheme(theme);
    }

    @Override
    public String toString() {
        return "SimpleItem[" + super.toString() + "]";
    }

    static final class ThemeViewHolder extends FlexibleViewHolder {
        ImageView previewImage;
        ImageView selectedBadge;
        ImageView downloadBadge;
        ImageView newBadge;
        /**
         * Taken from the item view when the holder is built; used to start the detail screen.
         */
        Context context;
        Theme theme;

        ThemeViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            context = view.getContext();
            previewImage = (ImageView) view.findViewById(R.id.iv_theme_preview);
            selectedBadge = (ImageView) view.findViewById(R.id.iv_selected);
            downloadBadge = (ImageView) view.findViewById(R.id.iv_download);
            newBadge = (ImageView) view.findViewById(R.id.iv_new);
        }

        public void setTheme(Theme theme) {
            this.theme = theme;
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            Intent intent = new Intent(context, ThemeDetailActivity.class);
            intent.putExtra("Theme", theme);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Inside an Activity, the detail screen is started for a result with request code 100;
            // from any other context it is started plainly and no result comes back.
            if (context instanceof Activity){
                ((Activity) context).startActivityForResult(intent,100);
            } else {
                context.startActivity(intent);
            }
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // Grid layouts pick the animator by whether the position is odd or even; other layouts
            // leave the choice to mAdapter.isSelected(position).
            if (mAdapter.getRecyclerView().getLayoutManager() instanceof GridLayoutManager
                    || mAdapter.getRecyclerView().getLayoutManager() instanceof StaggeredGridLayoutManager) {
                // For example, position 3 slides in from the right and position 4 from the left.
                if (position % 2 != 0)
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                else
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            } else {
                if (mAdapter.isSelected(position))
                    AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
                else
                    AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            }
        }
    }


    /**
     * 判断指定包名的应用是否已安装
     *
     * @param context
     * @param targetPackage
     * @return
     */
    private boolean isPackageInstalled(Context context, String targetPackage) {
        // Returns false when the package manager throws NameNotFoundException for the name.
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info != null;
    }


    private int calculateHeight(Context context) {
        // The height is 880/1080 of the screen width, truncated: a 1080 px wide screen gives 880,
        // and a 720 px screen gives 586.
        int screenWidth = DensityUtil.getScreenWidth(context);
        int height = (int) (880 * screenWidth / 1080f);

        return height;
    }
}
