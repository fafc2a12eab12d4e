/*
 * Shows scanned text in a scrollable TextView and copies it to the clipboard on a long press.
 * Whether the real text appears depends on the enableShowText flag of the scan setting: when it is
 * off, a fixed placeholder message is shown and the two hint views are hidden. An empty text
 * closes the screen. The class also hosts ICustomToast calls, dropping them once the view is no
 * longer valid.
 */
package com.ss.android.qrscan.barcodescanner;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bytedance.android.gaia.activity.BaseActivity;
import com.bytedance.android.gaia.immersed.ImmersedStatusBarHelper;
import com.bytedance.apm.agent.v2.instrumentation.ActivityAgent;
import com.bytedance.article.common.monitor.TLog;
import com.bytedance.bdauditsdkbase.privacy.TTClipboardManager;
import com.bytedance.common.utility.ICustomToast;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.knot.base.Context;
import com.bytedance.news.common.settings.SettingsManager;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.night.NightModeManager;
import com.ss.android.qrscan.R;

public class TextShowActivity extends BaseActivity implements ICustomToast {
    public String mTextShow;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.TextShowActivity", "onCreate", true);
        super.onCreate(savedInstanceState);
        ScanSetting scanSetting = SettingsManager.obtain(ScanSetting.class);
        ScanSettingModel scanSettingModel = scanSetting.getScanSettingModel();
        // The intent extra text_show_key is read only when enableShowText is set; otherwise
        // mTextShow is the non-empty placeholder, so the empty check below can only trip when the
        // flag is on and the extra is missing or empty.
        mTextShow = scanSettingModel.enableShowText ? getIntent().getStringExtra("text_show_key"):"未扫描到该内容";
        if (!scanSettingModel.enableShowText) {
            findViewById(R.id.tv_hint_title).setVisibility(View.GONE);
            findViewById(R.id.tv_hint_content).setVisibility(View.GONE);
        }
        if (StringUtils.isEmpty(mTextShow)) {
            TLog.w("TextShowActivity", "text is empty");
            // finish does not return early; execution still reaches the closing trace call below.
            finish();
        }else {
            TextView textView = findViewById(R.id.tv_text_show);
            textView.setMovementMethod(new ScrollingMovementMethod());
            textView.setText(mTextShow);
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    try {
                        ClipboardManager cm = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            // Reads the field when the long press happens, so the copied text is
                            // whatever mTextShow holds then.
                            String mTextShow = TextShowActivity.this.mTextShow;
                            // Describes this call site by class and method signature and passes it
                            // to setClipboardText, which routes the copy through
                            // TTClipboardManager instead of writing to cm directly.
                            Context context = Context.createInstance(cm, this, "com/ss/android/qrscan/barcodescanner/TextShowActivity$1", "onLongClick(Landroid/view/View;)Z", "", "TextShowActivity$1");
                            setClipboardText(context, mTextShow);
                            ToastUtils.showToast(TextShowActivity.this, "复制成功");
                        }
                    } catch (Throwable e) {
                        TLog.e("TextShowActivity", "copy text error", e);
                    }
                    // Returning false leaves the long press unconsumed, so other long-press
                    // handling on the view still runs.
                    return false;
                }
            });
            setImmerseStatusBarTheme();
        }
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.TextShowActivity", "onCreate", false);
    }

    public static void setClipboardText(com.bytedance.knot.base.Context context , CharSequence sequence) {
        // Copies the fields of the given context into a new instance before handing it and the
        // text to TTClipboardManager.
        Context hookContext = com.bytedance.knot.base.Context.createInstance(context.targetObject, context.thisObject, context.thisClassName, context.thisMethodName, context.annotationDesc);
        TTClipboardManager.getInstance().setText(hookContext, sequence);
    }

    private void setImmerseStatusBarTheme() {
        ImmersedStatusBarHelper statusBarHelper = getImmersedStatusBarHelper();
        statusBarHelper.setStatusBarColor(R.color.qr_ssxinmian4);
        // The light status bar style is turned on in day mode and off in night mode.
        statusBarHelper.setUseLightStatusBarInternal(!NightModeManager.isNightMode());
    }

    @Override
    public void showCustomToast(String msg) {
        // Each toast method returns silently once isViewValid is false, so calls after the screen
        // goes away show nothing; dismissCustomToast has no such check.
        if (!isViewValid()) {
            return;
        }

        ToastUtils.showToast(this, msg);
    }

    @Override
    public void showCustomLongToast(int iconRes, String msg) {
        if (!isViewValid()) {
            return;
        }

        ToastUtils.showLongToast(this, msg);
    }

    @Override
    public void showCustomToast(String msg, int durationInMs, int reserved) {
        if (!isViewValid()) {
            return;
        }

        ToastUtils.showToastWithDuration(this, msg, durationInMs);
    }

    @Override
    public void showCustomToast(int iconRes, String msg) {
        if (!isViewValid()) {
            return;
        }

        // Only a positive resource id selects the icon variant; 0 or a negative id shows the plain
        // toast.
        if (iconRes > 0) {
            ToastUtils.showToast(this, msg, getResources().getDrawable(iconRes));
        } else {
            ToastUtils.showToast(this, msg);
        }
    }

    @Override
    public void showCustomToast(int iconRes, String msg, int durationInMs, int reserved) {
        if (!isViewValid()) {
            return;
        }

        if (iconRes > 0) {
            ToastUtils.showToastWithDuration(this, msg, getResources().getDrawable(iconRes), durationInMs);
        } else {
            ToastUtils.showToastWithDuration(this, msg, durationInMs);
        }
    }

    @Override
    public void dismissCustomToast() {
        ToastUtils.cancel();
    }

    @Override
    protected int getLayout() {
        return R.layout.qr_activity_text_show;
    }

    @Override
    public void onResume() {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.TextShowActivity", "onResume", true);
        super.onResume();
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.TextShowActivity", "onResume", false);
    }

    @Override
    public void onStart() {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.TextShowActivity", "onStart", true);
        super.onStart();
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.TextShowActivity", "onStart", false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.TextShowActivity", "onWindowFocusChanged", true);
        super.onWindowFocusChanged(hasFocus);
    }
}
