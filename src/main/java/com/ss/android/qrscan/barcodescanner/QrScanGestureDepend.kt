/*
 * Connects GestureListener to QrScanView's scanner; because isActive is always true and hasMask
 * always false, the mask check in onTouch never lets touches through.
 */
package com.ss.android.qrscan.barcodescanner

class QrScanGestureDepend(private val scanView: QrScanView) : GestureListener.GestureListenerDepend {
    override val isActive: Boolean
        get() = true

    override fun restartFocus() {
        scanView.barcodeScannerView.restartFocus()
    }

    override fun hasMask(): Boolean {
        return false
    }

    override fun changeZoomByGesture(zoomType: Int) {
        scanView.barcodeScannerView.barcodeView.changeZoom(zoomType)
    }
}
