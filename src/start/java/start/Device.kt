package start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The device around the app: the main looper kept running in step with real time, the activity
 * stack (what the code starts comes to the front, what finishes goes and hands its result back),
 * the permission dialog, the home screen, broadcasts, the person's touches and keys, and the
 * screen as text and as a picture.
 */
class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    private val looper = ShadowLooper.shadowMainLooper()
    private var last = System.nanoTime()

    /** An uncaught exception of one of the app's threads: on a device the app's process dies. */
    @Volatile
    var crash: Throwable? = null

    private enum class State { RESUMED, PAUSED, STOPPED }

    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val caller: Activity?, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var state = State.RESUMED
    }

    private val stack = ArrayList<Entry>()
    /** The home screen is in front: before the app's icon is tapped, and after HOME. */
    private var home = true
    /** The system's permission dialog in front of the activity that asked: what it asked, and its request. */
    private var permission: Triple<Entry, Array<String>, Intent>? = null
    private var toastsShown = 0
    private var held: Triple<View, Long, FloatArray>? = null

    val top: Activity? get() = if (home) null else stack.lastOrNull()?.activity

    init {
        DeviceServices.startFresh()
        // The display's frames come as the clock reaches each one, not as the app asks for them:
        // Robolectric's running Choreographer moves the clock on by a frame at each request, so an
        // animation (a ripple's 7 s) would carry the clock, and each timeout due meanwhile, ahead at once
        ShadowChoreographer.setPaused(true)
        // The location, motion and Bluetooth LE hardware that Robolectric lacks (Sensors.kt, Ble.kt)
        Sensors.install(app)
        Ble.install(app)
        // The device's own screens: settings, picker, installer (SystemScreens.kt)
        SystemScreens.install(app)
        // The app runs in its main process, named (as by default) after its package: the one WorkManager runs its work in
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
    }

    /**
     * The app's process starts its content providers (Robolectric creates one only when first asked
     * for); once, as the app's classes and their state stay from one test to the next.
     */
    init {
        if (!providersStarted) {
            for (p in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
                app.contentResolver.acquireContentProviderClient(p.authority)?.close()
            }
            providersStarted = true
        }
    }

    // ---- time ----

    /** Runs what is due on the main looper, the clock following real time, then does the device's part. */
    fun tick() {
        val now = System.nanoTime()
        val ms = (now - last) / 1_000_000
        if (ms > 0) {
            last += ms * 1_000_000
            looper.idleFor(Duration.ofMillis(ms))
        } else {
            looper.idle()
        }
        crash?.let { throw IllegalStateException("the app crashed", it) }
        drawFrame()
        DeviceServices.pollStopped()
        startActivities()
        finishActivities()
    }

    /** A short press: the looper's clock moves on by just that much, however long the app's work takes meanwhile. */
    private fun press(ms: Long) {
        looper.idleFor(Duration.ofMillis(ms))
        last += ms * 1_000_000
    }

    /** Runs the device until [done], failing after 30 s with what was awaited and the screen. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting: $what\n" + screenTextPeek() }
            run(50)
        }
    }

    /** After a step: time for what it set off, until the screen is still (at most a few seconds). */
    fun settle() {
        run(500)
        val end = System.nanoTime() + 3_000_000_000L
        while (System.nanoTime() < end && (!looper.isIdle || windows().any { it.isDirty })) run(100)
    }

    private var frame: Canvas? = null

    /**
     * The display's refresh: windows with something invalidated are drawn, as each frame of a screen
     * draws them (Robolectric lays windows out but draws nothing, and scrolls and drawers move in draw()).
     */
    private fun drawFrame() {
        val dm = app.resources.displayMetrics
        val canvas = frame ?: Canvas(Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)).also { frame = it }
        for (root in windows()) {
            if (root.isDirty) root.draw(canvas)
        }
    }

    fun run(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        do {
            tick()
            Thread.sleep(10)
        } while (System.nanoTime() < end)
        tick()
    }

    // ---- activities ----

    private val nextForResult = ShadowInstrumentation::class.java.getDeclaredMethod("getNextStartedActivityForResult").apply { isAccessible = true }

    private fun startActivities() {
        val instrumentation = Shadow.extract<ShadowInstrumentation>(ShadowInstrumentation.getInstrumentation())
        val started = ArrayList<Pair<Intent, Int>>()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val forResult = nextForResult.invoke(instrumentation) as ShadowActivity.IntentForResult?
            started.add(0, intent to (forResult?.requestCode ?: -1))
        }
        for ((intent, requestCode) in started) launch(intent, requestCode)
    }

    /** The launcher's part: the app's icon brings its task to the front, or starts it. */
    fun launchApp() {
        val e = stack.lastOrNull()
        if (e != null) {
            if (home) {
                home = false
                println("device: the app comes to the front")
                resume(e)
            }
            return
        }
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        tick()
    }

    fun goHome() {
        val e = stack.lastOrNull()
        if (!home && e != null) {
            pause(e)
            stop(e)
        }
        home = true
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, requestCode: Int) {
        val caller = if (requestCode >= 0) stack.lastOrNull()?.activity else null
        val info = intent.resolveActivityInfo(app.packageManager, 0)?.takeIf { it.packageName == app.packageName }
        if (info == null) {
            if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                askPermissions(intent, caller)
                return
            }
            if (intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_HOME)) {
                println("device: home screen")
                goHome()
                return
            }
            // A screen of the device's own (SystemScreens) comes over the app; the intent's task flags are for its own task, not the app's activities
            SystemScreens.screenFor(intent)?.let { return startOnTop(it, Intent(intent), intent, caller, requestCode) }
            println("device: nothing on this device opens $intent")
            if (caller != null) shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null)
            return
        }
        val cls = Class.forName(info.name, true, app.classLoader) as Class<out Activity>
        val flags = intent.flags
        val singleTop = flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) {
            while (stack.isNotEmpty()) close(stack.last(), false, false)
        }
        var i = stack.indexOfLast { it.activity.javaClass == cls }
        if (i >= 0 && (flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
            // What is cleared goes without uncovering the ones below: the cleared-to activity (or its new instance) comes next
            while (stack.size > i + 1) close(stack.last(), false, false)
            if (!singleTop) {
                close(stack[i], false, false)
                i = -1
            }
        } else if (i >= 0 && flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
            val e = stack.removeAt(i)
            stack.lastOrNull()?.let { if (!home) pause(it) }
            stack.add(e)
            home = false
            stack.getOrNull(stack.size - 2)?.let { stop(it) }
            e.controller.newIntent(intent)
            resume(e)
            return
        }
        val topEntry = stack.lastOrNull()
        if (i >= 0 && i == stack.size - 1 && singleTop) {
            if (!home) pause(topEntry!!)
            home = false
            println("device: ${cls.simpleName} gets a new intent")
            topEntry!!.controller.newIntent(intent)
            resume(topEntry)
            return
        }
        startOnTop(cls, intent, intent, caller, requestCode)
    }

    /** A new activity comes over the one in front, which stops; [built] is the intent it gets. */
    private fun startOnTop(cls: Class<out Activity>, built: Intent, intent: Intent, caller: Activity?, requestCode: Int) {
        val below = stack.lastOrNull()?.takeIf { !home }
        below?.let { pause(it) }
        home = false
        println("device: starting ${cls.simpleName}")
        val e = Entry(Robolectric.buildActivity(cls, built), intent, caller, requestCode)
        stack.add(e)
        e.controller.create()
        if (!e.activity.isFinishing) {
            e.controller.start().postCreate(null).resume().postResume().visible()
            // Its window is laid out at the next frame
            press(ShadowChoreographer.getFrameDelay().toMillis())
            e.controller.windowFocusChanged(true)
        }
        below?.let { stop(it) }
        if (e.activity.isFinishing) finishActivities()
    }

    private fun pause(e: Entry) {
        if (e.state == State.RESUMED) {
            e.controller.pause()
            e.state = State.PAUSED
        }
    }

    private fun stop(e: Entry) {
        pause(e)
        if (e.state == State.PAUSED) {
            e.controller.stop()
            e.state = State.STOPPED
        }
    }

    private fun resume(e: Entry) {
        if (e.state == State.STOPPED) e.controller.restart()
        if (e.state != State.RESUMED) {
            e.controller.resume().postResume()
            e.state = State.RESUMED
            e.controller.windowFocusChanged(true)
        }
    }

    private fun finishActivities() {
        // finishAffinity (DeviceActivity): the activities below it in the task finish with it
        val i = stack.indexOfLast { DeviceActivity.finishedAffinity.remove(it.activity) }
        for (e in stack.take(maxOf(i, 0))) e.activity.finish()
        for (e in stack.toList().asReversed()) {
            if (e.activity.isFinishing) close(e, true)
        }
    }

    /** The activity goes: the one below comes back (when [uncover]), with the result when it asked for one. */
    private fun close(e: Entry, giveResult: Boolean, uncover: Boolean = true) {
        val wasTop = e === stack.lastOrNull() && !home && uncover
        pause(e)
        stack.remove(e)
        if (permission?.first === e) permission = null
        val next = stack.lastOrNull()
        if (wasTop && next != null && next.state == State.STOPPED) next.controller.restart()
        if (giveResult && e.requestCode >= 0 && e.caller != null && !e.caller.isFinishing && stack.any { it.activity === e.caller }) {
            val result = shadowOf(e.activity)
            e.caller.also { shadowOf(it).receiveResult(e.intent, result.resultCode, result.resultIntent) }
        }
        if (wasTop && next != null) {
            next.state = State.PAUSED
            resume(next)
        }
        stop(e)
        e.controller.destroy()
        println("device: ${e.activity.javaClass.simpleName} closed")
        if (stack.isEmpty()) home = true
    }

    // ---- permissions ----

    /** Activity.requestPermissions starts the system's dialog for a result, which the person answers. */
    private fun askPermissions(intent: Intent, caller: Activity?) {
        val e = stack.lastOrNull { it.activity === caller } ?: return
        val names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") ?: emptyArray()
        if (names.any { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            // The dialog is an activity of its own over the app
            pause(e)
            permission = Triple(e, names, intent)
        } else {
            answerPermissions(e, names, intent)
        }
    }

    private fun answerPermissions(e: Entry, names: Array<String>, intent: Intent) {
        val results = names.map { app.checkSelfPermission(it) }.toIntArray()
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        shadowOf(e.activity).receiveResult(intent, Activity.RESULT_OK, data)
        resume(e)
    }

    private fun answerPermissionDialog(allow: Boolean) {
        val (e, names, intent) = permission!!
        permission = null
        if (allow) shadowOf(app).grantPermissions(*names)
        println("device: permissions ${if (allow) "granted" else "denied"}: ${names.joinToString { it.substringAfterLast('.') }}")
        answerPermissions(e, names, intent)
    }

    // ---- windows and views ----

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val f = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        return ArrayList(f.get(WindowManagerGlobal.getInstance()) as ArrayList<View>)
    }

    private fun owner(v: View): Activity? {
        // A dialog's DecorView has a context on the application; the content in it has the dialog's
        for (view in listOfNotNull(v, (v as? ViewGroup)?.getChildAt(0))) {
            var c: Context? = view.context
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
        }
        return null
    }

    /** The windows on the screen, bottom first: the front activity, then its dialogs and popups and the app's overlays. */
    fun windows(): List<View> {
        val front = top
        val decor = front?.window?.peekDecorView()
        val list = roots().filter { it !== decor && it.visibility == View.VISIBLE && it.isAttachedToWindow }
            .filter { owner(it).let { a -> a == null || a === front } }
            .filter { r -> stack.none { it.activity.window?.peekDecorView() === r } }
        return listOfNotNull(decor) + list
    }

    /**
     * The views a person sees in a window: shown, on the screen, and not covered by something drawn
     * later (in drawing order: a parent, then its children by elevation) that paints over their middle.
     */
    private fun visibleViews(root: View): List<View> {
        val drawn = ArrayList<Pair<View, Rect>>()
        fun walk(v: View) {
            val r = Rect()
            if (v.visibility != View.VISIBLE || v.alpha == 0f || !v.getGlobalVisibleRect(r) || r.isEmpty) return
            drawn.add(v to r)
            if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) }.sortedBy { it.z }.forEach { walk(it) }
        }
        walk(root)
        fun paints(v: View) = (v.background?.let { it.alpha > 0 && (it !is ColorDrawable || Color.alpha(it.color) > 0) } ?: false)
                || (v is TextView && v.text.isNotEmpty()) || (v is ImageView && v.drawable != null)
        fun inside(v: View, parent: View): Boolean {
            var p = v.parent
            while (p is View) {
                if (p === parent) return true
                p = p.parent
            }
            return false
        }
        return drawn.filterIndexed { i, (v, r) ->
            (i + 1 until drawn.size).none { j ->
                val (w, wr) = drawn[j]
                !inside(w, v) && paints(w) && wr.contains(r.centerX(), r.centerY())
            }
        }.map { it.first }
    }

    private fun idName(v: View): String? {
        if (v.id == View.NO_ID || v.id == 0) return null
        return try {
            val r = v.resources
            if (r.getResourcePackageName(v.id) == "android") "android:" + r.getResourceEntryName(v.id) else r.getResourceEntryName(v.id)
        } catch (e: Exception) {
            null
        }
    }

    private fun describe(v: View): String? {
        val id = idName(v)?.let { " #$it" } ?: ""
        return when {
            v is EditText -> "[edit$id] \"${v.text}\"" + (if (v.text.isEmpty() && !v.hint.isNullOrEmpty()) " (${v.hint})" else "")
            v is TextView && v.text.isNotBlank() ->
                (if (v is Checkable) (if (v.isChecked) "[x] " else "[ ] ") else "") + "\"${v.text.toString().trim().replace("\n", " / ")}\"$id"
            v is Checkable && id.isNotEmpty() -> (if (v.isChecked) "[x]" else "[ ]") + id
            !v.contentDescription.isNullOrBlank() && v.isClickable -> "(${v.contentDescription})$id"
            // A described picture (a bitmap, e.g. a downloaded image) is named with its size
            !v.contentDescription.isNullOrBlank() && v is ImageView && v.drawable is BitmapDrawable ->
                (v.drawable as BitmapDrawable).bitmap.let { "(${v.contentDescription}: picture ${it.width}x${it.height})$id" }
            // The app's own drawn views (a talk circle...) show no text but are there to touch
            v !is ViewGroup && id.isNotEmpty() && v.javaClass.name.startsWith(app.packageName.substringBeforeLast('.')) -> "(${v.javaClass.simpleName})$id"
            v is android.webkit.WebView -> WebViewEngine.describe(v, id)
            else -> null
        }
    }

    private fun menu(a: Activity): Menu? {
        val decor = a.window?.peekDecorView() ?: return shadowOf(a).optionsMenu
        fun find(v: View): View? {
            if (v is androidx.appcompat.widget.Toolbar || v is android.widget.Toolbar) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return when (val t = find(decor)) {
            is androidx.appcompat.widget.Toolbar -> t.menu
            is android.widget.Toolbar -> t.menu
            else -> shadowOf(a).optionsMenu
        }
    }

    private fun menuItems(a: Activity): List<android.view.MenuItem> {
        val m = menu(a) ?: return emptyList()
        return (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }
    }

    /** The screen as text: the front screen's name, then each visible text. */
    fun screenText(consume: Boolean = true): String {
        val sb = StringBuilder()
        val front = top
        sb.append("screen: ").append(front?.javaClass?.simpleName ?: "(home screen)").append('\n')
        for (root in windows()) {
            if (root !== front?.window?.peekDecorView()) sb.append("  -- window ").append(root.javaClass.simpleName).append('\n')
            for (v in visibleViews(root)) describe(v)?.let { sb.append("  ").append(it).append('\n') }
        }
        if (front != null) {
            val items = menuItems(front).map { it.title.toString() }.filter { it.isNotEmpty() }
            if (items.isNotEmpty()) sb.append("  menu: ").append(items.joinToString(" | ")).append('\n')
        }
        permission?.let { (_, names, _) ->
            sb.append("  -- system dialog: permissions\n")
            sb.append("  \"Allow ").append(app.applicationInfo.loadLabel(app.packageManager)).append(" to use: ")
                .append(names.joinToString { it.substringAfterLast('.') }).append("?\"\n")
            sb.append("  \"Allow\"\n  \"Don't allow\"\n")
        }
        val toasts = shadowOf(app).shownToasts
        for (t in toasts.drop(toastsShown)) sb.append("  toast: \"").append(toastText(t)).append("\"\n")
        if (consume) toastsShown = toasts.size
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in nm.activeNotifications) {
            val x = n.notification.extras
            val text = listOfNotNull(x.getCharSequence(Notification.EXTRA_TITLE), x.getCharSequence(Notification.EXTRA_TEXT)).joinToString(": ")
            if (text.isNotEmpty()) sb.append("  notification: \"").append(text).append("\"\n")
        }
        return sb.toString()
    }

    fun screenTextPeek() = screenText(false)

    private fun toastText(t: Toast): String {
        val f = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
        // A toast with its own view: the view is never attached to a window here, so its shown texts are read from the tree
        fun texts(v: View): List<CharSequence> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text).filter { it.isNotEmpty() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return (f.get(Shadow.extract<ShadowToast>(t)) as String?) ?: (t.view?.let { texts(it).joinToString(" ") } ?: "")
    }

    /** The screen as a picture: the front activity, then its dialogs and popups where the window manager puts them. */
    fun picture(file: File) {
        val dm = app.resources.displayMetrics
        val w = dm.widthPixels
        val h = dm.heightPixels
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (top == null) Color.DKGRAY else Color.BLACK)
        for (root in windows()) {
            val lp = root.layoutParams as? WindowManager.LayoutParams
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val place = Rect()
            Gravity.apply(lp?.gravity ?: Gravity.TOP or Gravity.START, root.width, root.height, Rect(0, 0, w, h), lp?.x ?: 0, lp?.y ?: 0, place)
            canvas.save()
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        permission?.let { (_, names, _) ->
            canvas.drawColor(Color.argb(150, 0, 0, 0))
            val p = Paint().apply { color = Color.WHITE; isAntiAlias = true }
            canvas.drawRect(w * 0.08f, h * 0.35f, w * 0.92f, h * 0.65f, p)
            p.color = Color.BLACK
            p.textSize = 16 * dm.density
            canvas.drawText("Allow ${app.applicationInfo.loadLabel(app.packageManager)} to use", w * 0.12f, h * 0.41f, p)
            names.map { it.substringAfterLast('.') }.chunked(2).forEachIndexed { i, l ->
                canvas.drawText(l.joinToString(", "), w * 0.12f, h * 0.45f + i * p.textSize * 1.3f, p)
            }
            p.color = Color.rgb(0, 90, 200)
            canvas.drawText("Allow", w * 0.12f, h * 0.62f, p)
            canvas.drawText("Don't allow", w * 0.55f, h * 0.62f, p)
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // ---- the person's part ----

    /** A view on the screen, topmost window first: "#name" by id, otherwise by its text (or id name, or description). */
    fun find(target: String): View? {
        for (root in windows().asReversed()) {
            val views = visibleViews(root)
            if (target.startsWith("#")) {
                views.firstOrNull { idName(it) == target.drop(1) }?.let { return it }
                continue
            }
            fun text(v: View) = (v as? TextView)?.text?.toString()?.trim()
            val v = views.firstOrNull { text(it).equals(target, true) }
                ?: views.firstOrNull { idName(it) == target }
                ?: views.firstOrNull { it.contentDescription?.toString().equals(target, true) }
            if (v != null) return v
        }
        return null
    }

    private fun center(v: View): FloatArray {
        val r = Rect()
        v.getGlobalVisibleRect(r)
        return floatArrayOf(r.exactCenterX(), r.exactCenterY())
    }

    private fun touch(root: View, action: Int, downTime: Long, at: FloatArray) {
        val ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0)
        ev.source = InputDevice.SOURCE_TOUCHSCREEN
        root.dispatchTouchEvent(ev)
        ev.recycle()
    }

    /**
     * A view below or above the screenful: the person scrolls the scrolling views in front, a page at
     * a time (down to the end, then up), until it shows.
     */
    private fun scrollTo(target: String): View? {
        for (s in windows().asReversed().flatMap { visibleViews(it) }.filter { it.canScrollVertically(1) || it.canScrollVertically(-1) }) {
            for (dir in intArrayOf(1, -1)) {
                while (s.canScrollVertically(dir)) {
                    val dy = dir * s.height * 2 / 3
                    if (s is AbsListView) s.scrollListBy(dy) else s.scrollBy(0, dy)
                    run(100)
                    find(target)?.let { return it }
                }
            }
        }
        return null
    }

    fun tap(target: String): String? {
        permission?.let {
            return when {
                target.equals("Allow", true) -> { answerPermissionDialog(true); null }
                target.equals("Don't allow", true) || target.equals("Deny", true) -> { answerPermissionDialog(false); null }
                else -> "the permission dialog is in front: tap Allow or \"Don't allow\""
            }
        }
        // Otherwise a text or image in a page of a WebView (WebViewEngine.kt)
        val v = find(target) ?: scrollTo(target)
            ?: return if (WebViewEngine.tap(windows().asReversed().flatMap { visibleViews(it) }, target)) null else "nothing on the screen matches \"$target\""
        val at = center(v)
        val down = SystemClock.uptimeMillis()
        touch(v.rootView, MotionEvent.ACTION_DOWN, down, at)
        press(60)
        touch(v.rootView, MotionEvent.ACTION_UP, down, at)
        return null
    }

    fun hold(target: String): String? {
        val v = find(target) ?: scrollTo(target) ?: return "nothing on the screen matches \"$target\""
        val at = center(v)
        val down = SystemClock.uptimeMillis()
        touch(v.rootView, MotionEvent.ACTION_DOWN, down, at)
        held = Triple(v, down, at)
        return null
    }

    fun release(): String? {
        val (v, down, at) = held ?: return "nothing is held"
        held = null
        touch(v.rootView, MotionEvent.ACTION_UP, down, at)
        return null
    }

    /** A finger dragged across a view from its start to its end, as a slide-to-confirm view is slid. */
    fun swipe(target: String): String? {
        val v = find(target) ?: scrollTo(target) ?: return "nothing on the screen matches \"$target\""
        val r = Rect().also { v.getGlobalVisibleRect(it) }
        val y = r.exactCenterY()
        val down = SystemClock.uptimeMillis()
        touch(v.rootView, MotionEvent.ACTION_DOWN, down, floatArrayOf(r.left + 1f, y))
        for (i in 1..10) {
            press(30)
            touch(v.rootView, MotionEvent.ACTION_MOVE, down, floatArrayOf(r.left + 1f + (r.width() - 2f) * i / 10, y))
        }
        touch(v.rootView, MotionEvent.ACTION_UP, down, floatArrayOf(r.right - 1f, y))
        return null
    }

    /** Typing replaces the field's text, as selecting all and typing on the keyboard does. */
    fun type(target: String, text: String): String? {
        val v = (find(target) ?: scrollTo(target)) as? EditText ?: return "no text field matches \"$target\""
        v.requestFocus()
        val ic = v.onCreateInputConnection(EditorInfo()) ?: return "the field takes no typing"
        ic.beginBatchEdit()
        ic.setSelection(0, v.text.length)
        ic.commitText(text, 1)
        ic.endBatchEdit()
        return null
    }

    /** A key of the device, to the window in front (keys named as KeyEvent names them, without KEYCODE_). */
    fun key(name: String, action: String?): String? {
        if (permission != null && name.equals("back", true)) {
            answerPermissionDialog(false)
            return null
        }
        if (name.equals("home", true)) {
            println("device: home screen")
            goHome()
            return null
        }
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        if (code == KeyEvent.KEYCODE_UNKNOWN) return "no key $name"
        // Windows that take no focus (the app's floating buttons and heads) take no keys either
        val root = windows().lastOrNull { (((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 }
            ?: return "no window takes keys"
        // A window takes keys once it has the focus (a focus change between down and up loses the press)
        val end = System.nanoTime() + 1_000_000_000L
        while (!root.hasWindowFocus() && System.nanoTime() < end) run(20)
        val down = SystemClock.uptimeMillis()
        if (action == null || action == "down") root.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        if (action == null) press(60)
        if (action == null || action == "up") root.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        return null
    }

    fun menuItem(target: String): String? {
        // The menu as the screen's next frame has it (the app's invalidateOptionsMenu waits for a frame)
        run(20)
        val a = top ?: return "no screen in front"
        val m = menu(a) ?: return "the screen has no menu"
        val item = menuItems(a).firstOrNull { it.title?.toString().equals(target, true) || target == "#" + (try { a.resources.getResourceEntryName(it.itemId) } catch (e: Exception) { "" }) }
            ?: return "no menu item \"$target\""
        if (!m.performIdentifierAction(item.itemId, 0)) shadowOf(a).clickMenuItem(item.itemId)
        return null
    }

    /**
     * A broadcast as the device sends it (hardware keys come ordered, as their receivers expect).
     * A value that is a number is an int extra; a name ending in [] takes a string array (its values
     * split at commas, `\,` a comma in a value).
     */
    fun broadcast(action: String, extras: Map<String, String>) {
        val intent = Intent(action)
        for ((k, v) in extras) {
            if (k.endsWith("[]")) {
                intent.putExtra(k.dropLast(2), v.split(Regex("""(?<!\\),""")).map { it.replace("\\,", ",") }.toTypedArray())
                continue
            }
            v.toIntOrNull()?.let { intent.putExtra(k, it) } ?: intent.putExtra(k, v)
        }
        app.sendOrderedBroadcast(intent, null)
    }

    /**
     * The phone's radio receives an SMS: SMS_RECEIVED with its GSM pdu goes to every app that asks,
     * SMS_DELIVER to the default SMS app's receiver for it (this app's).
     */
    fun receiveSms(from: String, text: String, sent: Long = System.currentTimeMillis()) {
        val pdu = SmsMessage.getSmsPdu(1, SmsManager.STATUS_ON_ICC_UNREAD, "+358401234567", from, text, sent)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        for (action in listOf(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, Telephony.Sms.Intents.SMS_DELIVER_ACTION)) {
            val intent = Intent(action).putExtra("pdus", arrayOf<Any>(pdu.encodedScAddress + pdu.encodedMessage))
                .putExtra("format", SmsMessage.FORMAT_3GPP)
            if (action == Telephony.Sms.Intents.SMS_DELIVER_ACTION) {
                val receiver = app.packageManager.queryBroadcastReceivers(intent, 0).singleOrNull()?.activityInfo ?: continue
                intent.component = ComponentName(receiver.packageName, receiver.name)
            }
            app.sendOrderedBroadcast(intent, Manifest.permission.RECEIVE_SMS)
        }
    }

    private companion object {
        var providersStarted = false
    }
}
