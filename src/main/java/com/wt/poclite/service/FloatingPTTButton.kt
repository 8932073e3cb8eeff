/*
 * Shows a draggable push-to-talk button in a system overlay window for a PTTService. Touches on
 * the button go to the service as PTT down and up, while flows from PTTListeners and the service
 * change the button's label, icon, timer and title for the saved talk target. Size and start
 * position come from display metrics and stored prefs, and dragging clamps the position to the
 * screen and saves it. close() cancels the coroutine scope and removes the view, and the next
 * open() inflates the view and starts collecting again.
 */
package com.wt.poclite.service

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.math.MathUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import roboguice.util.Ln

class FloatingPTTButton(private val service: PTTService) {

	private val windowManager: WindowManager

	// Variables with "Px" in their names store something measured in (absolute) pixels.
	private var screenWidthPx: Int = 0
	private var screenHeightPx: Int = 0
	private var windowWidthPx: Int = 0
	private var windowHeightPx: Int = 0

	private val windowParams: WindowManager.LayoutParams
	private var rootView: View? = null
	private var cachedIcon: Drawable? = null
	private var floatingScope: CoroutineScope? = null

	/**
	 * Id of a remote talk on the current target that ended with unplayed bytes, and zero when none
	 * is pending; the icon comes back when audioFinishedPlaying reports this id.
	 */
	private var pendingAudioSourceId = 0

