/*
 * Shows a one-to-one or group conversation in a WebView page loaded from assets. Each ChatMessage
 * becomes a JavaScript call, addMeText or addOtherText, which the page renders. Messages arrive
 * through Messageable.tailMessages into a capped list; while the WebView does not exist yet, as
 * during newInstance, they are only buffered, and addMessages replays the whole list once the page
 * finishes loading. Bodies with known prefixes become video, image, audio or map-link HTML, and
 * everything else becomes linkified text, escaped to sit inside single-quoted script strings. The
 * input row sends text or opens an attachment menu through the host activity's
 * ChatFragmentCallback, and link clicks open map, dialler, mail or image activities.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.TextWatcher
import android.text.util.Linkify
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar

import androidx.core.math.MathUtils
import androidx.core.text.TextUtilsCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.wt.poclite.applentiui.ManDownMapActivity
import com.wt.poclite.data.ChatMessage
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.MandownMessage
import com.wt.poclite.service.MediaUploader
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.SosMessage
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.service.launchOnEach

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.util.LinkedList
import java.util.Locale
import java.util.Scanner

import kotlin.math.roundToInt

import roboguice.util.Ln

/**
 * Chat view for a user or a group
 */
class WebChatFragment : Fragment() {
    /**
     * Null until onCreateView runs; addMessage and scrollDown do nothing while it is null.
     */
    private var webView: WebView? = null
    /**
     * Oldest message first. The last element is the anchor passed to tailMessages on the next
     * fetch, and onNewMessage trims the list from the front at about 200 entries.
     */
    private val messages = LinkedList<ChatMessage>()

    private var disableAttachments: Boolean = false

