/*
 * Supplies the sizes and drawables that lay out a PIN keypad for one theme, each looked up by a
 * resource name of the form "pin_<id>_<suffix>". Each size getter reads from LocalThemeResources
 * when resType is 1000 and from the ThemeResources singleton otherwise. A zero or negative result
 * is then replaced by a built-in dp default, converted to pixels with the application context.
 * setDrawable puts a "_selector" drawable for the given name on an ImageView. Like the other
 * themes it is a Parcelable, so its write and read order must match.
 */
package com.bribetix.applockfingerprint.kolik.theme;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;

public class PinTheme extends Theme {

    /**
     * Fallback sizes in dp, used only when the theme lookup yields zero or less;
     * DensityUtil.dpToPx turns them into pixels at the point of use.
     */
    private static final int DEFAULT_DOT_SIZE = 10;
    private static final int DEFAULT_DOT_MARGIN = 6;
    private static final int DEFAULT_H_KEY_MARGIN = 28;
    private static final int DEFAULT_V_KEY_MARGIN = 12;
    private static final int DEFAULT_KEY_DOT_MARGIN = 12;
    private static final int DEFAULT_KEY_SIZE = 62;

    public PinTheme() {
    }

    /**
     * Turns a generic Theme into a PIN theme by copying fields one by one; a field added to Theme
     * is dropped unless it is copied here as well.
     */
    public PinTheme(Theme theme) {
        id = theme.getId();
        name = theme.getName();
        packageName = theme.getPackageName();
        themeType = theme.getThemeType();
        resType = theme.getResType();
        previewUrl = theme.getPreviewUrl();
        isNew = theme.isNew();
    }

    public float getDotMargin() {
        float dotMargin;
        if (resType == 1000) {
            // For id 5 the name is "pin_5_dot_margin".
            dotMargin = LocalThemeResources.getDimension(buildDimenResName("dot_margin"));
        } else {
            dotMargin = ThemeResources.getInstance().getDimension(buildDimenResName("dot_margin"));
        }
        // A result of zero or less is treated as a missing value, so a theme without this entry
        // still gets a usable 6 dp margin instead of a zero gap.
        if (dotMargin <= 0) {
            dotMargin = DensityUtil.dpToPx(LockApplication.getAppContext(), DEFAULT_DOT_MARGIN);
        }
        return dotMargin;
    }

    public float getDotSize() {
        float dotSize;
        if (resType == 1000) {
            dotSize = LocalThemeResources.getDimension(buildDimenResName("dot_size"));
        } else {
            dotSize = ThemeResources.getInstance().getDimension(buildDimenResName("dot_size"));
        }
        // The same fallback rule applies to every size getter: only a value of zero or less is
        // replaced, and any positive theme value is kept.
        if (dotSize <= 0) {
            dotSize = DensityUtil.dpToPx(LockApplication.getAppContext(), DEFAULT_DOT_SIZE);
        }
        return dotSize;
    }

    /**
     * Uses the "h_key_margin" entry and falls back to 28 dp; getvKeyMargin follows the same
     * pattern with "v_key_margin" and 12 dp.
     */
    public float gethKeyMargin() {
        float hKeyMargin;
        if (resType == 1000) {
            hKeyMargin = LocalThemeResources.getDimension(buildDimenResName("h_key_margin"));
        } else {
            hKeyMargin = ThemeResources.getInstance().getDimension(buildDimenResName("h_key_margin"));
        }
        if (hKeyMargin <= 0) {
            hKeyMargin = DensityUtil.dpToPx(LockApplication.getAppContext(), DEFAULT_H_KEY_MARGIN);
        }
        return hKeyMargin;
    }

