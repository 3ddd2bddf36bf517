/*
 * Draws a small rounded bar in a narrow overlay window pinned to the left or right screen edge,
 * and turns touches on it into either an open action or a vertical move. place stores the side and
 * converts a 0..1 ratio into a pixel y offset in lp. It pushes the new layout only once the view
 * is attached. handleTouch runs a small state machine: DOWN records the start, the first move past
 * slop fixes the mode, SLIDE moves lp.y live, and UP converts y back into a ratio for onMoved. The
 * side field drives both the drawing and the swipe-direction test.
 */
package kr.torrenix.chatwidget.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import kr.torrenix.chatwidget.data.Prefs
import kotlin.math.abs

/**
 * 화면 가장자리 엣지 탭. 6×40dp 반투명 바 + 20×56dp 터치영역.
 * 탭 또는 안쪽으로 가로 끌기 → onTap, 상하 끌기 → 위치 이동(손을 떼면 onMoved).
 * 터치 슬롭을 넘은 첫 이동 방향으로 좌우/상하 의도를 구분한다.
 *
 * 방향(좌/우)은 '현재 side'에 따라 동적으로 결정한다: 좌측 side면 오른쪽으로 끌 때,
 * 우측 side면 왼쪽으로 끌 때 onTap을 호출한다.
 */
class EdgeTabView(
    ctx: Context,
    private val wm: WindowManager,
    private val screen: () -> Point,
    private val onTap: () -> Unit,
    private val onMoved: (side: String, yRatio: Float) -> Unit,
) : View(ctx) {

    private val density = resources.displayMetrics.density
    /**
     * Window size in truncated pixels; for example, density 2.75 gives 55×154 px.
     */
    private val winW = (TOUCH_W_DP * density).toInt()
    private val winH = (TOUCH_H_DP * density).toInt()
    private val barW = BAR_W_DP * density
    private val barH = BAR_H_DP * density
    /**
     * Pixels a finger must move before the gesture is classified as horizontal or vertical.
     */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2B2D36.toInt() }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = 0x66FFFFFF
    }
    private val path = Path()

    /**
     * FLAG_NOT_FOCUSABLE keeps key input with the window beneath; place and sliding both mutate
     * these params.
     */
    val lp = WindowManager.LayoutParams(
        winW, winH,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    )

    /**
     * Stays right until place is called; it picks the bar's edge and which horizontal direction
     * opens.
     */
    private var side = Prefs.RIGHT
    private var downX = 0f
    private var downY = 0f
    /**
     * lp.y at DOWN; sliding adds the total finger displacement to it instead of accumulating
     * per-event deltas.
     */
    private var startY = 0

    /**
     * NONE until slop is crossed; OPENED and IGNORE swallow the rest of the gesture.
     */
    private enum class Mode { NONE, OPENED, SLIDE, IGNORE }
    private var mode = Mode.NONE

    init {
        alpha = IDLE_ALPHA
        setOnTouchListener { _, e -> handleTouch(e) }
    }

    /** side("left"|"right"), yRatio(0..1) 위치로 즉시 스냅한다. */
    fun place(side: String, yRatio: Float) {
        this.side = side
        val scr = screen()
        // With TOP plus LEFT or RIGHT, x is measured from the chosen edge, so x = 0 hugs that edge
        // on either side.
        lp.gravity = (if (side == Prefs.LEFT) Gravity.LEFT else Gravity.RIGHT) or Gravity.TOP
        lp.x = 0
        val ry = yRatio.coerceIn(0f, 1f)
        // For example, screen 2000, winH 154 and ratio 0.5 give y = 923.
        lp.y = (ry * (scr.y - winH)).toInt()
        alpha = IDLE_ALPHA
        invalidate()
        // updateViewLayout needs an attached view; before that only lp changes.
        if (isAttachedToWindow) wm.updateViewLayout(this, lp)
    }

    override fun onDraw(canvas: Canvas) {
        // The bar is centered vertically, and its radius is half its width, which gives half-round
        // caps.
        val top = (height - barH) / 2f
        val r = barW / 2f
        path.reset()
        if (side == Prefs.LEFT) {
            // Radii pairs run top-left, top-right, bottom-right, bottom-left; only the inner
            // corners round, so the edge side stays flat.
            path.addRoundRect(0f, top, barW, top + barH, floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f), Path.Direction.CW)
        } else {
            path.addRoundRect(width - barW, top, width.toFloat(), top + barH, floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r), Path.Direction.CW)
        }
        canvas.drawPath(path, fill)
        canvas.drawPath(path, stroke)
    }

    private fun handleTouch(e: MotionEvent): Boolean {
        val scr = screen()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are screen-relative, so they stay valid while the window itself
                // moves.
                downX = e.rawX; downY = e.rawY; startY = lp.y
                mode = Mode.NONE
                alpha = 1f
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downX
                val dy = e.rawY - downY
                // The mode is chosen once per gesture; a tie between abs(dx) and abs(dy) goes to
                // SLIDE.
                if (mode == Mode.NONE && (abs(dx) > slop || abs(dy) > slop)) {
                    mode = when {
                        abs(dx) > abs(dy) -> {
                            // 가로 우세: 현재 side에 맞게 좌→우 or 우→좌 스와이프면 open, 아니면 무시.
                            val isOpen = if (side == Prefs.LEFT) dx > 0f else dx < 0f
                            if (isOpen) {
                                alpha = IDLE_ALPHA
                                // onTap fires mid-gesture, and OPENED stops UP from firing it
                                // again.
                                onTap(); Mode.OPENED
                            } else Mode.IGNORE
                        }
                        else -> Mode.SLIDE
                    }
                }
                if (mode == Mode.SLIDE) {
                    // For example, startY 900 and a 150.6 px drag give 1050, clamped to 0..scr.y -
                    // winH.
                    lp.y = (startY + (e.rawY - downY)).toInt().coerceIn(0, scr.y - winH)
                    wm.updateViewLayout(this, lp)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                alpha = IDLE_ALPHA
                when (mode) {
                    Mode.SLIDE -> {
                        // coerceAtLeast(1) avoids division by zero; for example, 923 / 1846 gives
                        // 0.5.
                        val yRatio = lp.y.toFloat() / (scr.y - winH).coerceAtLeast(1)
                        onMoved(side, yRatio)
                    }
                    // A gesture that never passed slop is a tap on UP; CANCEL only resets.
                    Mode.NONE -> if (e.actionMasked == MotionEvent.ACTION_UP) onTap()
                    else -> {}
                }
                mode = Mode.NONE
                return true
            }
        }
        return true
    }

    private companion object {
        const val TOUCH_W_DP = 20f
        const val TOUCH_H_DP = 56f
        const val BAR_W_DP = 6f
        const val BAR_H_DP = 40f
        /**
         * The bar is fully opaque only while a finger is down.
         */
        const val IDLE_ALPHA = 0.7f
    }
}
