/*
 * Builds the QR scanning screen as a RelativeLayout: it inflates the layout, adds a centered 272dp
 * scan frame, and wires the scanner view, a sensor controller, touch gestures and network status
 * together. Decoding runs only while the network is up; going offline stops it, shows the mask and
 * a hint, and pauses the sweeping animation. The decode area is worked out once from the frame's
 * first layout. Lifecycle events, from a LifecycleOwner or from direct calls, resume and pause the
 * scanner and sensor and unregister from the network monitor.
 */
package com.ss.android.qrscan.barcodescanner

import android.app.Activity
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView
import com.android.bytedance.qrscan.barcodescanner.ScanRegion
import com.android.bytedance.qrscan.barcodescanner.SensorController
import com.bytedance.android.gaia.util.PadActionHelper
import com.bytedance.common.utility.NetworkUtils
import com.bytedance.common.utility.UIUtils
import com.ss.android.qrscan.R
import com.ss.android.qrscan.api.IBarcodeCallback
import java.lang.ref.WeakReference

class QrScanView(
    context: Activity,
    callback: IBarcodeCallback,
    attrs: AttributeSet?,
    defStyleAttr: Int,
) : RelativeLayout(context, attrs, defStyleAttr), LifecycleEventObserver,
    NetworkStatusSingletonMonitor.NetworkStatusClient {
    private lateinit var scanAreaScaleAnimatorView: ScanAreaScaleAnimatorView
    private lateinit var maskView: View
    private lateinit var tvRemindNetwork: TextView
    private lateinit var scanTranslationAnimatorView: ScanTranslationAnimatorView
    lateinit var barcodeScannerView: DecoratedBarcodeView
    private lateinit var sensorController: SensorController
    /**
     * Kept in a field so the listener can remove itself after its first run.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    @JvmField
    var resultCallback: IBarcodeCallback? = null
    private val rootView: ViewGroup
    /**
     * Held weakly so the view does not keep the activity reachable; decode results finish the
     * activity through this reference.
     */
    lateinit var activity: WeakReference<Activity>

    private val gestureListenerDepend = QrScanGestureDepend(this)

    private val decodeCallback = QrScanDecodeCallback(this)

    constructor(context: Activity, callback: IBarcodeCallback) : this(context, callback, null)

    constructor(context: Activity, callback: IBarcodeCallback, attrs: AttributeSet?) : this(context, callback, attrs, 0)

    /**
     * Order matters: bindView fills the lateinit views that initActions uses, so it must run
     * first.
     */
    init {
        activity = WeakReference(context)
        resultCallback = callback
        rootView = LayoutInflater.from(context)
            .inflate(R.layout.qr_capture_fragment_layout, this) as ViewGroup
        onCreateExtender()
        bindView()
        initActions()
    }

    private fun onCreateExtender() {
        sensorController = SensorController(context)
        // The callback reads barcodeScannerView only when it fires, so registering it before
        // bindView assigns the view works.
        sensorController.setAutoFocusCallback {
            barcodeScannerView.restartFocus()
        }
        // Registered here and unregistered in onDestroy or on ON_DESTROY.
        NetworkStatusSingletonMonitor.getInstance(context).registerClient(this)
    }

    private fun initGestureListener(view: View?) {
        view?.setOnTouchListener(GestureListener(gestureListenerDepend))
    }


    private fun bindView() {
        barcodeScannerView =
            rootView.findViewById(R.id.zxing_barcode_scanner)
        scanTranslationAnimatorView =
            rootView.findViewById(R.id.scan_animate_view)
        tvRemindNetwork = rootView.findViewById(R.id.tv_remind_network)
        maskView = rootView.findViewById(R.id.mask)
        scanAreaScaleAnimatorView = ScanAreaScaleAnimatorView(context)
        scanAreaScaleAnimatorView.setBackgroundResource(R.drawable.qr_scan_corner)
        scanAreaScaleAnimatorView.id = R.id.iv_scan_area
        // 272dp converted to pixels for both sides, so the frame is square, e.g. 544 px at a
        // density of 2.
        val length =
            UIUtils.dip2Px(scanAreaScaleAnimatorView.context, 272f).toInt()
        val lp = LayoutParams(
            length,
            length
        )
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        scanAreaScaleAnimatorView.layoutParams = lp
        rootView.addView(scanAreaScaleAnimatorView)
    }

    private fun initActions() {
        initDecodeAreaListener(scanAreaScaleAnimatorView)
        initGestureListener(barcodeScannerView)
        remindNetwork(NetworkUtils.isNetworkAvailable(context))
        // Gaining focus resumes the frame animation and the sweep (network permitting); losing
        // focus pauses only the sweep.
        rootView.viewTreeObserver.addOnWindowFocusChangeListener {
            if (it) {
                scanAreaScaleAnimatorView.onResume()
            }
            scanTranslationAnimation(it)
        }
        // Starts the sweep right away rather than waiting for the first focus change.
        scanTranslationAnimation(true)
    }

    private fun initDecodeAreaListener(view: View?) {
        if (view == null) {
            return
        }
        val context = view.context
        // On pads no decode area is set here.
        if (PadActionHelper.isPad(context)) {
            return
        }
        // Runs on the frame's first layout, when its position and size are known, then removes
        // itself so the area is set once.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val decodeArea: ScanRegion? =
                getDecodeArea(
                    view
                )
            decodeArea?.scale(1.2f)
            setDecodeArea(decodeArea)
            // Below API 16 the older removal method is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            } else {
                view.viewTreeObserver.removeGlobalOnLayoutListener(layoutListener)
            }
            layoutListener = null
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Describes the view as fractions of the screen's pixel size. E.g. on a 1080x2340 screen, a
     * 544 px frame at left 268 and top 898 gives about 0.248, 0.384, 0.504 and 0.232.
     */
    private fun getDecodeArea(view: View?): ScanRegion? {
        if (view == null) {
            return null
        }
        val metrics = resources.displayMetrics ?: return null
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val left = view.left.toFloat()
        val horizontal = width.toFloat()
        val top = view.top.toFloat()
        val vertical = height.toFloat()
        val horizontalScale = view.width / horizontal
        val verticalScale = view.height / vertical
        return ScanRegion(
            left / horizontal,
            top / vertical,
            horizontalScale,
            verticalScale
        )
    }

    private fun setDecodeArea(scanRegion: ScanRegion?) {
        barcodeScannerView.setDecodeArea(scanRegion)
    }

    private fun scanTranslationAnimation(isStart: Boolean) {
        if (isStart) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                scanTranslationAnimatorView.onResume()
            }
        } else {
            scanTranslationAnimatorView.onPause()
        }
    }

    private fun tryChangeMask(visible: Int) {
        // Acts only on a real change; a visible mask pauses the sweep and a hidden one resumes it.
        if (maskView.visibility != visible) {
            maskView.visibility = visible
            scanTranslationAnimation(visible != View.VISIBLE)
        }
    }


    private fun remindNetwork(hasNetWork: Boolean) {
        // When QrcodeManager reports disabled, decoding, mask and hint are all left as they are.
        if (QrcodeManager.getInstance().disable()) {
            return
        }
        if (hasNetWork) {
            startDecode()
            tryChangeMask(View.INVISIBLE)
            tvRemindNetwork.visibility = View.GONE
        } else {
            stopDecoding()
            tryChangeMask(View.VISIBLE)
            tvRemindNetwork.visibility = View.VISIBLE
        }
    }

    private fun startDecode() {
        barcodeScannerView.startDecoding(decodeCallback)
    }

    private fun stopDecoding() {
        barcodeScannerView.stopDecoding()
    }

    override fun onNetworkStatusChanged(type: NetworkUtils.NetworkType?) {
        // A null type counts as available.
        remindNetwork(type?.isAvailable ?: true)
    }

    fun onResume() {
        barcodeScannerView.resume()
        sensorController.start()
    }

    fun onPause() {
        barcodeScannerView.pause()
        sensorController.stop()
    }


    /**
     * Unregisters from the network monitor, as the ON_DESTROY branch of onStateChanged does.
     */
    fun onDestroy() {
        NetworkStatusSingletonMonitor.getInstance(context).unregisterClient(this)
    }

    fun onChangeTorch(enabled: Boolean) {
        // Any exception from the camera is swallowed, and a null barcodeView or camera instance
        // skips the call.
        try {
            barcodeScannerView.barcodeView?.cameraInstance?.setTorch(enabled)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Lets the view follow a LifecycleOwner; other events are ignored.
     */
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_PAUSE -> onPause()
            Lifecycle.Event.ON_DESTROY -> NetworkStatusSingletonMonitor.getInstance(context)
                .unregisterClient(this)
            else -> {}
        }
    }

}