    /**
     * Built in onCreate as "user@domain". It is compared with each sender's uid to choose
     * own-message or other-message styling.
     */
    private var myUID: String? = null
    private var textSize = 0f
    private val dateFormatter = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.MEDIUM
    )
    /**
     * At most one of groupuri and useruri is set, depending on which newInstance argument was
     * given. Whichever is set decides which send callback runs.
     */
    private var groupuri: String? = null
    private var useruri: String? = null
    lateinit var mCallback: ChatFragmentCallback
    /**
     * Set by disableTouch; while true the send/attach button ignores clicks.
     */
    private var mTouchDisabled = false

    companion object {
        /**
         * Messages are fetched here, before the fragment has a view, so they sit in the buffer
         * until the page loads. Only this overload sets disableAttachments; the other one leaves
         * it false.
         */
        fun newInstance(context: Context, user: PTTUser, disableAttachments: Boolean): WebChatFragment {
            val f = WebChatFragment()
            f.onNewMessage(context, user)
            val args = Bundle()
            args.putString("useruri", user.uid)
            args.putBoolean("disableAttachments", disableAttachments)
            f.arguments = args
            return f
        }

        fun newInstance(
            context: Context,
            group: PTTGroup?,
            user: PTTUser?,
        ): WebChatFragment {
            val f = WebChatFragment()
            val args = Bundle()
            // Exactly one of user and group must be non-null. Passing both or neither throws
            // IllegalArgumentException.
            if (user != null && group == null) {
                args.putString("useruri", user.uid)
                f.onNewMessage(context, user)
            } else if (user == null && group != null) {
                args.putString("groupuri", group.id)
                f.onNewMessage(context, group)
            } else {
                throw IllegalArgumentException("Bad params $group $user")
            }
            f.arguments = args
            return f
        }

        fun convertStreamToString(inputStream: InputStream): String {
            // "\\A" matches only at the start of input, so the single token is the whole stream;
            // an empty stream gives "".
            val s = Scanner(inputStream).useDelimiter("\\A")
            return if (s.hasNext()) s.next() else ""
        }

        /**
         * Page template shared by all instances. It is read once, and the layout direction of the
         * default locale at that first read decides whether the LTR or RTL file is used.
         */
        private var blankchat: String? = null

        /**
         * Gives the label and icon used to summarise a message outside the chat view. A tag counts
         * only when followed by a space and "http"; for example, "IMG_WITH_THUMB http…" gives the
         * image label, while plain text is returned unchanged with the chat icon.
         */
        fun parseMessageForPopup(msg: String, context: Context): Pair<String, Int> {
            return when {
                msg.startsWith("VID_WITH_THUMB http") ->
                    Pair(context.getString(R.string.video), R.drawable.baseline_video_library_24)
                msg.startsWith("IMG_WITH_THUMB http") ->
                    Pair(context.getString(R.string.image_message), R.drawable.baseline_image_24)
                msg.startsWith("WT_AUDIO_CLIP http") ->
                    Pair(context.getString(R.string.audio_clip_title), R.drawable.baseline_audio_file_24)
                else ->
                    Pair(msg, R.drawable.baseline_chat_24)
            }
        }
    }

    /**
     * Returns null when the size is missing or out of range, so buildJavascriptFunction falls back
     * to linkified text.
     */
    private fun parseVidWithThumb(splitMsg: Array<String>): String? {
        // splitMsg holds the tag, the full-size URL and the thumbnail URL;
        // the thumbnail name carries the size as _<width>x<height>_
        val tokens = splitMsg[2].split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (tokens.size < 3) {
            return null
        }
        val widthHeight = tokens[tokens.size - 2].split("x".toRegex(), limit = 2).toTypedArray()
        if (widthHeight.size != 2) {
            return null
        }
        try {
            val width = widthHeight[0].toInt()
            val height = widthHeight[1].toInt()
            // Accepts widths 1 to 511 and heights 1 to 1023.
            if (width <= 0 || height <= 0 || width >= 512 || height >= 1024) {
                return null
            }
            var fullsize = splitMsg[1].replace(
                "^http.*/android".toRegex(), PTTPrefs.AppSettings.webRoot
            )
            Ln.d("FULLSIZE $fullsize")
            var thumbnail = splitMsg[2].replace(
                "^http.*/android".toRegex(), PTTPrefs.AppSettings.webRoot
            )
            Ln.d("THUMB $thumbnail")
            return """
                |<video width="$width" height="$height" poster="${escapeHtmlAttribute(thumbnail)}" controls preload="metadata">
                |<source src="${escapeHtmlAttribute(fullsize)}" type="video/mp4"/>
                |<img width="$width" height="$height" src="${escapeHtmlAttribute(thumbnail)}" />
                |</video>
            """.trimMargin()
        } catch (e: NumberFormatException) {
            Ln.e(e, "Could not parse width/height from %s", tokens[tokens.size - 2])
            return null
        }
    }

    private fun parseImgWithThumb(splitMsg: Array<String>): String {
        // splitMsg holds the tag, the full-size URL and the thumbnail URL;
        // the thumbnail name carries the size as _<width>x<height>_
        val tokens = splitMsg[2].split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Parsing works as in parseVidWithThumb, but every failure falls back to fullsizeImage, so
        // this method never returns null.
        if (tokens.size < 3) {
            return fullsizeImage(splitMsg)
        }
        val widthHeight = tokens[tokens.size - 2].split("x".toRegex(), limit = 2).toTypedArray()
        if (widthHeight.size != 2) {
            return fullsizeImage(splitMsg)
        }
        try {
            val width = widthHeight[0].toInt()
            val height = widthHeight[1].toInt()
            if (width <= 0 || height <= 0 || width >= 512 || height >= 1024) {
                return fullsizeImage(splitMsg)
            }
            var fullsize = splitMsg[1].replace(
                "^http.*/android".toRegex(), PTTPrefs.AppSettings.webRoot
            )
            var thumbnail = splitMsg[2].replace(
                "^http.*/android".toRegex(), PTTPrefs.AppSettings.webRoot
            )
            return """
                |<a href="${escapeHtmlAttribute(fullsize)}">
                |<img width="$width" height="$height" src="${escapeHtmlAttribute(thumbnail)}"/>
                |</a>
                |""".trimMargin()
        } catch (e: NumberFormatException) {
            Ln.e(e, "Could not parse width/height from %s", tokens[tokens.size - 2])
            return fullsizeImage(splitMsg)
        }
    }

    /**
     * Uses both URLs exactly as received, without the webRoot rewrite. Because the image height is
     * unknown beforehand, the page calls scrollDown() once the image has loaded.
     */
    private fun fullsizeImage(splitMsg: Array<String>): String {
        return "<a href=\"" + escapeHtmlAttribute(splitMsg[1]) + "\"><img " +
                "onload=\"scrollDown();\" src=\"" + escapeHtmlAttribute(splitMsg[2]) +
                "\"/></a>"
    }

    private fun parseAudioClip(fullsize: String): String {
        return """
            |<audio controls controlslist="nodownload" preload="metadata" style="margin-inline: 32px">
            |<source src="${escapeHtmlAttribute(fullsize)}" type="audio/ogg"/>
            |</audio>
        """.trimMargin()
    }

    /**
     * Each recognised prefix either yields HTML and marks the result valid, or marks it invalid on
     * a parse failure; invalid or unrecognised bodies are then rendered as linkified plain text.
     */
    private fun buildJavascriptFunction(m: ChatMessage): String {
        var message: String?
        val valid: Boolean
        when {
            m.message.startsWith("VID_WITH_THUMB http") -> {
                Ln.d("VID MESSAGE: ${m.message}")
                // With limit 3 the body splits into the tag, the full-size URL and the remainder
                // as the thumbnail. Fewer than three parts means no thumbnail, and the message is
                // shown as text.
                val tokens = m.message.split(" ".toRegex(), limit = 3).toTypedArray()
                if (tokens.size != 3) {
                    message = null
                    valid = false
                } else {
                    val vidmsg = parseVidWithThumb(tokens)
                    if (vidmsg == null) {
                        valid = false
                        message = null
                    } else {
                        valid = true
                        message = vidmsg
                    }
                }
            }
            m.message.startsWith("IMG_WITH_THUMB http") -> {
                val tokens = m.message.split(" ".toRegex(), limit = 3).toTypedArray()
                if (tokens.size != 3) {
                    message = null
                    valid = false
                } else {
                    message = parseImgWithThumb(tokens)
                    valid = true
                }
            }
            m.message.startsWith("WT_AUDIO_CLIP http") -> {
                val tokens = m.message.split(" ".toRegex(), limit = 2).toTypedArray()
                if (tokens.size != 2) {
                    message = null
                    valid = false
                } else {
                    message = parseAudioClip(tokens[1])
                    valid = true
                }
            }
            SosMessage.isSosMessage(m.message) -> {
                val msg = SosMessage.newMessage(m.user.id, m.user.displayName, m.message, 0)
                val text = getString(R.string.SosMessage)
                if (msg == null) {
                    message = null
                    valid = false
                } else {
                    message = if (msg.accuracy > 0) {
                        String.format(
                            Locale.ROOT,
                            "<big><a href=\"map://mandown/" +
                                    "location?lat=%1\$f&lon=%2\$f" +
                                    "&oneShotUid=%3\$s&acc=%4\$d&time=%5\$d" +
                                    "\">%6\$s %1\$f %2\$f</a></big>",
                            msg.lat,
                            msg.lon,
                            escapeHtmlAttribute(m.user.id),
                            msg.accuracy,
                            msg.time,
                            text
                        )
                    } else {
                        "<big>$text</big>"
                    }
                    valid = true
                }
            }
            // Same handling as the SOS branch, with the man-down label instead.
            MandownMessage.isMandownMessage(m.message) -> {
                val msg = MandownMessage.newMessage(m.user.id, m.user.displayName, m.message, 0)
                val text = getString(R.string.ManDownMessage)
                if (msg == null) {
                    message = null
                    valid = false
                } else {
                    message = if (msg.accuracy > 0) {
                        String.format(
                            Locale.ROOT,
                            "<big><a href=\"map://mandown/" +
                                    "location?lat=%1\$f&lon=%2\$f" +
                                    "&oneShotUid=%3\$s&acc=%4\$d&time=%5\$d" +
                                    "\">%6\$s %1\$f %2\$f</a></big>",
                            msg.lat,
                            msg.lon,
                            escapeHtmlAttribute(m.user.id),
                            msg.accuracy,
                            msg.time,
                            text
                        )
                    } else {
                        "<big>$text</big>"
                    }
                    valid = true
                }
            }
            else -> {
                message = null
                valid = false
            }
        }
        // Linkify adds spans for web URLs, phone numbers and e-mail addresses; Html.toHtml then
        // writes those spans as anchors and escapes the rest of the text.
        if (!valid) {
            val text =
                SpannableString(m.message)
            Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES)
            message = Html.toHtml(text)
            Ln.i("TEXT $message")
        }
        // A JavaScript string literal cannot hold a raw line break, so newlines are removed.
        message = message?.replace("\n".toRegex(), "")
        // Keep backslashes literal inside the javascript string
        message = message?.replace("\\", "\\\\")
        // Apostrophes become &#39; so they cannot end the single-quoted script argument; for
        // example, "it's" becomes "it&#39;s".
        message = message?.replace("'".toRegex(), "&#39;")
        // escapeHtml already turns apostrophes into &#39;; doubling backslashes keeps them literal
        // in the script string.
        val displayName = escapeHtml(m.user.displayName).replace("\\", "\\\\")
        val function: String = if (m.user.uid == myUID) {
            String.format(
                Locale.ROOT,
                "addMeText('%s', '%s', '%s', %d);",
                message,
                displayName,
                dateFormatter.format(m.date),
                m.longtime
            )
        } else {
            // colorHue goes in with %f under Locale.ROOT, so it always uses a dot decimal in the
            // generated script.
            String.format(
                Locale.ROOT,
                "addOtherText('%s', '%s', '%s', %d, %f);",
                message,
                displayName,
                dateFormatter.format(m.date),
                m.longtime,
                m.user.colorHue
            )
        }
        return function
    }

    /**
     * Appends only messages newer than the last buffered one and, when the view exists, shows each
     * one immediately through addMessage.
     */
    fun onNewMessage(context: Context, mg: Messageable) {
        var count = 0
        var nMessages = messages.size
        // With an empty buffer the whole tail is requested by passing null. A null result from
        // tailMessages throws at the !!.
        val newMessages =
            if (messages.isEmpty()) mg.tailMessages(null, context)!! else mg.tailMessages(
                messages.last,
                context
            )!!
        for (m in newMessages) {
            // Control messages with these prefixes are skipped and never shown.
            if ((m.message.startsWith("ONETOONE_MODE_")
                        || m.message.startsWith("WT_PTT_MESSAGE"))
            ) {
                continue
            }
            // For example, "Man down, send help to A, B, C, D" splits into four blocks and becomes
            // "WT_MANDOWN_MESSAGE A, B, C, D". Two blocks are padded with "0", "0". Any other
            // count drops the message.
            if (m.message.startsWith("Man down, send help to ")) {
                // Plain-text man down message, convert it to the WT_MANDOWN_MESSAGE format
                val msgBlocks = m.message.substring("Man down, send help to ".length)
                    .split(", ".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray<String>()
                val message: ChatMessage = if (msgBlocks.size >= 4) {
                    val parsed = String.format(
                        Locale.ROOT,
                        "WT_MANDOWN_MESSAGE %s, %s, %s, %s",
                        msgBlocks[0],
                        msgBlocks[1],
                        msgBlocks[2],
                        msgBlocks[3]
                    )
                    ChatMessage.newMessage(m.user, m.longtime, parsed)
                } else if (msgBlocks.size == 2) {
                    // Message has basic information
                    val parsed = String.format(
                        Locale.ROOT,
                        "WT_MANDOWN_MESSAGE %s, %s, %s, %s",
                        msgBlocks[0],
                        msgBlocks[1],
                        "0",
                        "0"
                    )
                    ChatMessage.newMessage(m.user, m.longtime, parsed)
                } else {
                    Ln.e("MANDEBUG malformed message")
                    continue
                }
                addMessage(message)
                messages.add(message)
                continue
            }
            addMessage(m)
            messages.add(m)
            count += 1
            nMessages += 1
            // Once the running size passes 200, each further ordinary message pops the oldest
            // entry.
            if (nMessages > 200) {
                Ln.d("Too many messages, removing one")
                messages.pop()
            }
        }
        // The view scrolls only when at least one ordinary message was added in this call.
        if (count > 0) {
            Ln.i("WEBDEBUG Added %d message(s) to group", count)
            scrollDown()
        } else {
            Ln.d("WEBDEBUG No messages to add")
        }
    }

    /**
     * If both URIs were set, useruri would win; newInstance sets only one.
     */
    val uri: String? get() {
        if (null != useruri) return useruri
        return if (null != groupuri) groupuri else null
    }

    /**
     * Replays the whole buffer as a single javascript: URL ending in callBack(). onPageFinished
     * calls it, so messages buffered before the page existed appear once it loads.
     */
    fun addMessages() {
        if (messages.size == 0) return
        val sb = StringBuilder()
        sb.append("javascript:")
        for (message in messages) {
            sb.append(buildJavascriptFunction(message))
        }
        sb.append("callBack();")
        Ln.d("WEBDEBUG Executing %s", sb.toString())
        webView?.loadUrl(sb.toString())
    }

    /**
     * Does nothing before the WebView exists; the caller still stores the message, so addMessages
     * shows it later.
     */
    private fun addMessage(message: ChatMessage) {
        if (null == webView) return
        Ln.d("WEBDEBUG adding message %s", message)
        val js = String.format(
            Locale.ROOT,
            "javascript:%s%s",
            buildJavascriptFunction(message),
            "callBack();"
        )
        Ln.d("WEBDEBUG Executing %s", js)
        webView?.loadUrl(js)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View
        // On InflateException the error layout is returned, and no listeners or WebView are set
        // up, so webView stays null.
        rootView = try {
            inflater.inflate(R.layout.webchatfragment, container, false)
        } catch (e: InflateException) {
            return inflater.inflate(R.layout.error_view, container, false)
        }

        val etmsg = rootView.findViewById<EditText>(R.id.etgroupchatmessage)
        val sendButton = rootView.findViewById<ImageButton>(R.id.sendButton)
        etmsg.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The icon switches to send when there is text or when attachments are disabled.
                // The tag stops the animation from replaying on every keystroke, and the click
                // handler reads the tag to pick its action.
                if (s.isNotEmpty() || disableAttachments) {
                    sendButton.apply {
                        if (tag != "SEND") {
                            imageViewAnimatedChange(
                                sendButton,
                                R.drawable.ic_stc_send
                            )
                            tag = "SEND"
                        }
                    }
                } else {
                    sendButton.apply {
                        if (tag != "ATTACH") {
                            imageViewAnimatedChange(
                                sendButton,
                                R.drawable.ic_attach_file_black_24dp
                            )
                            tag = "ATTACH"
                        }
                    }
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        sendButton.setOnClickListener(View.OnClickListener() {
            if (mTouchDisabled) {
                Ln.d("PROXIMDEBUG not processing click, touch disabled")
                return@OnClickListener
            }
            val tag = it.tag
            if (tag == "SEND") {
                val message = etmsg.text.toString()
                Ln.d("Sending message: $message")
                // Only one URI is non-null, so exactly one send callback runs before the field is
                // cleared.
                if (null != groupuri) mCallback.onSendGroupMessage(
                    groupuri!!,
                    message
                )
                if (null != useruri) mCallback.onSendOneToOneMessage(
                    useruri!!,
                    message
                )
                etmsg.setText("")
            } else if (tag == "ATTACH") {
                val popup = PopupMenu(rootView.context, sendButton)
                popup.inflate(R.menu.menu_camera_gallery)
                // The camera item is hidden when the app settings report no camera.
                if (!PTTPrefs.AppSettings.hasCamera) {
                    popup.menu.findItem(R.id.mnuCamera).setVisible(false)
                }
                popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener {
                        menuItem -> when {
                            menuItem.itemId == R.id.mnuCamera -> { mCallback.dispatchTakePictureIntent(); true }
                            menuItem.itemId == R.id.mnuGalleryVideo -> { mCallback.dispatchGalleryVideoPick(true); true }
                            menuItem.itemId == R.id.mnuGalleryImages -> { mCallback.dispatchGalleryImagesPick(true); true }
                            menuItem.itemId == R.id.mnuAudioClip -> { mCallback.dispatchAudioClipPick(); true }
                            menuItem.itemId == R.id.mnuVideo -> { mCallback.dispatchVideoPick(); true }
                            else -> false
                        }})
                // setForceShowIcon exists only from API 29, so older devices show the menu without
                // icons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    popup.setForceShowIcon(true)
                }
                popup.show()
            }
        })
        // Hide the keyboard
        (etmsg.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(etmsg.windowToken, 0)
        webView = rootView.findViewById<WebView>(R.id.webview)
        // resumeTimers resumes JavaScript timers, which apply to every WebView in the process.
        webView!!.resumeTimers()
        webView!!.webViewClient = myWebViewClient
        webView!!.setBackgroundColor(Color.argb(1, 0, 0, 0))
        webView!!.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        webView!!.settings.javaScriptEnabled = true
        // textSize was clamped to 12–22 in onCreate, which always runs before this method.
        webView!!.settings.defaultFontSize = textSize.roundToInt()
        webView!!.settings.defaultFixedFontSize = textSize.roundToInt()
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Ln.d(
                    "WEBDEBUG Console " + consoleMessage.message() + " line " + consoleMessage.lineNumber()
                )
                // Returning true marks the console message as handled once it is logged.
                return true
            }
        }
        // Page scripts reach JsInterface as window.android; its messageAdded triggers scrollDown.
        webView!!.addJavascriptInterface(jsInterface, "android")
        if (null == blankchat) {
            var inputStream: InputStream? = null
            try {
                // The RTL template is used when the default locale writes right to left.
                inputStream = if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                    requireActivity().assets.open("chat/blankchat.html")
                } else {
                    requireActivity().assets.open("chat/blankchat-rtl.html")
                }
                blankchat = convertStreamToString(inputStream)
            } catch (e: IOException) {
                Ln.e(e, "chat/blankchat.html")
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) { /* ignore */
                }
            }
        }
        if (null != blankchat) {
            // The asset base URL lets relative references in the page resolve to files under
            // assets. If the template could not be read, nothing loads and onPageFinished never
            // replays the buffer.
            webView!!.loadDataWithBaseURL(
                "file:///android_asset/", blankchat, "text/html", "utf-8", null
            )
        }
        return rootView
    }

    // Do not add any UI manipulation here!
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opening a group chat calls SqliteHelper.removeGroupMsg for that group's id.
        groupuri = requireArguments().getString("groupuri")
        if (!groupuri.isNullOrEmpty()) {
            SqliteHelper.removeGroupMsg(groupuri!!)
        }
        useruri = requireArguments().getString("useruri")
        disableAttachments = requireArguments().getBoolean("disableAttachments")
        textSize = PTTPrefs.getInteger(PTTPrefs.PREF_chatFontSize).toFloat()
        // Out-of-range font sizes are pulled into range; 30 becomes 22 and 8 becomes 12.
        textSize = MathUtils.clamp(textSize, 12f, 22f)
        myUID = String.format(
            Locale.ROOT,
            "%s@%s",
            PTTPrefs.getString(PTTPrefs.PREF_user),
            PTTPrefs.getString(PTTPrefs.PREF_authDomain)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The progress bar is visible while the upload state reports true. The safe call covers
        // the error layout, which may have no progress bar.
        launchOnEach(MediaUploader.ongoingMediaUpload, this) { ongoing ->
            view.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                if (ongoing) View.VISIBLE else View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement ChatFragmentCallback; if it does not, a
        // ClassCastException naming the activity is thrown.
        mCallback = try {
            activity as ChatFragmentCallback
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement ChatFragmentCallback")
        }
    }

    /**
     * WebView calls must run on the UI thread, and this is called from the JavaScript interface
     * thread and from message callbacks, so the work is posted with runOnUiThread.
     */
    fun scrollDown() {
        Ln.d("WEBDEBUG Scrolling down")
        activity?.runOnUiThread {
            Ln.d("WEBDEBUG Scrolling down")
            webView?.evaluateJavascript("javascript:scrollDown()") { s -> Ln.d("Evaluate result $s") }
        }
    }

    //  Prevent users from clicking on buttons while proximity sensor
    //  disabling the display (covering the screen with the ear)
    //  Reenable them when display gets enabled again.
    fun disableTouch() {
        Ln.d("PROXIMDEBUG disabling touch")
        mTouchDisabled = true
    }

    fun enableTouch() {
        Ln.d("PROXIMDEBUG enabling touch")
        mTouchDisabled = false
    }

    /**
     * The gallery dispatch methods default force to false; this fragment always passes true.
     */
    interface ChatFragmentCallback {
        fun onSendOneToOneMessage(partnerUid: String, message: String)
        fun onSendGroupMessage(groupUri: String, message: String)
        fun dispatchTakePictureIntent()
        fun dispatchGalleryVideoPick(force: Boolean = false)
        fun dispatchGalleryImagesPick(force: Boolean = false)
        fun dispatchAudioClipPick()
        fun dispatchVideoPick()
    }

    private val jsInterface = JsInterface()

    private val myWebViewClient: WebViewClient = object : WebViewClient() {
        // Any certificate error cancels the request, and the resource is not loaded.
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Ln.d("WEBDEBUG Rejecting certificate " + error.certificate)
            handler.cancel()
        }

        // This runs off the UI thread, so the blocking Glide get() waits there. URLs matched by
        // CachableImage are loaded through Glide with full disk caching and re-encoded; returning
        // null, including after any exception, lets the WebView fetch the URL itself.
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Serve cacheable images through Glide
            var resource: WebResourceResponse? = null
            try {
                val url = (request.url.toString()).lowercase(Locale.ROOT)
                CachableImage.getMatchingImage(url)?.let {
                    val bitmap = Glide.with(view).asBitmap().diskCacheStrategy(
                        DiskCacheStrategy.ALL
                    ).load(request.url).submit().get()
                    val mime = it.getMimeType()
                    val inputStream = getBitmapInputStream(bitmap, it.getCompressFormat())
                    resource = WebResourceResponse(mime, "UTF-8", inputStream)
                }
            } catch (x: Exception) {
                Ln.e(x, "Glide failure " + request.url)
            }
            return resource
        }

        // Catches IllegalStateException, as thrown for example by getString when the fragment is
        // no longer attached.
        override fun onPageFinished(view: WebView, url: String) {
            try {
                addMessages()
            } catch (e: IllegalStateException) {
                Ln.e(e, "No context?")
            }
        }

        override fun onLoadResource(view: WebView, url: String) {
        }

        // The default implementation of this overload forwards to the String overload below, so
        // both paths share its routing.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        // Returning true stops the WebView from navigating; every non-null URL is handled here
        // while the fragment is attached.
        override fun shouldOverrideUrlLoading(webView: WebView, url: String?): Boolean {
            Ln.d("WEBDEBUG shouldOverrideUrlLoading $url")
            if (null == url) {
                return false
            }
            val activity = activity ?: return false
            if (url.startsWith("map://mandown/")) {
                val uri = Uri.parse(url)
                try {
                    // Missing parameters default to 0. A malformed number is logged and nothing
                    // opens, but the link still counts as handled.
                    val latitude = (uri.getQueryParameter("lat") ?: "0").toDouble()
                    val longitude = (uri.getQueryParameter("lon") ?: "0").toDouble()
                    val accuracy = (uri.getQueryParameter("acc") ?: "0").toLong()
                    val time = (uri.getQueryParameter("time") ?: "0").toLong()
                    val oneShotUid = uri.getQueryParameter("oneShotUid")
                    val intent = Intent(activity, ManDownMapActivity::class.java)
                    val bundle = Bundle()
                    bundle.putDouble("lat", latitude)
                    bundle.putDouble("lon", longitude)
                    bundle.putLong("accuracy", accuracy)
                    bundle.putString("oneShotUid", oneShotUid)
                    bundle.putLong("time", time)
                    intent.replaceExtras(bundle)
                    startActivity(intent)
                } catch (e: NumberFormatException) {
                    Ln.e(e, "Bad doubles")
                } catch (e: IllegalStateException) {
                    Ln.e(e, "Illegal state")
                }
                return true
            }
            if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                Ln.d("Launcing ACTION_VIEW for tel/mailto uri $url")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
            // Every URL that is not a map, tel or mailto link opens DownloadImageActivity.
            startActivity(DownloadImageActivity.newInstance(activity, url))
            return true
        }
    }

    inner class JsInterface {
        @JavascriptInterface
        fun messageAdded() {
            Ln.d("WEBDEBUG javascript execution finished")
            scrollDown()
        }
    }

    private fun escapeHtml(s: CharSequence): String {
        val out = StringBuilder()
        withinStyle(out, s, 0, s.length)
        return out.toString()
    }

    private fun escapeHtmlAttribute(s: CharSequence): String {
        // Attr is withing a html tag, so including space is ok
        val out = StringBuilder()
        withinAttribute(out, s, 0, s.length)
        return out.toString()
    }

    /**
     * Escapes only <, " and &, which is enough inside a double-quoted attribute; for example,
     * a&b"c becomes a&amp;b&quot;c.
     */
    private fun withinAttribute(out: StringBuilder, text: CharSequence, start: Int, end: Int) {
        var i = start
        while (i < end) {
            val c = text[i]
            when (c) {
                '<' -> out.append("&lt;")
                '"' -> out.append("&quot;")
                '&' -> out.append("&amp;")
                else -> out.append(c)
            }
            i++
        }
    }

    /**
     * Escapes for element text. A run of n spaces becomes n-1 "&nbsp;" followed by one space, so
     * "a   b" gives "a&nbsp;&nbsp; b". Characters outside printable ASCII become numeric
     * references, so 'é' gives "&#233;".
     */
    private fun withinStyle(out: StringBuilder, text: CharSequence, start: Int, end: Int) {
        var i = start
        while (i < end) {
            // Apostrophes also become &#39;, so escaped names cannot end the single-quoted script
            // arguments built in buildJavascriptFunction.
            when (val c = text[i]) {
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '&' -> out.append("&amp;")
                ' ' -> {
                    while (i + 1 < end && text[i + 1] == ' ') {
                        out.append("&nbsp;")
                        i++
                    }
                    out.append(' ')
                }
                '\'' -> out.append("&#39;")
                else -> if (c in ' '..'~') {
                    out.append(c)
                } else {
                    out.append("&#").append(c.code).append(";")
                }
            }
            i++
        }
    }
}

/**
 * The new image is set as soon as the 200 ms fade-out starts, and the 200 ms slide-in is then
 * started on the same view.
 */
internal fun imageViewAnimatedChange(
    v: ImageView, new_image: Int
) {
    val anim_out = AnimationUtils.loadAnimation(v.context, android.R.anim.fade_out)
    anim_out.duration = 200
    val anim_in = AnimationUtils.loadAnimation(v.context, android.R.anim.slide_in_left)
    anim_in.duration = 200
    val anim_listener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            v.setImageResource(new_image)
            v.startAnimation(anim_in)
        }

        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {}
    }
    anim_out.setAnimationListener(anim_listener)
    v.startAnimation(anim_out)
}

/**
 * Re-encodes at quality 80; PNG ignores the quality value. The whole encoded image is held in
 * memory.
 */
internal fun getBitmapInputStream(bitmap: Bitmap, format: Bitmap.CompressFormat): InputStream {
    val bo = ByteArrayOutputStream()
    bitmap.compress(format, 80, bo)
    val bs = bo.toByteArray()
    return ByteArrayInputStream(bs)
}
