/*
 * Wraps a single BarcodeView that fills it and forwards every call to that view, so all camera and
 * decoding state lives in the BarcodeView. Several methods are two names for one call:
 * startDecoding is decode, startCamera is resume, and pauseCamera is pause.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.android.bytedance.qrscan.barcodescanner.camera.BrightnessMonitor;

/**
 * The scanner view of both layouts: a BarcodeView with the calls the screens make on it. The
 * volume keys work the torch.
 */
public class DecoratedBarcodeView extends FrameLayout {
    private final BarcodeView barcodeView;

    public DecoratedBarcodeView(Context context) {
        this(context, null);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barcodeView = new BarcodeView(context);
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BarcodeView getBarcodeView() {
        return barcodeView;
    }

    public void decode(DecodeListener listener) {
        barcodeView.decode(listener);
    }

    public void startDecoding(DecodeListener listener) {
        decode(listener);
    }

    public void stopDecoding() {
        barcodeView.stopDecoding();
    }

    public void resume() {
        barcodeView.resume();
    }

    public void startCamera() {
        resume();
    }

    public void pause() {
        barcodeView.pause();
    }

    public void pauseCamera() {
        pause();
    }

    /**
     * Takes BarcodeView's zoom codes: 1 in, 2 out, 3 double tap.
     */
    public void setZoom(int zoomType) {
        barcodeView.changeZoom(zoomType);
    }

    public void restartFocus() {
        barcodeView.restartFocus();
    }

    /**
     * Torch calls do nothing while no camera session is open, and a camera that lacks the flash
     * mode keeps its setting.
     */
    public void setTorchOn() {
        barcodeView.setTorch(true);
    }

    public void setTorchOff() {
        barcodeView.setTorch(false);
    }

    /**
     * BarcodeView keeps this same object, so a later scale of it changes the region it holds.
     */
    public void setDecodeArea(ScanRegion region) {
        barcodeView.setDecodeRegion(region);
    }

    public void setLightListener(BrightnessMonitor.BrightnessListener listener) {
        barcodeView.setBrightnessListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed by returning true, so they switch the torch rather than
        // reaching the default handling; other keys go to FrameLayout.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            setTorchOn();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            setTorchOff();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
