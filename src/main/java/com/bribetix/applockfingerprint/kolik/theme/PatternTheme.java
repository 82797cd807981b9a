/*
 * Supplies the colours and bitmaps that style a pattern lock for one theme, each looked up by a
 * name built from "pattern_", the theme id and a suffix. When resType is 1000 the lookups go to
 * LocalThemeResources' static methods; otherwise they go to the ThemeResources singleton. The
 * three overridden builders give Theme the names for its preview, background and text colour.
 * Instances travel as Parcelables, so writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.bribetix.applockfingerprint.kolik.theme;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PatternTheme extends Theme {

    public PatternTheme() {
    }

    /**
     * Turns a generic Theme into a pattern theme by copying fields one by one; a field added to
     * Theme is lost here unless it is copied too.
     */
    public PatternTheme(Theme theme) {
        id = theme.getId();
        name = theme.getName();
        packageName = theme.getPackageName();
        themeType = theme.getThemeType();
        resType = theme.getResType();
        previewUrl = theme.getPreviewUrl();
        isNew = theme.isNew();
    }

    public int getPathColor() {
        // For id 7 this looks up "pattern_7_path_color"; the same resType test picks the source in
        // every getter below.
        if (resType == 1000) {
            return LocalThemeResources.getColor(buildPathColorResName());
        } else {
            return ThemeResources.getInstance().getColor(buildPathColorResName());
        }
    }

    public int getDotColor() {
        if (resType == 1000) {
            return LocalThemeResources.getColor(buildDotColorResName());
        } else {
            return ThemeResources.getInstance().getColor(buildDotColorResName());
        }
    }

    /**
     * The selected bitmap is looked up as "pattern_<id>_selected" and the plain one as
     * "pattern_<id>_dot", in the same two sources.
     */
    public Bitmap getSelectedBitmap() {
        if (resType == 1000) {
            return LocalThemeResources.getBitmap(buildSelectedBitmapName());
        } else {
            return ThemeResources.getInstance().getBitmap(buildSelectedBitmapName());
        }
    }

    public Bitmap getDotBitmap() {
        if (resType == 1000) {
            return LocalThemeResources.getBitmap(buildDotBitmapName());
        } else {
            return ThemeResources.getInstance().getBitmap(buildDotBitmapName());
        }
    }

    private String buildDotBitmapName() {
        StringBuilder sb = new StringBuilder();
        // For id 3 this yields "pattern_3_dot"; the id is the only thing that varies, so two
        // themes with the same id share resources.
        sb.append("pattern_").append(id).append("_dot");
        return sb.toString();
    }

    private String buildSelectedBitmapName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pattern_").append(id).append("_selected");
        return sb.toString();
    }

    private String buildDotColorResName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pattern_").append(id).append("_dot_color");
        return sb.toString();
    }

    private String buildPathColorResName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pattern_").append(id).append("_path_color");
        return sb.toString();
    }

    @Override
    protected String buildPreviewResName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pattern_").append(id).append("_preview");
        return sb.toString();
    }

    @Override
    protected String buildBackgroundName() {
        StringBuilder sb = new StringBuilder();
        // Appending "_" and "bg" separately gives the same result as a single "_bg", here
        // "pattern_<id>_bg".
        sb.append("pattern_").append(id).append("_").append("bg");
        return sb.toString();
    }

    @Override
    protected String buildTextColorName() {
        StringBuilder sb = new StringBuilder();
        sb.append("pattern_").append(id).append("_").append("text_color");
        return sb.toString();
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild PatternTheme objects and
     * arrays on the receiving side.
     */
    public static final Parcelable.Creator<PatternTheme> CREATOR = new Parcelable.Creator<PatternTheme>() {

        // The overridden methods below only forward to these two helpers.
        public PatternTheme createTheme(Parcel source) {
            return new PatternTheme(source);
        }

        public PatternTheme[] createThemeArray(int size) {
            return new PatternTheme[size];
        }

        @Override
        public PatternTheme createFromParcel(Parcel source) {
            return createTheme(source);
        }

        @Override
        public PatternTheme[] newArray(int size) {
            return createThemeArray(size);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; isNew comes as a byte where any
     * non-zero value means true, and it is read before previewUrl.
     */
    public PatternTheme(Parcel in) {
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
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.packageName);
        dest.writeInt(this.themeType);
        dest.writeInt(this.resType);
        // The boolean is written as one byte, 1 or 0, because the constructor reads it back with
        // readByte.
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeString(this.previewUrl);
    }
}
