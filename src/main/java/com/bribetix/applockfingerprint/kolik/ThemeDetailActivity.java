/*
 * Shows a large preview of the one theme passed as the parcelable extra "Theme", and lets the user
 * apply it or open its store page when its package is missing. onResume sets the button label each
 * time and recomputes needsDownload, which onClick reads. Applying makes the theme current. If no
 * password exists yet for the theme's lock kind, ChangePasswordActivity starts with the previous
 * theme id and a restore flag, and a successful result closes this screen with a toast. Otherwise
 * the switch is logged and RESULT_OK goes back to the caller.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bribetix.applockfingerprint.kolik.ad.view.NativeBannerView;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;
import com.bribetix.applockfingerprint.kolik.util.PackageUtils;
import com.bribetix.applockfingerprint.kolik.util.ToastUtils;
import com.tracking.analytics.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 主题详情
 */

public class ThemeDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageView previewImage;
    private Button applyButton;
    private ImageView closeButton;
    private Theme theme;
    /**
     * Updated only in onResume; when the theme is already current it keeps its earlier value,
     * false on first show.
     */
    private boolean needsDownload;
    private NativeBannerView bannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_theme_detail);
        // Used without null checks in initViews and onResume, so callers must supply this extra.
        theme = getIntent().getParcelableExtra("Theme");
        initViews();

       EventLogger.logEvent("ThemeDetailActivity");
    }

    @Override
    protected void initViews() {
        super.initViews();
        applyButton = (Button) findViewById(R.id.tv_apply);
        applyButton.setOnClickListener(this);

        previewImage = (ImageView) findViewById(R.id.iv_preview);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        // Reuses the layout's params when present, otherwise creates wrap-content params to
        // resize.
        if (params == null) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int screenWidth = DensityUtil.getScreenWidth(this);
        // Sizes scale from a 693 x 1232 preview on a 1080-wide screen; e.g. a 720 px screen gives
        // 462 x 821.
        params.width = (int) (693.0F * screenWidth / 1080.0F);
        params.height = (int) (1232.0F * screenWidth / 1080.0F);
        previewImage.setLayoutParams(params);

        // Decoded as a full-colour bitmap and centre-cropped into the sized view, with the bundled
        // preview shown until the download arrives.
        Glide
                .with(this)
                .load(theme.getPreviewUrl())
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888).centerCrop()
                .placeholder(R.drawable.theme_preview)
                .into(previewImage);
        // The listener stays registered, so the close button is placed again after every layout
        // pass; e.g. a preview left of 100 and a button 48 wide give left 76.
        previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // center the close button on the preview's top-left corner
                int left = previewImage.getLeft() - closeButton.getWidth() / 2;
                int top = previewImage.getTop() - closeButton.getHeight() / 2;
                Log.i("onGlobalLayout", "left:" + left);
                Log.i("onGlobalLayout", "top:" + top);
                closeButton.layout(left, top, left + closeButton.getWidth(), top + closeButton.getHeight());
            }
        });
        bannerView = (NativeBannerView) findViewById(R.id.bannerView);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Compares ids only, so a theme equal to the current one shows "applied" and skips the
        // install check.
        if (ThemeManager.getInstance().getCurrentTheme().getId() == theme.getId()) {
            //当前主题
            applyButton.setText(R.string.applied);
        } else {
            needsDownload = isNotInstalled();
            applyButton.setText(needsDownload ? R.string.download : R.string.apply);
        }
    }

    /**
     * True only for a theme of resource type 2000 whose package is not installed; a null theme or
     * any other type counts as available.
     */
    private boolean isNotInstalled() {
        return this.theme != null && this.theme.getResType() == 2000 && !PackageUtils.isInstalled(this.getApplicationContext(), this.theme.getPackageName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply:
                if (needsDownload) {
                    PackageUtils.openStore(this, theme.getPackageName());
                } else {
                    applyTheme();
                }
                break;
            case R.id.iv_close:
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    /**
     * preThemeId is read before the switch, so it names the theme that was in use. The switch
     * happens before the password check, making the theme current while ChangePasswordActivity
     * runs. Type 100 checks the PIN and maps to mode 0; every other type checks the pattern and
     * maps to mode 1.
     */
    private void applyTheme() {
        int preThemeId = ThemeManager.getInstance().getCurrentTheme().getId();
        ThemeManager.getInstance().switchTheme(theme.getId());
        if (theme.getThemeType() == 100) {
            String password = AppPreferences.getLockPinPassword(getApplicationContext());
            boolean setUp = TextUtils.isEmpty(password);
            if (setUp) {
                ThemeManager.getInstance().switchTheme(theme.getId());
                openChangePassword(0, setUp, preThemeId);
                return;
            }
        } else {
            String password = AppPreferences.getLockPatternPassword(getApplicationContext());
            boolean setUp = TextUtils.isEmpty(password);
            if (setUp) {
                ThemeManager.getInstance().switchTheme(theme.getId());
                openChangePassword(1, setUp, preThemeId);
                return;
            }
        }

        Map<String, String> param = new HashMap<>();
        param.put("ThemeId", "" + theme.getId());
        param.put("ThemeName", theme.getName());
        EventLogger.logEvent("Theme switch", param);
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Request code 300 is the one onActivityResult waits for.
     */
    private void openChangePassword(int mode, boolean setUp, int preThemeId) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        intent.putExtra("intent_mode", mode);
        intent.putExtra("intent_setUp", setUp);
        intent.putExtra("intent_pre_theme_id", preThemeId);
        intent.putExtra("intent_restore_theme", true);
        startActivityForResult(intent, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with setUpSuccessfull true closes this screen; a cancelled set-up leaves
        // it open with the theme already switched.
        if (resultCode == RESULT_OK && requestCode == 300 && data != null) {
            boolean setUpSuccessfull = data.getBooleanExtra("setUpSuccessfull", false);
            if (setUpSuccessfull) {
                ToastUtils.show(this.getApplicationContext(), R.string.apply_theme);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