    public float getKeyDotMargin() {
        float keyDotMargin;
        if (resType == 1000) {
            keyDotMargin = LocalThemeResources.getDimension(buildDimenResName("key_dot_margin"));
        } else {
            keyDotMargin = ThemeResources.getInstance().getDimension(buildDimenResName("key_dot_margin"));
        }
        // With no positive theme value this gives 12 dp converted to pixels.
        if (keyDotMargin <= 0) {
            keyDotMargin = DensityUtil.dpToPx(LockApplication.getAppContext(), DEFAULT_KEY_DOT_MARGIN);
        }
        return keyDotMargin;
    }

    public float getvKeyMargin() {
        float vKeyMargin;
        if (resType == 1000) {
            vKeyMargin = LocalThemeResources.getDimension(buildDimenResName("v_key_margin"));
        } else {
            vKeyMargin = ThemeResources.getInstance().getDimension(buildDimenResName("v_key_margin"));
        }
        if (vKeyMargin <= 0) {
            vKeyMargin = DensityUtil.dpToPx(LockApplication.getAppContext(), DEFAULT_V_KEY_MARGIN);
        }
        return vKeyMargin;
    }

    public float getKeySize() {
        float keySize;
        if (resType == 1000) {
            keySize = LocalThemeResources.getDimension(buildDimenResName("key_size"));
        } else {
            keySize = ThemeResources.getInstance().getDimension(buildDimenResName("key_size"));
        }
        // The default key size is 62 dp, the largest of the six defaults.
        if (keySize <= 0) {
            keySize = DensityUtil.dpToPx(LockApplication.getAppContext(), DEFAULT_KEY_SIZE);
        }
        return keySize;
    }

    /**
     * The drawable name gets a "_selector" suffix, so for id 2 and drawName "del" the lookup is
     * "pin_2_del_selector"; whatever the lookup returns is set on the view as is, with no
     * fallback.
     */
    public void setDrawable(ImageView imageView, String drawName) {
        if (resType == 1000) {
            imageView.setImageDrawable(LocalThemeResources.getDrawable(buildResName(drawName)));
        } else {
            imageView.setImageDrawable(ThemeResources.getInstance().getDrawable(buildResName(drawName)));
        }
    }

    /**
     * Shared by all six size getters; the resName passed in is appended unchanged after
     * "pin_<id>_".
     */
    private String buildDimenResName(String resName) {
        StringBuilder sb = new StringBuilder();
        sb.append("pin_").append(id).append("_").append(resName);
        return sb.toString();
    }

    private String buildResName(String drawName) {
        StringBuilder sb = new StringBuilder();
        sb.append("pin_").append(id).append("_").append(drawName).append("_selector");
        return sb.toString();
    }

    @Override
    protected String buildBackgroundName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pin_").append(id).append("_").append("bg");
        return sb.toString();
    }

    @Override
    protected String buildTextColorName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pin_").append(id).append("_").append("text_color");
        return sb.toString();
    }

    @Override
    protected String buildPreviewResName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pin_").append(id).append("_preview");
        return sb.toString();
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild PinTheme objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<PinTheme> CREATOR = new Parcelable.Creator<PinTheme>() {

        public PinTheme createTheme(Parcel source) {
            return new PinTheme(source);
        }

        public PinTheme[] createThemeArray(int size) {
            return new PinTheme[size];
        }

        @Override
        public PinTheme createFromParcel(Parcel source) {
            return createTheme(source);
        }

        @Override
        public PinTheme[] newArray(int size) {
            return createThemeArray(size);
        }
    };

    /**
     * Must read fields in exactly the order writeToParcel writes them; isNew is a byte where any
     * non-zero value means true, read before previewUrl.
     */
    public PinTheme(Parcel in) {
        id = in.readInt();
        name = in.readString();
        packageName = in.readString();
        themeType = in.readInt();
        resType = in.readInt();
        isNew = in.readByte() != 0;
        previewUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (id, name, packageName, themeType, resType, isNew, previewUrl) matches
        // PatternTheme, but each class reads only its own parcels through its own CREATOR.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.packageName);
        dest.writeInt(this.themeType);
        dest.writeInt(this.resType);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeString(this.previewUrl);
    }
}
