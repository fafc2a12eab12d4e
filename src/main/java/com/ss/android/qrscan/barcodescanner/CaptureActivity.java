/*
 * Hosts a camera barcode scanner and drives the on-screen overlays around it. onCreate sets up the
 * views, builds a CaptureManager from the intent, and then calls remindNetwork. With a connection
 * that call starts decoding; without one it stops decoding and shows a network notice under a
 * mask. A decoded result comes back through mCallback on the UI thread. There it marks a delayed
 * finish, shows the jump prompt, hands a Result to mScanScenes and reports events. The prompts for
 * picture problems, jumps, permissions and the light switch are inflated lazily from ViewStubs,
 * and their visibility, together with the mask's, decides whether decoding and the scan-line
 * animation run.
 */
package com.ss.android.qrscan.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.bytedance.qrscan.barcodescanner.DecodeListener;
import com.android.bytedance.qrscan.barcodescanner.DecodeResult;
import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView;
import com.android.bytedance.qrscan.barcodescanner.ScanRegion;
import com.bytedance.android.gaia.activity.BaseActivity;
import com.bytedance.android.gaia.immersed.ImmersedStatusBarHelper;
import com.bytedance.android.gaia.util.ConcaveScreenUtils;
import com.bytedance.apm.agent.v2.instrumentation.ActivityAgent;
import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.ICustomToast;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.router.annotation.RouteUri;
import com.bytedance.services.apm.api.EnsureManager;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.qrscan.R;

@RouteUri("//scan_code")
public class CaptureActivity extends BaseActivity implements View.OnClickListener, ICustomToast {

    /**
     * Read from the "cameraOnly" extra in initParams and false when there are no extras; when
     * true, the title's more button, which opens the album, is hidden.
     */
    private boolean isCameraOnly;

    private DecoratedBarcodeView mBarcodeScannerView;

    private LinearLayout mLlRemindPictureProblem;
    private LinearLayout mLlRemindJump;
    /**
     * Set once a result arrives and never cleared. After that startDecode does nothing and finish
     * delays the real finish by 200 ms.
     */
    private boolean mNeedDelayFinish;
    private ScanAreaScaleAnimatorView mScanAreaScaleAnimatorView;
    private ScanTranslationAnimatorView mScanTranslationAnimatorView;
    private TextView mTvRemindNetwork;

    public TitleView mTitleView;

    private CaptureExtender mExtender;

    public CaptureManager mCapture;

    /**
     * Captured once in onCreate; when true, onResume, onPause and focus changes skip all camera
     * and animation work.
     */
    private boolean mDisable;
    private View mMask;
    private LinearLayout mLlScanLightSwitch;
    private View mBtnGoSetting;
    private TextView mTvLight;
    private View mLightIcon;
    /**
     * On Meizu devices the camera is resumed from onWindowFocusChanged rather than from onResume.
     */
    private boolean mIsFlyme;
    /**
     * Set when the album returns RESULT_OK for request code 1, so that onResume stops live
     * decoding. It is cleared by startDecode or by any other album result.
     */
    private boolean mOpenAlbumAndDecode;
    private View mRemindPermissionLayout;

    private RelativeLayout mRootView;
    /**
     * Built during field initialization, before onCreate runs. It receives every decoded result,
     * an empty Result when the user finishes without one, and onClose in onDestroy.
     */
    public final IScanScenes mScanScenes = QrcodeManager.getInstance().createScanScenes(this);

