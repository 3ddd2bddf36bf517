package kr.torrenix.chatwidget.overlay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.min

import kr.torrenix.chatwidget.R
import kr.torrenix.chatwidget.data.Prefs
import kr.torrenix.chatwidget.web.WidgetWebView

import org.json.JSONObject

/**
 * The expanded panel: a card anchored to one screen edge.
 *
 * Collapsed → the panel window stays added but hidden and isn't interactive
 * (FLAG_NOT_TOUCHABLE). Expanded → touchable, slides in from its edge, sized
 * 80% of the screen width (at most 360dp) × 60% of its height, or fullscreen
 * when enlarged. The window is made focusable only while the page asks for
 * keyboard focus or while the clipboard is being read.
 *
 * The chat UI lives in a WebView ([WidgetWebView] does its setup); this
 * controller reacts to the messages the page sends (enlarge, collapse, tab
 * persistence, clipboard, images, live settings), and owns the window flags
 * and the swipe-to-collapse gesture.
 */
class PanelController(
    private val ctx: Context,
    private val wm: WindowManager,
    private val screen: () -> Point,
    private val onCollapsed: () -> Unit,
    private val onSideChange: (String) -> Unit,
) {
    private val density = ctx.resources.displayMetrics.density
    private var side = Prefs.RIGHT
    private var enlarged = false
    var expanded = false
        private set
    private var wantsFocus = false
    private val baseFlags =
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            /**
             * NOT_TOUCH_MODAL lets touches outside the panel reach the apps below.
             * WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
             */
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED

    private val lp = WindowManager.LayoutParams(
        0, 0,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        baseFlags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT,
    )

    // Root of the panel window: a touch outside it collapses the panel. The
    // swipe gesture is observed on the way through (it never eats it).
    private val root = object : FrameLayout(ctx) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                collapse()
                // ACTION_OUTSIDE only arrives because of FLAG_WATCH_OUTSIDE_TOUCH. It is consumed
                // here and goes no further.
                return true
            }
            // Observed before super, so the tracker sees every event even when a child view
            // consumes it.
            trackSwipe(ev)
            return super.dispatchTouchEvent(ev)
        }
    }
    private val card = FrameLayout(ctx)

    // Raw (screen) x at touch-down, to measure how far outward a drag goes.
    private var downRawX = 0f
    private var tracker: VelocityTracker? = null

    private val handle = WidgetWebView.create(ctx, ::onMessage)
    private val web = handle.web

    /** Called once: build the view tree and add the window, hidden. */
    fun attach(side: String) {
        this.side = side
        // Clips the WebView to the rounded card background.
        card.clipToOutline = true
        card.addView(web, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        root.addView(card, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        root.visibility = View.GONE
        measure()
        applyLook()
        wm.addView(root, lp)
    }

    /** Side or size changed: re-layout the card, restyle, and push state. */
    fun relayout(side: String = this.side) {
        this.side = side
        measure()
        applyLook()
        wm.updateViewLayout(root, lp)
        sendState()
    }

    /** Size the card to the panel footprint (or fullscreen when enlarged). */
    private fun measure() {
        val s = screen()
        if (enlarged) {
            lp.width = LayoutParams.MATCH_PARENT
            lp.height = LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.TOP or Gravity.LEFT
        } else {
            // For example, on a 1080×2340 px screen at density 2.75: min(864, 990) gives 864 px
            // wide, and 2340 × 0.6 gives 1404 px tall.
            lp.width = min((s.x * 0.8f).toInt(), (360 * density).toInt())
            lp.height = (s.y * 0.6f).toInt()
            lp.gravity = (if (side == Prefs.LEFT) Gravity.LEFT else Gravity.RIGHT) or Gravity.CENTER_VERTICAL
        }
    }

    /** "system" resolves against the device dark mode. */
    private fun resolvedTheme(): String {
        val stored = Prefs.get(ctx, Prefs.THEME, Prefs.THEME_SYSTEM)
        if (stored != Prefs.THEME_SYSTEM) return stored
        val night = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (night == Configuration.UI_MODE_NIGHT_YES) Prefs.THEME_DARK else Prefs.THEME_LIGHT
    }

    /** Card background (rounded on the inner edge, square when enlarged) + card opacity. */
    private fun applyLook(opacity: Int = Prefs.get(ctx, Prefs.OPACITY, 100)) {
        val r = 16 * density
        card.background = GradientDrawable().apply {
            setColor(if (resolvedTheme() == Prefs.THEME_LIGHT) 0xFFFBFBFC.toInt() else 0xFF17181D.toInt())
            cornerRadii = when {
                // cornerRadii holds x/y pairs for top-left, top-right, bottom-right and
                // bottom-left. Only the two corners facing screen centre are rounded.
                enlarged -> FloatArray(8) { 0f }
                side == Prefs.LEFT -> floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
                else -> floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
            }
        }
        // The opacity setting fades the whole card; clamped so the panel
        // never becomes invisible.
        card.alpha = opacity.coerceIn(MIN_OPACITY, 100) / 100f
    }

    private fun offscreenX(): Float {
        // When enlarged, lp.width is MATCH_PARENT (negative), so the screen width stands in as the
        // distance to slide.
        val w = if (lp.width > 0) lp.width.toFloat() else screen().x.toFloat()
        return if (side == Prefs.LEFT) -w else w
    }

    /** Bring the panel in (kept non-focusable). */
    fun expand() {
        if (expanded) return
        expanded = true
        // A page that failed to load is retried each time the panel opens.
        if (handle.failed) WidgetWebView.reload(handle)
        lp.flags = baseFlags
        wm.updateViewLayout(root, lp)
        root.visibility = View.VISIBLE
        // Cancel any collapse slide still running so its end action can't hide the window we are
        // about to show.
        card.animate().cancel()
        card.translationX = offscreenX()
        card.animate().translationX(0f).setDuration(ANIM_MS).start()
    }

    /** Slide out and report done (via onCollapsed) once the window is hidden again. */
    fun collapse(animate: Boolean = true) {
        if (!expanded) return
        expanded = false
        wantsFocus = false
        val finish = Runnable {
            root.visibility = View.GONE
            // Going back to NOT_TOUCHABLE also drops any focusable state, so the hidden window
            // takes no touches and no keys.
            lp.flags = baseFlags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            wm.updateViewLayout(root, lp)
            onCollapsed()
        }
        card.animate().cancel()
        // ViewPropertyAnimator runs end actions only when the animation ends normally. If expand()
        // cancels this slide partway, finish never runs and the window isn't hidden under the
        // re-expanded panel.
        if (animate) card.animate().translationX(offscreenX()).setDuration(ANIM_MS).withEndAction(finish).start()
        else finish.run()
    }

    private fun applyFocusable(on: Boolean) {
        if (!expanded) return
        // Both branches leave FLAG_NOT_TOUCHABLE off, which is right only while the panel is
        // visible. That is why the method returns early when collapsed.
        lp.flags = if (on) baseFlags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv() else baseFlags
        wm.updateViewLayout(root, lp)
    }

    private fun setFocusable(on: Boolean) {
        wantsFocus = on
        applyFocusable(on)
        val imm = ctx.getSystemService(InputMethodManager::class.java)
        if (on) {
            web.requestFocus()
            // The window's focus change isn't immediate, so give it a beat.
            web.postDelayed(
                {
                    // The page may have dropped focus, or the panel may have collapsed, during the
                    // 150 ms wait.
                    if (!wantsFocus || !expanded) return@postDelayed
                    imm.showSoftInput(web, 0)
                },
                150,
            )
        } else {
            imm.hideSoftInputFromWindow(web.windowToken, 0)
        }
    }

    private fun copyToClipboard(text: String) {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        // A clipboard failure is swallowed, and the page gets no reply either way.
        runCatching { cm.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.app_name), text)) }
    }

    /**
     * Read the primary clip for the page. Reading it may need the panel
     * focusable, so this makes the window focusable, waits a beat, reads, and
     * then drops focus again unless the page asked for it. If nothing came
     * back while the window still lacks focus, the read is retried (up to
     * twice) before telling the page the paste came up empty.
     */
    private fun pasteFromClipboard(attempt: Int = 0) {
        if (!expanded) return
        applyFocusable(true)
        web.postDelayed({
            val cm = ctx.getSystemService(ClipboardManager::class.java)
            val text = runCatching {
                cm.primaryClip ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0) ?.coerceToText(ctx) ?.toString()
            }.getOrNull()
            // Retries happen only when nothing was read and the window still lacks focus. Attempts
            // 0, 1 and 2 give at most three reads, each 250 ms apart, so an empty answer arrives
            // after about 750 ms at worst.
            if (text == null && attempt < 2 && !root.hasWindowFocus()) {
                pasteFromClipboard(attempt + 1)
                return@postDelayed
            }
            // Keep the window focusable if the page asked for keyboard focus while the read was
            // pending.
            if (!wantsFocus) applyFocusable(false)
            WidgetWebView.send(web, JSONObject().put("type", "paste").put("text", text ?: JSONObject.NULL))
        }, 250)
    }

    // ── Bridge: messages the page can't handle on its own ─────────────────

    private fun onMessage(msg: JSONObject) {
        when (msg.optString("type")) {
            "enlarge" -> { enlarged = !enlarged; relayout() }
            "collapse" -> collapse()
            "setTab" -> { msg.optString("tab").takeIf { it.matches(TAB_ID) }?.let { Prefs.set(ctx, Prefs.TAB, it) } }
            "copy" -> copyToClipboard(msg.optString("text"))
            "paste" -> pasteFromClipboard()
            "focus" -> setFocusable(msg.optBoolean("on", false))
            "ready" -> sendState()
            "saveImage" -> saveImage(msg.optString("name"), msg.optString("data"))
            "fetchImage" -> fetchImage(msg.optString("id"), msg.optString("url"))
            "swipeStart" -> startSwipe()
            "setSetting" -> onSetting(msg)
        }
    }

    private var swiping = false

    /** How far the finger has moved toward the panel's own edge since touch-down; never negative. */
    private fun outward(rawX: Float) =
        if (side == Prefs.LEFT) (downRawX - rawX).coerceAtLeast(0f) else (rawX - downRawX).coerceAtLeast(0f)

    /**
     * Observe the touches passing through the root without consuming them.
     * A drag only counts as a swipe once the page relays "swipeStart" from its
     * collapse-edge zone; the card then follows the finger outward and, on
     * release, collapses if it was dragged far enough or flicked outward, and
     * otherwise snaps back.
     */
    private fun trackSwipe(ev: MotionEvent) {
        // The tracker gets a copy of the event with its location set to raw screen coordinates, so
        // velocity is measured in the same frame as downRawX and outward(). The original event is
        // left untouched for normal dispatch.
        val rawXY = MotionEvent.obtain(ev).apply { setLocation(ev.rawX, ev.rawY) }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = ev.rawX
                swiping = false
                tracker?.recycle()
                tracker = VelocityTracker.obtain().also { it.addMovement(rawXY) }
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(rawXY)
                if (swiping && expanded) {
                    val out = outward(ev.rawX)
                    // The sign puts the card toward its own edge: negative on the left, positive
                    // on the right.
                    card.translationX = if (side == Prefs.LEFT) -out else out
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker?.addMovement(rawXY)
                if (swiping && expanded) {
                    // px/s toward the panel's own edge.
                    val pxPerSec = tracker?.apply { computeCurrentVelocity(1000) }?.xVelocity ?: 0f
                    val vOutward = if (side == Prefs.LEFT) -pxPerSec else pxPerSec
                    val out = outward(ev.rawX)
                    // The distance threshold is the smaller of 120dp and 30% of the root width. At
                    // density 3 with a 864 px root, that is min(360, 259.2), so 259.2 px.
                    val pastDistance = out > min(120 * density, root.width * 0.3f)
                    // The flick must exceed 600dp/s outward and have travelled at least 30dp, so a
                    // fast jitter on touch-down doesn't collapse the panel.
                    val flick = vOutward > 600 * density && out > 30 * density
                    // ACTION_CANCEL always snaps back, however far the card was dragged.
                    if (ev.actionMasked == MotionEvent.ACTION_UP && (pastDistance || flick)) {
                        collapse()
                    } else {
                        card.animate().translationX(0f).setDuration(ANIM_MS).start()
                    }
                }
                swiping = false
                tracker?.recycle()
                tracker = null
            }
        }
        // Every branch falls through to here, so the obtained copy is always recycled.
        rawXY.recycle()
    }

    /** The page saw a drag start in its collapse-edge zone: let the card follow it. */
    private fun startSwipe() {
        if (!expanded) return
        card.animate().cancel()
        swiping = true
    }

    /**
     * Save an image into the Pictures library via MediaStore (no storage
     * permission needed). Runs off the main thread: the decode and insert are
     * both synchronous disk work.
     */
    private fun saveImage(name: String, dataUrl: String) {
        // Characters other than ASCII word characters, Hangul syllables, dots and hyphens become
        // underscores, and the name is capped at 60 characters. For example, "my pic?.png" becomes
        // "my_pic_.png". A blank result falls back to a default name.
        val safe = name.replace(Regex("[^\\w가-힣.\\-]"), "_").take(60).ifBlank { "발췌.png" }
        Thread {
            // RELATIVE_PATH and IS_PENDING need Q or later. Below Q the && short-circuits and the
            // page gets ok=false without any write.
            val ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && runCatching {
                // Without a "base64," marker, substringAfter returns the whole string, so bare
                // base64 is also accepted. Malformed input throws and ends as ok=false.
                val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
                // Check the page-supplied bytes against the same ceiling the
                // fetchImage path enforces before writing anything.
                require(bytes.size in 1..MAX_IMAGE_BYTES)
                val resolver = ctx.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/채팅 위젯")
                    // While IS_PENDING is 1, other apps don't see the row until the bytes are
                    // written.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("insert")
                try {
                    resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("open")
                    // Cleared so the update touches only IS_PENDING.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                } catch (e: Exception) {
                    // A pending row left behind would sit hidden from the gallery
                    // forever; drop it and report the failure like any other.
                    resolver.delete(uri, null, null)
                    throw e
                }
                true
            }.getOrDefault(false)
            web.post { WidgetWebView.send(web, JSONObject().put("type", "saved").put("ok", ok)) }
        }.start()
    }

    /**
     * Fetch an image off the main thread and hand it back to the page as a
     * data: URL. Only https is allowed, payloads past [MAX_IMAGE_BYTES] are
     * refused, and any failure answers with null so the page can show a broken
     * image rather than leave the slot pending forever. The reply is posted to
     * the WebView's thread.
     */
    private fun fetchImage(id: String, url: String) {
        Thread {
            val dataUrl = runCatching {
                require(url.startsWith("https://"))
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 8_000
                    conn.readTimeout = 15_000
                    conn.instanceFollowRedirects = true
                    // A missing Content-Type becomes empty and fails the image/ check below.
                    val type = conn.contentType.orEmpty().substringBefore(';').trim()
                    // Require an image before reading the body.
                    require(conn.responseCode == 200 && type.startsWith("image/"))
                    val bytes = conn.inputStream.use { input ->
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // Checked after every chunk, so at most one 64 KB buffer past the
                            // ceiling is held before reading stops.
                            require(out.size() <= MAX_IMAGE_BYTES)
                        }
                        out.toByteArray()
                    }
                    "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            web.post {
                WidgetWebView.send(web, JSONObject().put("type", "image").put("id", id).put("data", dataUrl ?: JSONObject.NULL))
            }
        }.start()
    }

    /**
     * Live edits from the in-page settings. A drag sends one message per tick
     * with `commit: false` — apply it, persist nothing; a message with
     * `commit: true` is the one that stores the value.
     *
     * Whatever arrives is validated before it touches a pref: an unknown key
     * or an invalid value is dropped.
     */
    private fun onSetting(msg: JSONObject) {
        // A message without "commit" is treated as final and persisted.
        val commit = msg.optBoolean("commit", true)
        when (msg.optString("key")) {
            "side" -> {
                val v = msg.optString("value").takeIf { it == Prefs.LEFT || it == Prefs.RIGHT } ?: return
                // Not stored here; persisting and relayout are left to onSideChange.
                onSideChange(v)
            }
            "opacity" -> {
                // Out-of-range values are clamped, not dropped. For example, 5 becomes 30 and 250
                // becomes 100.
                val v = msg.optInt("value", 100).coerceIn(MIN_OPACITY, 100)
                if (commit) Prefs.set(ctx, Prefs.OPACITY, v)
                applyLook(v)
            }
            "theme" -> {
                val v = msg.optString("value").takeIf { it in Prefs.THEMES } ?: return
                // Theme is stored on every message, whatever commit says.
                Prefs.set(ctx, Prefs.THEME, v)
                applyLook()
                sendState()
            }
        }
    }

    /** Mirror the native side of the chat settings into the page. */
    private fun sendState() {
        val msg = JSONObject()
            .put("type", "state")
            .put("tab", Prefs.get(ctx, Prefs.TAB, ""))
            .put("side", side)
            .put("enlarged", enlarged)
            // The swipe gesture is tracked natively here.
            .put("swipeNative", true)
            .put("canSave", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            .put("opacity", Prefs.get(ctx, Prefs.OPACITY, 100))
            .put("theme", Prefs.get(ctx, Prefs.THEME, Prefs.THEME_SYSTEM))
            .put("themeResolved", resolvedTheme())
        WidgetWebView.send(web, msg)
    }

    fun destroy() {
        // removeView throws if the window was never added, for example when attach() never ran.
        runCatching { wm.removeView(root) }
        // The WebView is detached from the card before it is destroyed.
        card.removeView(web)
        web.destroy()
    }

    private companion object {
        /** Accepted tab ids; the id comes from the page and is persisted as-is. */
        val TAB_ID = Regex("[A-Za-z0-9_-]{1,40}")

        const val MIN_OPACITY = 30     // lowest card opacity, in percent
        const val ANIM_MS = 200L
        // Size ceiling for a saved or fetched image.
        const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
    }
}
