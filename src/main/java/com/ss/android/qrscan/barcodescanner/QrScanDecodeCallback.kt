/*
 * Hands a decoded scan to QrScanView's result callback on the main thread, reports it through
 * QrcodeManager and then finishes the hosting activity.
 */
package com.ss.android.qrscan.barcodescanner

import android.os.Handler
import android.os.Looper
import com.android.bytedance.qrscan.barcodescanner.DecodeListener
import com.android.bytedance.qrscan.barcodescanner.DecodeResult

class QrScanDecodeCallback(private val scanView: QrScanView) : DecodeListener(false) {
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun onResult(result: DecodeResult?) {
        super.onResult(result)
        // Work is posted to the main looper; if the activity has already been collected, finish is
        // skipped.
        handler.post {
            val scanResult = Result(result)
            if (scanView.resultCallback != null) {
                scanView.resultCallback?.barcodeResult(scanResult)
            }
            QrcodeManager.getInstance().reportScanResultEvent(scanResult)
            QrcodeManager.getInstance().reportSuccessJumpEvent(scanResult)
            QrcodeManager.getInstance().reportQrCodeScan(isImageMode, costTime, scanResult)
            scanView.activity.get()?.finish()
        }
    }

    override fun onError(error: String?, throwable: Throwable?) {
        super.onError(error, throwable)
    }
}