    private DecodeListener mCallback = new DecodeListener(false) {
        @Override
        public void onResult(final DecodeResult result) {
            // View work is posted with runOnUiThread. If the callback arrives on a background
            // thread, the super.onResult call below runs before the posted block.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sets the delayed-finish flag first, so finish only schedules superFinish 200
                    // ms later and the jump prompt and reporting still run on a live activity.
                    willFinishWhenJump();
                    remindJump();

                    Result r = new Result(result);
                    mScanScenes.onResult(r, true);

                    QrcodeManager.getInstance().reportScanResultEvent(r);
                    QrcodeManager.getInstance().reportSuccessJumpEvent(r);

                    QrcodeManager.getInstance().reportQrCodeScan(isImageMode, costTime, r);
                }
            });
            super.onResult(result);
        }

        @Override
        public void onError(final String message, @Nullable final Throwable throwable) {
            // Decode errors go to the ensure monitoring hook only; nothing is shown to the user.
            EnsureManager.ensureNotReachHere(throwable, message);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onCreate", true);
        mExtender = new CaptureExtender(this);
        super.onCreate(bundle);
        mExtender.onCreate();

        // When disabled, a dialog is shown but the views are still built; the lifecycle callbacks
        // later skip camera work.
        mDisable = QrcodeManager.getInstance().disable();
        if (mDisable) {
            mExtender.showAttentionDialog(R.string.scan_disable_hint_message, R.string.scan_disable_hint_sure);
        }
        initParams();
        initView();
        initListener();
        setSlideable(false);

        // Needs mBarcodeScannerView, so it must come after initView. remindNetwork below in turn
        // needs mCapture, because it may start or stop decoding.
        mCapture = new CaptureManager(this, mBarcodeScannerView);
        mCapture.initializeFromIntent(getIntent(), bundle);
        remindNetwork(NetworkUtils.isNetworkAvailable(this));
        mIsFlyme = Build.BRAND.equalsIgnoreCase("Meizu");
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onCreate", false);
    }

    public void restartFocus() {
        TLog.i("CaptureActivity", "[restartFocus]");
        mCapture.restartFocus();
    }

    private void startDecode() {
        TLog.i("CaptureActivity", "[startDecode]");
        // A disabled scanner, or one already finishing after a result, never starts decoding
        // again.
        if (!mDisable && !mNeedDelayFinish) {
            mOpenAlbumAndDecode = false;
            TLog.i("CaptureActivity", "startDecode");
            mCapture.decode(mCallback);
        }
    }

    public void willFinishWhenJump() {
        mNeedDelayFinish = true;
        finish();
    }

    public void superFinish() {
        super.finish();
    }

    @Override
    public void finish() {
        // After a result, finishing waits 200 ms through mRootView.postDelayed. Otherwise the
        // scenes get a Result wrapping null with false, which marks a close without success, and
        // the activity finishes at once.
        if (mNeedDelayFinish) {
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    superFinish();
                }
            }, 200);
        } else {
            Result r = new Result(null);
            mScanScenes.onResult(r, false);
            superFinish();
        }
    }

    private void stopDecoding() {
        TLog.i("CaptureActivity", "[stopDecoding]");
        mCapture.stopDecode();
    }

    private void initParams() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            isCameraOnly = intent.getExtras().getBoolean("cameraOnly");
        }
    }

    private void initView() {
        mRootView = findViewById(R.id.root);
        mTitleView = findViewById(R.id.title_view);
        initScanAreaScaleAnimatorView();
        mMask = findViewById(R.id.mask);
        mBarcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        mTvRemindNetwork = findViewById(R.id.tv_remind_network);
        mScanTranslationAnimatorView = findViewById(R.id.scan_animate_view);
        mTitleView.setShadowLayer(2, 0.0f, 1.0f, R.color.qr_text_shadow_color);
        mTitleView.setMoreEnabled(NetworkUtils.isNetworkAvailable(this));
        if (isCameraOnly) {
            mTitleView.showMoreBtn(false);
        }
        setImmerseStatusBarTheme();
    }

    /**
     * Places a 272 dp square scan frame, centered horizontally, at a top margin chosen by screen
     * shape. Notched devices always get 220 dp. Other devices compare the status bar plus display
     * height against the display width. For example, 1080x2160 with a 72 px status bar gives
     * 2232/1080 = 2.07, which picks 220 dp. For 1080x1920, 1992/1080 = 1.84, which is under 1.95
     * and picks 160 dp.
     */
    private void initScanAreaScaleAnimatorView() {
        int padding;
        if (ConcaveScreenUtils.isConcaveDevice(this) == 1) {
            padding = (int) UIUtils.dip2Px(this, 220);
        } else {
            int statusBarHeight = getImmersedStatusBarHelper().getStatusBarHeight();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            float denominator = windowManager.getDefaultDisplay().getWidth();
            float numerator = statusBarHeight + windowManager.getDefaultDisplay().getHeight();
            if (numerator / denominator < 1.95f) {
                padding = (int) UIUtils.dip2Px(this, 160);
            } else {
                padding = (int) UIUtils.dip2Px(this, 220);
            }
        }
        int len = (int) UIUtils.dip2Px(this, 272);
        RelativeLayout.LayoutParams layoutParamsArea = new RelativeLayout.LayoutParams(len, len);
        layoutParamsArea.topMargin = padding;
        layoutParamsArea.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mScanAreaScaleAnimatorView = new ScanAreaScaleAnimatorView(this);
        mScanAreaScaleAnimatorView.setBackgroundResource(R.drawable.qr_scan_corner);
        mScanAreaScaleAnimatorView.setId(R.id.iv_scan_area);
        mScanAreaScaleAnimatorView.setLayoutParams(layoutParamsArea);
        // Inserted at child index 1, so it draws above the first child and below the later ones.
        mRootView.addView(mScanAreaScaleAnimatorView, 1);
    }

    private void setImmerseStatusBarTheme() {
        ImmersedStatusBarHelper mImmersedStatusBarHelper = getImmersedStatusBarHelper();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleView.getLayoutParams();
        // Pushes the title below the status bar, because the layout draws under it. Notched
        // devices drop fitsSystemWindows, and the others go fullscreen.
        params.topMargin = mImmersedStatusBarHelper.getStatusBarHeight();
        mTitleView.setLayoutParams(params);
        mImmersedStatusBarHelper.setUseLightStatusBarInternal(false);

        int hasConcaveScreen = ConcaveScreenUtils.isConcaveDevice(this);
        if (hasConcaveScreen == 1) {
            mImmersedStatusBarHelper.setFitsSystemWindows(false);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void initListener() {
        mTitleView.setMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button stays disabled until onActivityResult re-enables it, whatever
                // the album returns.
                mTitleView.setMoreEnabled(false);
                QrcodeManager.getInstance().openAlbum(CaptureActivity.this);
            }
        });
        mExtender.initDecodeAreaListener(mScanAreaScaleAnimatorView);
        mExtender.initLightListener(mBarcodeScannerView);
        mExtender.initGestureListener(mBarcodeScannerView);
        mRootView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onResume", true);
        super.onResume();
        if (mDisable) {
            ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onResume", false);
            return;
        }
        if (!mIsFlyme) {
            mCapture.onResume();
            mExtender.onResume();
            // Live decoding is stopped again right after resuming when the picture-problem prompt
            // is up or an album image is being decoded, so the camera preview runs without
            // scanning.
            if (isRemindPictureProblem() || mOpenAlbumAndDecode) {
                stopDecoding();
            }
        }
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onResume", false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onWindowFocusChanged", true);
        super.onWindowFocusChanged(hasFocus);
        if (mDisable) {
            return;
        }
        // Focus gain resumes the scan frame and, subject to the checks in
        // scanTranslationAnimation, the scan line. Focus loss pauses the scan line.
        if (hasFocus) {
            // On Flyme the camera is resumed once the window has focus instead of in onResume
            if (mIsFlyme) {
                mCapture.onResume();
                mExtender.onResume();
                if (isRemindPictureProblem() || mOpenAlbumAndDecode) {
                    stopDecoding();
                }
            }
            mScanAreaScaleAnimatorView.onResume();
            scanTranslationAnimation(true);
        } else {
            scanTranslationAnimation(false);
        }
    }

    private void scanTranslationAnimation(boolean isHasFocus) {
        // The scan line resumes only when no picture-problem prompt or permission prompt is
        // visible and the network is available.
        if (isHasFocus) {
            // ScanTranslate would start rendering when the page get the focus,
            // if the page don't have the focus, ScanTranslate wouldn't start rendering
            // 当进入页面时，扫码线会开始渲染，但是页面没有获取焦点时，不会立即渲染，直到页面获取焦点且网络已经连接
            if (!isRemindPictureProblem() && NetworkUtils.isNetworkAvailable(CaptureActivity.this)
                    && !isRemindPermission()) {
                mScanTranslationAnimatorView.onResume();
            }
        } else {
            mScanTranslationAnimatorView.onPause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDisable) {
            return;
        }
        // Pause is skipped when disabled, mirroring onResume; destroy and save-state still reach
        // mCapture unconditionally.
        mCapture.onPause();
        mExtender.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCapture.onDestroy();
        mExtender.onDestroy();
        mScanScenes.onClose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCapture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets first refusal on key events; the activity's own handling runs only
        // when it returns false.
        return mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with RESULT_OK is treated as a picked photo and handed to the extender
        // for decoding against the same scenes object.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            mOpenAlbumAndDecode = true;
            mExtender.handleSelectPhoto(data, mScanScenes);
        } else {
            mOpenAlbumAndDecode = false;
        }
        mTitleView.setMoreEnabled(true);
    }

    private void tryChangeMask(int visibility) {
        // Acts only on a real change. Showing the mask pauses the scan line, and hiding it asks
        // scanTranslationAnimation to resume it.
        if (mMask.getVisibility() != visibility) {
            mMask.setVisibility(visibility);
            scanTranslationAnimation(visibility != View.VISIBLE);
        }
    }

    private void inflateRemindPermission() {
        // Inflates the permission prompt once and wires its button to open the app settings
        // through mCapture.
        if (mRemindPermissionLayout == null) {
            ViewStub viewStub = findViewById(R.id.scan_remind_permission_stub);
            if (viewStub != null) {
                mRemindPermissionLayout = viewStub.inflate();
            }

            mBtnGoSetting = mRemindPermissionLayout.findViewById(R.id.btn_qr_go_setting);
            mBtnGoSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCapture.goSetting();
                }
            });
        }
    }

    public void showRemindPermission() {
        // Inflates on first use and then shows the prompt; while it is visible,
        // scanTranslationAnimation will not restart the scan line.
        if (mRemindPermissionLayout == null) {
            inflateRemindPermission();
        }

        if (mRemindPermissionLayout != null) {
            mRemindPermissionLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideRemindPermission() {
        if (mRemindPermissionLayout != null) {
            mRemindPermissionLayout.setVisibility(View.GONE);
        }
    }

    public void remindNetwork(boolean show) {
        // Reads the disabled flag afresh rather than using mDisable.
        if (QrcodeManager.getInstance().disable()) {
            return;
        }
        mTitleView.setMoreEnabled(show);
        // When connected, decoding restarts and the mask and notice are hidden. When offline, the
        // prompts are hidden, a lit torch is switched off, the light switch is hidden, decoding
        // stops, and the notice and mask are shown last. That order matters, because
        // hidePictureProblem also hides the mask.
        if (show) {
            startDecode();
            tryChangeMask(View.INVISIBLE);
            mTvRemindNetwork.setVisibility(View.GONE);
        } else {
            hideJump();
            hidePictureProblem(false);
            if (isLightOn()) {
                changeLightSwitchByStatus();
            }
            hideLight();
            stopDecoding();
            mTvRemindNetwork.setVisibility(View.VISIBLE);
            tryChangeMask(View.VISIBLE);
        }
    }

    private boolean isLightOn() {
        // True only when the switch has been inflated, is visible and is selected, which is the
        // torch-on state.
        return mLlScanLightSwitch != null && mLlScanLightSwitch.getVisibility() == View.VISIBLE
                && mLlScanLightSwitch.isSelected();
    }

    private void changeLightSwitchByStatus() {
        // Nothing to toggle until remindLight has inflated the switch.
        if (null == mLightIcon) {
            return;
        }
        // The previous selection drives the torch, icon and label. For example, selected true
        // becomes unselected, turns the torch off, shows the off icon and sets the label to the
        // light_on string offering to turn it on again.
        boolean selected = mLlScanLightSwitch.isSelected();
        mLlScanLightSwitch.setSelected(!selected);
        if (selected) {
            mBarcodeScannerView.setTorchOff();
        } else {
            mBarcodeScannerView.setTorchOn();
        }
        int btnBgResId = selected ? R.drawable.qr_scan_light_off : R.drawable.qr_scan_light_on;
        mLightIcon.setBackgroundResource(btnBgResId);
        int txtResId = selected ? R.string.light_on : R.string.light_off;
        mTvLight.setText(txtResId);
    }

    public void remindLight() {
        // Inflates the light switch stub once; findViewById yields null when the stub has already
        // been replaced, and then the method only logs and returns.
        if (null == mLlScanLightSwitch) {
            ViewStub viewStub = findViewById(R.id.ll_scan_light_switch);
            if (viewStub == null) {
                TLog.e("CaptureActivity", "remindLight: Non-MainThread!");
                return;
            }
            mLlScanLightSwitch = (LinearLayout) viewStub.inflate();
            mTvLight = findViewById(R.id.tv_scan_light_switch);
            mLightIcon = findViewById(R.id.light_icon);
            mLlScanLightSwitch.setOnClickListener(this);
        }
        if (mLlScanLightSwitch.getVisibility() != View.VISIBLE) {
            mLlScanLightSwitch.setVisibility(View.VISIBLE);
        }
    }

    public void hideLight() {
        if (mLlScanLightSwitch != null) {
            // A switch that is on stays visible so the user can still turn the torch off.
            // INVISIBLE keeps its layout space.
            if (mLlScanLightSwitch.getVisibility() == View.VISIBLE && !mLlScanLightSwitch.isSelected()) {
                mLlScanLightSwitch.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void remindJump() {
        if (mLlRemindJump == null) {
            ViewStub viewStub = findViewById(R.id.scan_remind_jump);
            if (viewStub == null) {
                TLog.e("CaptureActivity", "remindJump: Non-MainThread!");
                return;
            }
            // Inflated once; later calls only hide the picture-problem prompt, which also hides
            // the mask, and show the jump prompt.
            mLlRemindJump = (LinearLayout) viewStub.inflate();
        }
        hidePictureProblem(false);
        mLlRemindJump.setVisibility(View.VISIBLE);
    }

    public void hideJump() {
        if (mLlRemindJump != null) {
            mLlRemindJump.setVisibility(View.INVISIBLE);
        }
    }

    public void remindPictureProblem() {
        if (mLlRemindPictureProblem == null) {
            ViewStub viewStub = findViewById(R.id.scan_remind_picture_problem);
            if (viewStub == null) {
                TLog.e("CaptureActivity", "remindJump: Non-MainThread!");
                return;
            }
            mLlRemindPictureProblem = (LinearLayout) viewStub.inflate();
        }
        // Shows the prompt, turns a lit torch off, hides the switch and raises the mask, which
        // pauses the scan line. Decoding resumes only when the user taps and onClick calls
        // hidePictureProblem(true).
        mLlRemindPictureProblem.setVisibility(View.VISIBLE);

        if (isLightOn()) {
            changeLightSwitchByStatus();
        }
        hideLight();

        tryChangeMask(View.VISIBLE);
    }

    /**
     * When decode is true, decoding restarts before the mask is hidden. When false, only the
     * prompt and mask are hidden.
     */
    private void hidePictureProblem(boolean decode) {
        if (mLlRemindPictureProblem != null) {
            mLlRemindPictureProblem.setVisibility(View.INVISIBLE);
        }
        if (decode) {
            startDecode();
        }
        tryChangeMask(View.INVISIBLE);
    }

    private boolean isRemindPictureProblem() {
        // Used to gate the scan line, the resume-time decoding stop and the tap handling in
        // onClick.
        return mLlRemindPictureProblem != null && mLlRemindPictureProblem.getVisibility() == View.VISIBLE;
    }

    private boolean isRemindPermission() {
        return mRemindPermissionLayout != null && mRemindPermissionLayout.getVisibility() == View.VISIBLE;
    }

    public void setDecodeArea(ScanRegion scanRegion) {
        mBarcodeScannerView.setDecodeArea(scanRegion);
    }

    public boolean hasMask() {
        // True only once the mask view exists and is visible.
        return mMask != null && mMask.getVisibility() == View.VISIBLE;
    }

    protected int getLayout() {
        return R.layout.qr_smash_capture;
    }

    public void changeZoomByGesture(int delta) {
        mCapture.changeZoomByGesture(delta);
    }

    @Override
    public void onClick(View v) {
        // Any tap while the picture-problem prompt is showing dismisses it and restarts decoding.
        // Otherwise only a view with the id ll_remind_light toggles the torch.
        if (isRemindPictureProblem()) {
            hidePictureProblem(true);
        } else {
            if (v.getId() == R.id.ll_remind_light) {
                changeLightSwitchByStatus();
            }
        }
    }

    @Override
    public void onStart() {
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onStart", true);
        super.onStart();
        ActivityAgent.onTrace("com.ss.android.qrscan.barcodescanner.CaptureActivity", "onStart", false);
    }

    @Override
    public void showCustomToast(String txt) {
        // Each toast is dropped when isViewValid reports the views as unusable.
        if (!isViewValid()) {
            return;
        }

        ToastUtils.showToast(this, txt);
    }

    @Override
    public void showCustomLongToast(int drawable, String txt) {
        if (!isViewValid()) {
            return;
        }

        ToastUtils.showLongToast(this, txt);
    }

    @Override
    public void showCustomToast(String txt, int durationMillis, int gravity) {
        if (!isViewValid()) {
            return;
        }

        ToastUtils.showToastWithDuration(this, txt, durationMillis);
    }

    @Override
    public void showCustomToast(int drawable, String txt) {
        if (!isViewValid()) {
            return;
        }

        // A positive drawable is treated as a resource id and shown with the text; zero or
        // negative shows the text alone.
        if (drawable > 0) {
            ToastUtils.showToast(this, txt, getResources().getDrawable(
                    drawable));
        } else {
            ToastUtils.showToast(this, txt);
        }
    }

    @Override
    public void showCustomToast(int drawable, String txt, int durationMillis,
                                int gravity) {
        if (!isViewValid()) {
            return;
        }

        // Same drawable rule as above, with the given duration passed through to ToastUtils.
        if (drawable > 0) {
            ToastUtils.showToastWithDuration(this, txt,
                    getResources().getDrawable(drawable), durationMillis);
        } else {
            ToastUtils.showToastWithDuration(this, txt, durationMillis);
        }
    }

    @Override
    public void dismissCustomToast() {
        ToastUtils.cancel();
    }
}