	init {
		windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		// The overlay type depends on API level, and the flags keep the window from taking focus
		// while touches outside it reach the windows behind.
		windowParams = WindowManager.LayoutParams(
			0,  // Width and height zero is set here as we set them later (in dip).
			0,
			0,
			0,
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
			} else {
				WindowManager.LayoutParams.TYPE_PHONE
			},
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
			PixelFormat.TRANSLUCENT
		)
	}

	private fun initWindow() {
		// Cancelling the old scope first stops its collectors from touching views that are about
		// to be replaced.
		floatingScope?.cancel()
		floatingScope = CoroutineScope(Dispatchers.Main)
		rootView = View.inflate(
			ContextThemeWrapper(service, FlavorConfigBase.getTheme()),
			R.layout.floating_window, null
		)
		recordButton.setOnTouchListener { view, event ->
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					Ln.d("Start recording")
					service.onExternalPTTButtonDown()
				}
				MotionEvent.ACTION_UP -> {
					Ln.d("Stop recording")
					service.onExternalPTTButtonUp()
				}
			}
			// Passing the event on to the button keeps its normal pressed and click handling.
			view.onTouchEvent(event)
		}
		// Dragging the header starts from the current windowParams position and moves through
		// setPosition, which clamps and saves it.
		rootView!!.findViewById<View>(R.id.window_header).registerDraggableTouchListener(
			{ Point(windowParams.x, windowParams.y) },
			{ x, y -> setPosition(x, y) })
		// The icon is kept here because a remote talk sets it to null, and both end paths restore
		// it from this field.
		cachedIcon = recordButton.icon

		PTTListeners.remoteStartTalk
				.filter { it.talkTarget == service.savedTalkTarget.value }
				.onEach {
					Ln.d("remote start talk " + it)
					recordButton.icon = null
					recordButton.text = it.user.displayName
					// A negative value makes showTimerText hide the timer and show the drag
					// handle.
					showTimerText(-2)
					setTitle(it.talkTarget)
				}
				.launchIn(floatingScope!!)

		PTTListeners.audioFinishedPlaying
				.filter { it == pendingAudioSourceId }
				.onEach {
					Ln.d("pending audio finished playing " + it)
					recordButton.text = ""
					recordButton.icon = cachedIcon
					pendingAudioSourceId = 0
				}
				.launchIn(floatingScope!!)

		// With unplayed bytes the speaker's name stays until that audio finishes; otherwise the
		// button is reset at once.
		PTTListeners.remoteEndTalk
				.onEach {
					Ln.d("remoteEndTalk " + it)
					if (it.talkTarget == service.savedTalkTarget.value) {
						if (it.unplayedBytes > 0) {
							pendingAudioSourceId = it.id
						} else {
							recordButton.text = ""
							recordButton.icon = cachedIcon
						}
					}
				}
				.launchIn(floatingScope!!)

		service.oneToOneModel.oneToOneTimerValue
				.onEach {
					Ln.d("ONEDEBUG timer value " + it)
					showTimerText(it)
				}
				.launchIn(floatingScope!!)

		service.savedTalkTarget
			.onEach {
				// Clearing the pending id on a target change means a later audio-finished event
				// for the old target no longer resets the button.
				recordButton.isPressed = false
				pendingAudioSourceId = 0
				setTitle(it)
			}
			.launchIn(floatingScope!!)
	}

	/**
	 * Converts dp to pixels with the display density, so 120 dp at density 2.0 gives 240 px. The
	 * stored position is used only when both values are non-negative; otherwise the window is
	 * centred, so a 1080 px wide screen and a 240 px window give x = 420.
	 */
	private fun calculateSizeAndPosition(
		params: WindowManager.LayoutParams,
		dpWidth: Int,
		dpHeight: Int
	) {
		val metrics = currentDisplayMetrics
		screenHeightPx = metrics.heightPixels
		screenWidthPx = metrics.widthPixels

		params.gravity = Gravity.TOP or Gravity.LEFT
		val density = metrics.density
		val pixelWidth = (dpWidth * density).toInt()
		params.width = pixelWidth
		params.height = (dpHeight * density).toInt()
		windowWidthPx = pixelWidth
		windowHeightPx = params.height

		val prefs = PTTPrefs.privatePrefs
		val storedX = prefs.getInt("PREF_FLOATING_POS_X", -1)
		val storedY = prefs.getInt("PREF_FLOATING_POS_Y", -1)
		if (storedX >= 0 && storedY >= 0) {
			params.x = storedX
			params.y = storedY
		} else {
			Ln.d("No values saved yet, putting window in middle")
			params.x = (metrics.widthPixels - params.width) / 2
			params.y = (metrics.heightPixels - params.height) / 2
		}
	}

	private val currentDisplayMetrics: DisplayMetrics
		get() {
			val metrics = DisplayMetrics()
			windowManager.defaultDisplay.getMetrics(metrics)
			return metrics
		}

	private fun initWindowParams() {
		calculateSizeAndPosition(windowParams, 120, 120)
	}

	private val recordButton: MaterialButton
		get() = rootView!!.findViewById(R.id.recordButton)

	private val timerText: TextView
		get() = rootView!!.findViewById(R.id.timerText)

	private val dragHandle: ShapeableImageView
		get() = rootView!!.findViewById(R.id.dragHandle)

	/**
	 * The model's start value leaves the views unchanged. Other values show whole seconds, padded
	 * to two characters below ten, so 9500 gives " 9" and 12000 gives "12".
	 */
	private fun showTimerText(millis: Long) {
		if (millis == service.oneToOneModel.startValue) {
			return
		}
		if (millis < 0) {
			timerText.visibility = View.GONE
			dragHandle.visibility = View.VISIBLE
		} else {
			timerText.visibility = View.VISIBLE
			dragHandle.visibility = View.GONE
			val seconds = millis / 1000
			if (seconds < 10) {
				timerText.text = " " + seconds
			} else {
				timerText.text = seconds.toString()
			}
		}
	}

	private fun setTitle(target: TalkTarget?) {
		// The icon changes only without the TALK_BARS feature, and a target that is neither group
		// nor user keeps the previous icon.
		if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.TALK_BARS)) {
			if (target == null) {
				dragHandle.setImageResource(R.drawable.baseline_drag_handle_24)
			} else if (target.isGroup) {
				dragHandle.setImageResource(R.drawable.ic_group_black_24dp)
			} else if (target.isUser) {
				dragHandle.setImageResource(R.drawable.ic_person_black_24dp)
			}
		}
		rootView?.apply {
			findViewById<TextView>(R.id.window_title)?.apply {
				// A null target, or one that is neither group nor user, shows the app name.
				text = if (target == null || !target.isGroup && !target.isUser) {
					service.getString(R.string.app_name)
				} else {
					target.displayName
				}
			}
		}
	}

	/**
	 * Set the position of the upper left corner of the window.
	 * @param x The x coordinate in pixels.
	 * @param y The y coordinate in pixels.
	 */
	private fun setPosition(x: Int, y: Int) {
		// Clamp new x and y so they don't get dragged out of screen.
		val newX = MathUtils.clamp(x, 0, screenWidthPx - windowWidthPx)
		val newY = MathUtils.clamp(y, 0, screenHeightPx - windowHeightPx)

		// An unchanged position skips both the layout update and the prefs write.
		if (windowParams.x == newX && windowParams.y == newY) return

		windowParams.x = newX
		windowParams.y = newY

		update()
	}

	private fun update() {
		try {
			windowManager.updateViewLayout(rootView, windowParams)
			// The position is saved only when updateViewLayout returns without throwing; a failure
			// is only logged.
			PTTPrefs.privatePrefs.edit()
				.putInt("PREF_FLOATING_POS_X", windowParams.x)
				.putInt("PREF_FLOATING_POS_Y", windowParams.y)
				.apply()
		} catch (e: Exception) {
			Ln.e(e, "updateViewLayout error")
		}
	}

	fun open() {
		// Only the first open sizes the window. Each open after a close inflates the view again
		// and reuses the params.
		if (rootView == null) {
			initWindowParams()
		}
		if (floatingScope == null) {
			initWindow()
		}
		Ln.d("Opening")
		try {
			// A failed addView is logged, and the collectors started by initWindow keep running.
			windowManager.addView(rootView, windowParams)
		} catch (e: Exception) {
			Ln.e(e, "Open failed")
		}
	}

	fun close() {
		Ln.d("closing")
		floatingScope?.cancel()
		// Setting the scope to null makes the next open() call initWindow, which inflates a new
		// view.
		floatingScope = null
		try {
			windowManager.removeView(rootView)
		} catch (e: Exception) {
			Ln.e(e, "close failed")
		}
	}

	fun onConfigurationChanged() {
		val metrics = currentDisplayMetrics

		// Keep the window at the same relative position on the resized screen.
		val relativePosX: Double = windowParams.x.toDouble() / (screenWidthPx - windowWidthPx)
		val postRotateX = (relativePosX * (metrics.widthPixels - windowWidthPx)).toInt()

		val relativePosY: Double = windowParams.y.toDouble() / (screenHeightPx - windowHeightPx)
		val postRotateY = (relativePosY * (metrics.heightPixels - windowHeightPx)).toInt()

		// Screen sizes are updated before setPosition so its clamp uses the new bounds.
		screenWidthPx = metrics.widthPixels
		screenHeightPx = metrics.heightPixels

		setPosition(postRotateX, postRotateY)
	}

	companion object {
		fun prepareMenu(menu: Menu) {
			// The hide item shows when the floating button setting is on, and the add item shows
			// when it is off and the app is not in kiosk mode.
			val fpttButtonPref = PTTPrefs
				.getBoolean(PTTPrefs.PREF_floatingPTTButton)

			val forced = PTTPrefs.AppSettings.forcedSettings
				.containsKey(PTTPrefs.PREF_floatingPTTButton.key)
			val hideFloatingButton = menu.findItem(R.id.mnuHideFloatingPTTButton)
			// Neither menu item is shown when the setting is forced.
			hideFloatingButton?.isVisible = !forced && fpttButtonPref

			val addFloatingButton = menu.findItem(R.id.menuAddFloatingButton)
			addFloatingButton?.isVisible = !forced && !fpttButtonPref
				&& !PTTPrefs.isKiosk
		}
	}
}
