/*
 * Hosts a bundled web app in a WebView, configured entirely from the app-config.json asset.
 * onCreate reads that config and builds the view tree in code: a title bar above a RelativeLayout
 * that stacks a loading panel, the WebView and a video overlay. It then unpacks res.zip into
 * filesDir/res and, if withPHPEnv is set, starts a local PHP server on PHPPort before loading the
 * home page. The WebChromeClient field turns page requests into native dialogs, the file picker
 * and fullscreen video, and onActivityResult completes the picker callback it stores. The activity
 * is exposed to JavaScript as Android so blob downloads can be saved, and the back key walks out
 * of video, then history, and finally stops the server and finishes.
 */
package com.syvemex.shellapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.io.InputStreamReader

class MainActivity : Activity() {
    /**
     * Request code shared by onShowFileChooser and onActivityResult; any other code arriving in
     * onActivityResult cancels a pending picker callback with null.
     */
    private val FILE_CHOOSER_RESULT_CODE = 10000
    lateinit var webView: WebView
    lateinit var videoLayout: LinearLayout
    /**
     * Set while a page's fullscreen view is shown in videoLayout; onShowCustomView,
     * onHideCustomView and the back key all test it, and customCallback must be told when the view
     * goes away.
     */
    var customView: View? = null
    var customCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Pending picker callbacks; onActivityResult delivers to whichever one is set and then nulls
     * it, so a stored callback is answered once.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    lateinit var titleBar: LinearLayout
    /**
     * Set in onCreate from the title background brightness, and used to pick black or white for
     * the title text and the spinner tint.
     */
    var isTitleLight: Boolean = false
    /**
     * Local PHP server port from the config, used by isAppOrigin to recognise the app's own pages.
     */
    var port: Int = 0
    lateinit var rootLayout: LinearLayout
    lateinit var titleView: TextView
    lateinit var progressBar: ProgressBar

    /**
     * Null unless isAllowSwipeRefresh is set, hence the safe calls when the video handlers hide
     * and show it.
     */
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    lateinit var waitLayout: LinearLayout

    /**
     * Uniform padding helper; inside the TextView apply block below, the two-argument call
     * resolves here because View.setPadding takes four arguments.
     */
    private fun setPadding(v: View, padding: Int) {
        v.setPadding(padding, padding, padding, padding)
    }

    private fun isAppOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        if (origin.scheme == "file") return true
        return origin.scheme == "http" && origin.host == "localhost" && origin.port == port
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashHandler(this)

        // Each key read from this object below must exist: JsonObject.get returns null for a
        // missing key, and the chained as... call then throws and aborts onCreate.
        val asset = InputStreamReader(assets.open("app-config.json"))
        val configAsJson = JsonParser.parseReader(asset).asJsonObject
        asset.close()
        port = configAsJson.get("PHPPort").asInt
        val titleBgColor = Color.parseColor(configAsJson.get("titleBarBackgroundColor").asString)
        window.statusBarColor = titleBgColor

        // The channel weights sum to 1, so this is a weighted average on the 0 to 255 scale. A mid
        // grey #808080 gives 128 and counts as light, while pure blue #0000FF gives about 18.4 and
        // does not.
        val brightLevel = Color.red(titleBgColor) * 0.213 + Color.green(titleBgColor) * 0.715+Color.blue(titleBgColor)*0.072
        // Bright title colors get dark status bar icons and dark text
        isTitleLight = brightLevel > 115.9090909090909
        window.decorView.systemUiVisibility = if (isTitleLight) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0

        rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        titleBar = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            orientation = LinearLayout.VERTICAL
        }
        rootLayout.addView(titleBar)

        titleView = TextView(this).apply {
            textSize = 20f
        }
        titleBar.addView(titleView)

        // Every child of this RelativeLayout fills it and later children draw on top, so the order
        // wait panel, web view, video layout lets the video overlay cover the page.
        val mainLayout = RelativeLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }
        rootLayout.addView(mainLayout)

        waitLayout = LinearLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(titleBgColor)
            visibility = View.GONE
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
        }
        mainLayout.addView(waitLayout)

        // SRC_ATOP tinting recolours the spinner to black or white so it stays visible on the
        // title-coloured wait panel.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge).apply {
            indeterminateTintMode = PorterDuff.Mode.SRC_ATOP
            indeterminateTintList = ColorStateList.valueOf(
                if (isTitleLight) Color.BLACK else Color.WHITE
            )
        }
        waitLayout.addView(progressBar)

        val loadInfoText = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setTextColor(Color.BLACK)
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(this, Utils.dp2px(this@MainActivity, 20f))
            visibility = View.GONE
        }
        waitLayout.addView(loadInfoText)

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The webChromeClient property is declared further down, but as a property initializer
            // it is already set by the time onCreate runs.
            webChromeClient = this@MainActivity.webChromeClient
            // Exposes this activity to page scripts as window.Android; only methods marked
            // @JavascriptInterface, such as downloadFileFromBase64, are reachable.
            addJavascriptInterface(this@MainActivity, "Android")
            setDownloadListener { url, _, contentDisposition, mimeType, _ ->
                if (url.startsWith("blob:")) {
                    webView.evaluateJavascript(
                        "(function() {var xhr = new XMLHttpRequest();xhr.open('GET', '" +
                                url + "', true);xhr.responseType = 'blob';xhr.onload = function(e) {  if" +
                                " (this.status == 200) {    var blob = this.response;    var reader = " +
                                "new FileReader();    reader.readAsDataURL(blob);    reader.onloadend " +
                                "= function() {      var base64data = reader.result.replace('data:" +
                                "text/plain;base64,', '');      Android.downloadFileFromBase64(base64data);    " +
                                "}  }};xhr.send();})()",
                        null
                    )
                } else {
                    Utils.downloadBySystem(
                        this@MainActivity,
                        url,
                        contentDisposition,
                        mimeType
                    )
                }
            }
        }

        // With swipe refresh, the WebView sits inside the SwipeRefreshLayout, and a pull-down
        // reloads the current page.
        if (configAsJson.get("isAllowSwipeRefresh").asBoolean) {
            swipeRefreshLayout = SwipeRefreshLayout(this).apply {
                mainLayout.addView(this)
                addView(webView)
                setOnRefreshListener {
                    webView.reload()
                }
            }
        } else mainLayout.addView(webView)

        videoLayout = LinearLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        }
        mainLayout.addView(videoLayout)
        videoLayout.visibility = View.GONE

        if (configAsJson.get("isFullscreen").asBoolean) {
            // ORs in the immersive flags so that the light-status-bar flag set earlier is kept.
            window.decorView.setSystemUiVisibility(window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        setContentView(rootLayout)
        titleBar.setBackgroundColor(titleBgColor)

        if (!configAsJson.get("isHideTitleBar").asBoolean) {
            titleBar.setPadding(
                Utils.dp2px(rootLayout.context, 20f),
                Utils.dp2px(rootLayout.context, 20f),
                Utils.dp2px(rootLayout.context, 20f),
                Utils.dp2px(rootLayout.context, 20f),
            )
            titleView.text = configAsJson.get("appName").asString
            titleView.setTextColor(if (isTitleLight) Color.BLACK else Color.WHITE)
            titleView.visibility = View.VISIBLE
        } else {
            titleBar.visibility = View.GONE
        }
        val targetDir = File(filesDir, "res")
        // ServerVers keeps the running flag across activity instances; when it is already set,
        // extraction and server start are skipped and res is left as it is.
        if (!ServerVers.isRunningServer()) {
            // Unpack the bundled web app afresh, then serve it with PHP when the config asks
            Utils.delete(targetDir)
            targetDir.mkdirs()
            val zip = File(filesDir, "res.zip")
            Utils.copyDataToSD(this, "res.zip", zip.path)
            Utils.unZipFileDir(zip, targetDir)
            if (configAsJson.get("withPHPEnv").asBoolean) {
                val server = PhpServerHelper(port, targetDir)
                server.startServer()
                ServerVers.setPhpServerHelper(server)
                ServerVers.setRunningServer(true)
            }
        }
        val isLoadLoadingPopup = configAsJson.get("isShowLoadingUI").asBoolean
        webView.webViewClient = OnCreateWebViewClient(
            this,
            isLoadLoadingPopup,
            loadInfoText,
            configAsJson,
            targetDir
        )

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            databaseEnabled = true
            // Autoplay is allowed only by dropping the gesture requirement, so this flag is the
            // inverse of isAllowAutoplay.
            mediaPlaybackRequiresUserGesture = !configAsJson.get("isAllowAutoplay").asBoolean
            if (configAsJson.get("isAllowZoom").asBoolean) {
                setSupportZoom(true)
                builtInZoomControls = true
            }

            // Desktop mode sends a desktop Chrome user agent, starts at 100% scale and turns wide
            // viewport back off, overriding the true set a few lines earlier.
            if (configAsJson.get("isPCMode").asBoolean) {
                userAgentString =
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/106.0.0.0 Safari/537.36"
                loadWithOverviewMode = true
                webView.requestFocusFromTouch();
                webView.setInitialScale(100)
                useWideViewPort = false
            }

            displayZoomControls = false
            loadsImagesAutomatically = true
            allowContentAccess = true
            allowFileAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            blockNetworkImage = false
            blockNetworkLoads = false
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // When long clicks are disallowed, the listener returns true and so consumes every long
        // press, and the WebView's own long-press handling such as text selection never starts.
        if (!configAsJson.get("isAllowLongClick").asBoolean) {
            webView.isLongClickable = true
            webView.setOnLongClickListener {
                true
            }
        }

        // loadUrl and loadDataWithBaseURL return before the page has loaded, so the wait panel is
        // shown only during these calls and the web view is made visible again right after.
        webView.visibility = View.GONE
        waitLayout.visibility = View.VISIBLE
        loadInfoText.visibility = View.GONE
        // Point to specified route in the `config` file
        if (configAsJson.get("withPHPEnv").asBoolean) {
            webView.loadUrl(
                "http://localhost:" +
                        configAsJson.get("PHPPort").asInt +
                        "/" + configAsJson.get("homePage").asString
            )
        } else { // home page from the local res directory
            webView.loadDataWithBaseURL(
                "file://" +
                        targetDir.path +
                        "/",
                Utils.read(File(targetDir.path + "/" + configAsJson.get("homePage").asString)),
                "text/html",
                "UTF-8", null
            )
        }
        webView.visibility = View.VISIBLE
        waitLayout.visibility = View.GONE

        val permissions = mutableListOf<String>()
        if (configAsJson.get("isAllowCamera").asBoolean)
            permissions += android.Manifest.permission.CAMERA

        if (configAsJson.get("isAllowMicrophone").asBoolean)
            permissions += android.Manifest.permission.RECORD_AUDIO

        // Only camera and microphone can be requested, and nothing is requested when both flags
        // are off; request code 0 is not used anywhere else in this class.
        if (permissions.size > 0)
            ActivityCompat.requestPermissions(
                this, permissions.toTypedArray(),
                0
            )
    }

    /**
     * Used both by the WebView and by onKeyDown, which calls onHideCustomView on it directly to
     * leave fullscreen video.
     */
    private val webChromeClient = object : WebChromeClient() {

        override fun onPermissionRequest(request: PermissionRequest?) {
            if (request == null) return
            val origin = request.origin
            // The app's own origin is granted all requested resources without asking. Any other
            // origin gets a non-cancellable dialog that lists the resources, so the user must
            // choose grant or deny.
            if (isAppOrigin(origin)) {
                request.grant(request.resources)
                return
            }
            runOnUiThread {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(origin?.toString() ?: "")
                    .setMessage(request.resources.joinToString("\n"))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { dialog, which -> request.grant(request.resources) }
                    .setNegativeButton(android.R.string.cancel) { dialog, which -> request.deny() }
                    .show()
            }
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            AlertDialog.Builder(view.context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()

            // The alert is confirmed at once, so the page's script goes on without waiting for OK;
            // returning true tells the WebView not to show its own dialog.
            result.confirm()
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // The dialog is non-cancellable, so the only way out is OK or Cancel, and each button
            // resolves result.
            AlertDialog.Builder(view.context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
                .setNegativeButton(android.R.string.cancel) { dialog, which -> result.cancel() }
                .show()
            return true
        }

        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            // defaultValue is not put into the field, so the prompt always starts empty, and OK
            // returns whatever was typed.
            val input = EditText(view.context)

            AlertDialog.Builder(view.context)
                .setMessage(message)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm(input.text.toString()) }
                .setNegativeButton(android.R.string.cancel) { dialog, which -> result.cancel() }
                .show()
            return true
        }

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {

            // Returning true makes this client responsible for calling filePathCallback, which is
            // kept here and answered in onActivityResult. fileChooserParams is not consulted, so
            // any openable file type can be picked.
            uploadMessageAboveL = filePathCallback

            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "*/*"
            startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE
            )

            return true
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            super.onShowCustomView(view, callback)
            // A second fullscreen request while one is already shown is refused by telling the new
            // callback that its view is hidden.
            if (customView != null) {
                callback?.onCustomViewHidden()
                return
            }
            // Hides the page and title, moves the view into the full-size videoLayout and sets
            // FLAG_FULLSCREEN; onHideCustomView reverses each of these steps.
            titleBar.visibility = View.GONE
            webView.visibility = View.GONE
            swipeRefreshLayout?.visibility = View.GONE
            videoLayout.removeAllViews()
            customView = view
            customView!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            videoLayout.addView(customView)
            videoLayout.visibility = View.VISIBLE
            customCallback = callback
            this@MainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        override fun onHideCustomView() {
            if (customView == null) return
            // Shows the title bar again, tells the page its view is hidden and clears customView,
            // so the back key falls through to page history again.
            this@MainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            titleBar.visibility = View.VISIBLE
            videoLayout.visibility = View.GONE
            videoLayout.removeAllViews()
            swipeRefreshLayout?.visibility = View.VISIBLE
            webView.visibility = View.VISIBLE
            customCallback?.onCustomViewHidden()
            customView = null
            super.onHideCustomView()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return
            // A cancelled pick or a missing Intent yields null, which tells the WebView that no
            // file was chosen.
            val result = if (data == null || resultCode != RESULT_OK)
                null else data.data
            if (uploadMessageAboveL != null) {
                // The array callback takes priority and is handled in onActivityResultAboveL,
                // which builds its own result from the Intent.
                onActivityResultAboveL(requestCode, resultCode, data)
            } else if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        } else {
            // A result for any other request code cancels whichever picker callback is pending.
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL!!.onReceiveValue(null)
                uploadMessageAboveL = null
            }
        }
    }

    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) return
        var results: Array<Uri>? = null
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    // Multiple selections arrive in clipData. If the Intent also carries a data
                    // URI, the next line replaces that list with the single URI, so picking two
                    // files while data is also set delivers only the data URI.
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
                if (dataString != null) results = arrayOf(Uri.parse(dataString))
            }
        }
        // Null is delivered on cancel or an empty result, and the field is cleared so the next
        // chooser starts fresh.
        uploadMessageAboveL!!.onReceiveValue(results)
        uploadMessageAboveL = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first leaves fullscreen video, then steps back in page history, and shuts down only
        // when there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) {
                webChromeClient.onHideCustomView()
            } else if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // Shutdown destroys the WebView, shows a blocking spinner and stops the PHP server
                // on a worker thread so the UI thread is not held. The running flag is cleared
                // first so that the next onCreate extracts res again.
                webView.destroy()
                val progress = ProgressBar(this).apply {
                    val padding = Utils.dp2px(this@MainActivity, 20f)
                    setPadding(padding, padding, padding, padding)
                }
                val loading =
                    AlertDialog.Builder(this)
                        .setView(progress)
                        .setCancelable(false)
                        .show()

                Thread {
                    ServerVers.setRunningServer(false)
                    ServerVers.getPhpServerHelper()?.stopServer()
                    ServerVers.setPhpServerHelper(null)
                    // finish runs only after the server has stopped, and it runs back on the UI
                    // thread, where the dialog must be dismissed.
                    runOnUiThread {
                        loading.dismiss()
                        finish()
                    }
                }.start()
                return false
            }
            return false
        }
        return false
    }

    @JavascriptInterface
    fun downloadFileFromBase64(data: String) {
        // JavaScript interface methods are called off the UI thread, so the dialog is built
        // through runOnUiThread.
        runOnUiThread {
            AlertDialog.Builder(this).apply {
                val input = EditText(this@MainActivity)
                input.hint = "Filename"
                setTitle("Save data as")
                setView(input)
                setCancelable(false)
                setPositiveButton(android.R.string.ok) { dialog, which ->
                    if (input.text.toString().trim()!="") {
                        val path = File(
                            Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS
                            ),
                            input.text.toString()
                        )
                        val bytes = Base64.decode(data)
                        // Only IOException is caught here, and in that case the toast reports the
                        // failure.
                        try {
                            path.createNewFile()
                            Utils.write(bytes, path)
                            Toast.makeText(this@MainActivity, "Saved successfully.", Toast.LENGTH_SHORT)
                                .show()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Toast.makeText(this@MainActivity, "Save failed.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                setNegativeButton(android.R.string.cancel, null)
                show()
            }
        }
    }
}
