/*
 * Turns touches on a view into camera actions through a GestureListenerDepend: a lone tap asks for
 * a refocus, a second tap within 300 ms asks for zoom type 3, and a two-finger spread or pinch
 * asks for zoom type 1 or 2. The refocus is delayed on a main-looper handler so that a second tap
 * can cancel it.
 */
package com.ss.android.qrscan.barcodescanner

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.sqrt

class GestureListener(@JvmField val depend: GestureListenerDepend) : View.OnTouchListener {
    private var oldDistance = 0f
    /**
     * Runs the delayed refocus queued by a first tap; message code 1 is the only one this class
     * sends or removes.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (depend.isActive) {
                depend.restartFocus()
            }
        }
    }
    private var lastTouchTime: Long = 0
    private val maxDoubleTouchInterval = 300
    /**
     * Pixels the finger spacing must change by before a move counts as a spread or a pinch.
     */
    private val faultTolerance = 5

    interface GestureListenerDepend {
        val isActive: Boolean
        fun restartFocus()
        fun hasMask(): Boolean
        fun changeZoomByGesture(zoomType: Int)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning false leaves the event to the view's own handling.
        if (depend.isActive && depend.hasMask()) {
            return false
        }
        val count = event!!.pointerCount
        if (count == 1 && event.action == MotionEvent.ACTION_DOWN) {
            val nowTime = SystemClock.elapsedRealtime()
            val timeInterval = nowTime - lastTouchTime
            // Within 300 ms of the previous down, the pending refocus is dropped and the tap
            // becomes a double tap; otherwise a refocus is queued 300 ms out.
            if (timeInterval < maxDoubleTouchInterval) {
                handler.removeMessages(1)
                // zoom type 3: double tap
                depend.changeZoomByGesture(3)
            } else {
                handler.sendEmptyMessageDelayed(
                    1, maxDoubleTouchInterval.toLong()
                )
            }
            lastTouchTime = nowTime
        } else if (count >= 2) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_POINTER_DOWN -> {
                    oldDistance = fingerSpacing(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    val newDistance = fingerSpacing(event)
                    if (newDistance == -1f) {
                        return false
                    }
                    // With oldDistance 200, a spacing of 206 zooms with type 1 and becomes the new
                    // base. A spacing of 203 returns false and keeps 200, so slow drift adds up
                    // until it passes the 5 px tolerance.
                    if (newDistance > oldDistance + faultTolerance) {
                        // zoom type 1: fingers spread apart
                        depend.changeZoomByGesture(1)
                    } else if (newDistance < oldDistance - faultTolerance) {
                        // zoom type 2: fingers pinched together
                        depend.changeZoomByGesture(2)
                    } else {
                        return false
                    }
                    oldDistance = newDistance
                }
            }
        }
        return true
    }

    private fun fingerSpacing(event: MotionEvent): Float {
        return if (event.pointerCount >= 2) {
            distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
        } else -1f
    }

    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val x = x1 - x2
        val y = y1 - y2
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }

}
