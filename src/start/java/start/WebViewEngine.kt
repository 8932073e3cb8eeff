/*
 * The device's WebView engine. Robolectric's WebView only records what the app asks of it, so no
 * page ever shows; here each WebView hands the work to HtmlUnit, a headless browser, on an engine
 * thread beside the main one, as a WebView's renderer works. It loads what the app loads
 * (loadDataWithBaseURL, loadUrl), runs `javascript:` URLs and evaluateJavascript in the page, gives
 * the page the app's @JavascriptInterface objects, tells the WebViewClient when a page starts and
 * finishes, and fetches every request (the page, its images) through the client's
 * shouldInterceptRequest first. The page's visible text (an image as "[image NAME]", NAME its alt
 * or file name) shows in the printed screen and is drawn in the picture; a person's tap on a text
 * or an image of the page is a click for the page's handlers, and a link then goes to the client's
 * shouldOverrideUrlLoading. The start and the tests register it as the WebView's shadow.
 */
package start

import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.htmlunit.BrowserVersion
import org.htmlunit.PromptHandler
import org.htmlunit.StringWebResponse
import org.htmlunit.WebClient
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.WebWindowEvent
import org.htmlunit.WebWindowListener
import org.htmlunit.html.DomNode
import org.htmlunit.html.DomText
import org.htmlunit.html.HtmlAnchor
import org.htmlunit.html.HtmlElement
import org.htmlunit.html.HtmlImage
import org.htmlunit.html.HtmlPage
import org.htmlunit.html.serializer.HtmlSerializerNormalizedText
import org.htmlunit.javascript.host.event.MouseEvent
import org.htmlunit.util.NameValuePair
import org.htmlunit.util.UrlUtils
import org.htmlunit.util.WebConnectionWrapper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class WebViewEngine : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private var browser: WebClient? = null
    private val interfaces = ConcurrentHashMap<String, Any>()
    /** The URL of the page being loaded: its request is the main frame's. */
    @Volatile
    private var mainUrl: String? = null
    /** The page's lines as last read, shown while the engine is busy. */
    @Volatile
    private var lastLines = emptyList<String>()

    companion object {
        private const val TAG = "WebViewEngine"
        /** What the page's interface objects say before a call, through prompt(). */
        private const val BRIDGE = "\u0000javascript-interface:"
        private val engine = Executors.newSingleThreadExecutor { Thread(it, "WebView engine").apply { isDaemon = true } }

        /** A WebView on the screen as text: its page's visible lines under it. */
        fun describe(v: WebView, id: String): String =
            "[web$id]" + ((Shadow.extract<Any>(v) as? WebViewEngine)?.lines() ?: emptyList()).joinToString("") { "\n    \"$it\"" }

        /** A person's tap on the text, alt or image word [target] in one of the [views]' pages; false if no page shows it. */
        fun tap(views: List<View>, target: String): Boolean =
            views.filterIsInstance<WebView>().any { (Shadow.extract<Any>(it) as? WebViewEngine)?.tap(target) == true }

        private fun word(image: HtmlImage) = image.altAttribute.ifBlank { image.srcAttribute.substringBefore('?').substringAfterLast('/') }
    }

    /** The provider draws the page (Chromium's clears willNotDraw, so that onDraw is called). */
    @Implementation
    override fun ensureProviderCreated() {
        super.ensureProviderCreated()
        view.setWillNotDraw(false)
    }

    // ---- what the app asks, on its main thread; the page's work is done on the engine thread ----

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val url = baseUrl ?: "about:blank"
        work { load(url) { c -> c.loadWebResponseInto(StringWebResponse(data ?: "", UrlUtils.toUrlUnsafe(url)), c.currentWindow) } }
    }

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        if (url.startsWith("javascript:")) {
            // As in a browser's address bar, the script of a javascript: URL is percent-decoded first
            val script = Regex("(%[0-9a-fA-F]{2})+").replace(url.substring(11)) { m ->
                String(m.value.chunked(3).map { it.substring(1).toInt(16).toByte() }.toByteArray())
            }
            work { run(script) }
        } else {
            work { load(url) { c -> c.getPage<org.htmlunit.Page>(c.currentWindow, WebRequest(UrlUtils.toUrlUnsafe(url)).apply { additionalHttpHeaders?.let { additionalHeaders.putAll(it) } }) } }
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        work {
            // The callback has the script's value as JSON ("null" for none)
            val json = try {
                run("JSON.stringify((0, eval)(${JSONObject.quote(script)}))") as? String
            } catch (e: Exception) {
                Log.e(TAG, "the page's script failed", e)
                null
            } ?: "null"
            callback?.let { main { it.onReceiveValue(json) } }
        }
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        interfaces[name] = obj
    }

    @Implementation
    override fun removeJavascriptInterface(name: String) {
        super.removeJavascriptInterface(name)
        interfaces.remove(name)
    }

    /** A WebView's frame and size, which its provider (none here) would set: a View's own, as the parent lays it out. */
    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) = reflector(ViewSize::class.java, view).onMeasure(widthSpec, heightSpec)

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = reflector(ViewSize::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    private interface ViewSize {
        @Direct
        fun onMeasure(widthSpec: Int, heightSpec: Int)

        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    /** The page drawn as plain text, in the theme's text colour and the WebView's font size. */
    @Implementation
    protected fun onDraw(canvas: Canvas) {
        val paint = Paint().apply {
            isAntiAlias = true
            color = TextView(view.context).currentTextColor
            textSize = view.settings.defaultFontSize * view.resources.displayMetrics.density
        }
        val width = (view.width - 16).toFloat()
        var y = paint.fontSpacing
        for (line in lines()) {
            var rest = line
            while (rest.isNotEmpty()) {
                val n = paint.breakText(rest, true, width, null).coerceAtLeast(1)
                canvas.drawText(rest, 0, n, 8f, y, paint)
                rest = rest.substring(n)
                y += paint.fontSpacing
            }
        }
    }

    // ---- the engine ----

    private fun work(task: () -> Unit) = engine.execute {
        try {
            task()
        } catch (e: Exception) {
            Log.e(TAG, "the page's work failed", e)
        }
    }

    private fun main(task: () -> Unit) = Handler(Looper.getMainLooper()).post(task)

    private fun page() = browser?.currentWindow?.enclosedPage as? HtmlPage

    private fun client(): WebClient = browser ?: WebClient(BrowserVersion.CHROME).also { c ->
        browser = c
        c.options.isThrowExceptionOnScriptError = false
        c.options.isThrowExceptionOnFailingStatusCode = false
        c.options.isDownloadImages = true
        c.webConnection = object : WebConnectionWrapper(c) {
            override fun getResponse(request: WebRequest): WebResponse = intercept(request) ?: super.getResponse(request)
        }
        // Each new page gets the app's interface objects before its scripts run; their calls come back through prompt()
        c.addWebWindowListener(object : WebWindowListener {
            override fun webWindowOpened(event: WebWindowEvent) {}
            override fun webWindowClosed(event: WebWindowEvent) {}
            override fun webWindowContentChanged(event: WebWindowEvent) {
                val page = event.newPage as? HtmlPage ?: return
                val js = StringBuilder("(function() { function call(o, m, a) { var r = prompt('$BRIDGE' + o + '.' + m, JSON.stringify([].slice.call(a)));")
                    .append(" return r == null ? undefined : JSON.parse(r); }")
                for ((name, obj) in interfaces) {
                    val methods = obj.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.map { it.name }.distinct()
                    js.append(" window[${JSONObject.quote(name)}] = {")
                        .append(methods.joinToString(",") { "${JSONObject.quote(it)}: function() { return call(${JSONObject.quote(name)}, ${JSONObject.quote(it)}, arguments); }" })
                        .append("};")
                }
                page.executeJavaScript(js.append(" })();").toString())
            }
        })
        c.promptHandler = PromptHandler { _, message, args ->
            if (!message.startsWith(BRIDGE)) return@PromptHandler null
            val (name, method) = message.removePrefix(BRIDGE).split('.', limit = 2)
            val obj = interfaces[name] ?: return@PromptHandler null
            val a = JSONArray(args).let { arr -> Array<Any?>(arr.length()) { i -> arr.get(i).takeIf { it != JSONObject.NULL } } }
            val m = obj.javaClass.methods.first { it.name == method && it.parameterCount == a.size && it.isAnnotationPresent(JavascriptInterface::class.java) }
            // The method runs here, on the engine's thread, not the app's main thread, as on a device
            m.invoke(obj, *a)?.let { JSONArray().put(it).toString().removeSurrounding("[", "]") } ?: "null"
        }
    }

    /** A request as a WebView makes it: the app's client may answer it (shouldInterceptRequest), else it goes out. */
    private fun intercept(request: WebRequest): WebResponse? {
        val url = request.url.toString()
        val asked = request(url, url == mainUrl, false, request.httpMethod.name, request.additionalHeaders)
        val r = webViewClient?.shouldInterceptRequest(view, asked) ?: return null
        val headers = (r.responseHeaders ?: emptyMap()).map { NameValuePair(it.key, it.value) } +
            NameValuePair("Content-Type", r.mimeType + (r.encoding?.let { "; charset=$it" } ?: ""))
        val body = r.data?.use { it.readBytes() } ?: ByteArray(0)
        // A response made without a status (the three-argument constructor) is taken as 200 OK, as a WebView takes it
        return WebResponse(WebResponseData(body, r.statusCode.takeIf { it > 0 } ?: 200, r.reasonPhrase ?: "OK", headers), request, 0)
    }

    private fun load(url: String, open: (WebClient) -> Unit) {
        mainUrl = url
        main { webViewClient?.onPageStarted(view, url, null) }
        try {
            open(client())
        } finally {
            main { webViewClient?.onPageFinished(view, url) }
        }
    }

    private fun run(script: String): Any? = page()?.executeJavaScript(script)?.javaScriptResult

    /** The page's visible text, images by their word. */
    private class Text : HtmlSerializerNormalizedText() {
        override fun appendNode(builder: HtmlSerializerTextBuilder, node: DomNode) {
            if (node is HtmlImage) {
                val loaded = node.getWebResponse(false)?.isSuccess == true
                if (node.isDisplayed) appendText(builder, DomText(node.page, "[image ${word(node)}${if (loaded) "" else ", not loaded"}]"))
            } else {
                super.appendNode(builder, node)
            }
        }
    }

    /** The page's visible lines, read on the engine thread (the last ones while it is busy). */
    fun lines(): List<String> = try {
        engine.submit<List<String>> { page()?.let { p -> Text().asText(p.body ?: p).lines().filter { it.isNotBlank() } } ?: emptyList() }
            .get(2, TimeUnit.SECONDS).also { lastLines = it }
    } catch (e: Exception) {
        lastLines
    }

    /**
     * A tap on the page's element whose text is [target] (or an image by its alt, file name or the
     * word "image"): a click for the page's handlers; unless one prevents it, a link in or around it
     * is followed as a WebView follows one, asking the client's shouldOverrideUrlLoading first.
     */
    fun tap(target: String): Boolean {
        val url = engine.submit<String?> {
            val page = page() ?: return@submit null
            val shown = page.htmlElementDescendants.filter { it.isDisplayed }
            fun says(e: HtmlElement) = e.visibleText.trim().equals(target, true)
            val element = shown.firstOrNull { e -> says(e) && e.htmlElementDescendants.none { says(it) } }
                ?: shown.filterIsInstance<HtmlImage>().firstOrNull { target.equals(it.altAttribute, true) || target.equals(word(it), true) || target.equals("image", true) }
                ?: return@submit null
            val click = MouseEvent(element, MouseEvent.TYPE_CLICK, false, false, false, MouseEvent.BUTTON_LEFT, 1)
            if (click.isAborted(element.fireEvent(click))) return@submit ""
            var node: DomNode? = element
            while (node != null && (node !is HtmlAnchor || !node.hasAttribute("href"))) node = node.parentNode
            val href = (node as? HtmlAnchor)?.hrefAttribute?.trim() ?: return@submit ""
            if (href.startsWith("javascript:")) {
                page.executeJavaScript(href.substring(11))
                return@submit ""
            }
            HtmlAnchor.getTargetUrl(href, page).toString()
        }.get(10, TimeUnit.SECONDS) ?: return false
        if (url.isNotEmpty() && webViewClient?.shouldOverrideUrlLoading(view, request(url, true, true, "GET", emptyMap())) != true) view.loadUrl(url)
        return true
    }

    private fun request(url: String, mainFrame: Boolean, gesture: Boolean, method: String, headers: Map<String, String>) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }
}
