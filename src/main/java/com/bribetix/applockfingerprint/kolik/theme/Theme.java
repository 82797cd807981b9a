/*
 * Holds one theme's identity and type codes and derives its resource names from them. It reads the
 * background and text colour either from this app's resources or from ThemeResources, depending on
 * resType. A name is built as a prefix plus the id plus a suffix, with the prefix chosen by
 * themeType; for example, a pattern theme with id 4 reads pattern_4_bg and pattern_4_text_color.
 * The class is Parcelable so a theme can travel as an intent extra, as the "Theme" extra does in
 * ThemesTest.
 */
package com.bribetix.applockfingerprint.kolik.theme;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * A lock theme as the theme list gives it. themeType 100 is a PIN theme and 200 a pattern theme;
 * resType 1000 takes its resources from this app, 2000 from the plug-in package packageName.
 */
public class Theme implements Parcelable {

    protected int id;
    protected String name;
    protected String packageName;
    protected int themeType;
    protected int resType;
    /**
     * Carried through the parcel and the saved theme list; nothing in this class reads it.
     */
    protected String previewUrl;
    protected boolean isNew;

    public Theme() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getThemeType() {
        return themeType;
    }

    public void setThemeType(int themeType) {
        this.themeType = themeType;
    }

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    private String prefix() {
        // Any themeType other than 100 gets the pattern prefix, not only 200.
        return themeType == 100 ? "pin_" : "pattern_";
    }

    /**
     * For example, id 3 with themeType 100 gives pin_3_preview.
     */
    protected String buildPreviewResName() {
        return prefix() + id + "_preview";
    }

    protected String buildBackgroundName() {
        return prefix() + id + "_bg";
    }

    protected String buildTextColorName() {
        return prefix() + id + "_text_color";
    }

    /**
     * A plug-in background that cannot be read leaves the view's own background.
     */
    public void setThemeBackground(View view) {
        Drawable drawable;
        // Any resType other than 1000 is looked up through ThemeResources, not only 2000.
        if (resType == 1000) {
            drawable = LocalThemeResources.getDrawable(buildBackgroundName());
        } else {
            drawable = ThemeResources.getInstance().getDrawable(buildBackgroundName());
        }
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
    }

    public int getTextColor() {
        if (resType == 1000) {
            // A local colour that cannot be found comes back as -1, which is opaque white.
            return LocalThemeResources.getColor(buildTextColorName());
        }
        return ThemeResources.getInstance().getColor(buildTextColorName());
    }

    public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            return new Theme(source);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };

    protected Theme(Parcel in) {
        id = in.readInt();
        name = in.readString();
        packageName = in.readString();
        themeType = in.readInt();
        resType = in.readInt();
        // Any non-zero byte reads as true; writeToParcel writes only 0 or 1.
        isNew = in.readByte() != 0;
        previewUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them, with isNew as
        // one byte. Changing one side without the other shifts every later field.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.packageName);
        dest.writeInt(this.themeType);
        dest.writeInt(this.resType);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeString(this.previewUrl);
    }
}
