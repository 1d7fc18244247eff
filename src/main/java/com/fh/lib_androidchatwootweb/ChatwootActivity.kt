/*
 * Hosts a chat page inside a WebView, configured from a serializable object passed in the launch
 * intent. Each page load gets a random identifier, and late callbacks from older loads are dropped
 * by comparing against it. onCreate wires the views and WebView, then loadInitialContent validates
 * the token, may fetch an identity hash, and loads generated HTML. A ready timeout, WebView errors
 * or bridge events then move the screen to a loaded or error state, with delayed automatic retries
 * for eligible loads. Attachment links, popup windows and bridge download messages all lead to a
 * save dialog, and a single background thread then streams the file.
 */
package com.fh.lib_androidchatwootweb

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.OpenableColumns
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.max

import org.json.JSONObject

class ChatwootActivity : AppCompatActivity() {

	/**
	 * Built once per user-started load. The retry runnable reuses the same instance, so every
	 * automatic retry keeps the eligibility decided for the first attempt.
	 */
	data class LoadRequest(
		val autoRetryEnabled: Boolean,
	)

	/**
	 * Carries what the save-dialog result needs to start streaming. userAgent becomes the request
	 * header, and suggestedFileName is the fallback name in the success toast.
	 */
	data class DownloadRequest(
		val url: String,
		val userAgent: String?,
		val suggestedFileName: String,
	)

	/**
	 * Only LOADING lets onPageStarted re-show the spinner and lets a ready timeout count as a
	 * failure. IDLE is only the starting value.
	 */
	enum class LoadState {
		IDLE,
		LOADING,
		LOADED,
		ERROR,
	}

	/**
	 * Timeouts, auto-retries and deferred popup destruction are posted here so they run on the UI
	 * thread and can be cancelled with removeCallbacks.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	private lateinit var configuration: ChatwootConfiguration
	private lateinit var rootView: View
	private lateinit var webView: WebView
	private lateinit var progressBar: ProgressBar
	private lateinit var errorContainer: View
	private lateinit var errorTitleView: TextView
	private lateinit var errorMessageView: TextView
	private lateinit var retryButton: AppCompatButton
	private lateinit var closeButton: AppCompatButton

	private var loadState: LoadState = LoadState.IDLE
	/**
	 * Gets a fresh UUID for every attempt. The hash callback, the timeout, bridge events and error
	 * handlers compare their own identifier against it. It is set to null for an invalid token, so
	 * WebView errors are ignored then.
	 */
	internal var currentLoadIdentifier: String? = null
	private var currentLoadRequest: LoadRequest? = null
	/**
	 * Stops one attempt's failure from being handled twice, for example when a main-frame error
	 * and the ready timeout both report it. It is cleared whenever a new identifier is issued.
	 */
	private var lastHandledFailureLoadIdentifier: String? = null
	/**
	 * Counts retries scheduled for the current load. It returns to zero on success, when retries
	 * run out, on a manual or ineligible load, and on a configuration change.
	 */
	private var autoRetryAttempts: Int = 0
	private var timeoutRunnable: Runnable? = null
	private var pendingAutoRetryRunnable: Runnable? = null
	/**
	 * One slot. A replaced, failed or abandoned chooser is answered with null so the page is not
	 * left waiting for a result.
	 */
	private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null
	/**
	 * While this is set, any further download request is refused with a toast until the save
	 * dialog returns.
	 */
	private var pendingDownloadRequest: DownloadRequest? = null
	/**
	 * One worker thread, so downloads run one after another off the UI thread. It is shut down in
	 * onDestroy.
	 */
	private val downloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

	/**
	 * parseResult can return null. The fallback then reads a single data URI or multi-select
	 * clipData itself.
	 */
	private val fileChooserLauncher = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult()
	) { result ->
		val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
			?: extractSelectedUris(result.resultCode, result.data)
		pendingFileChooserCallback?.onReceiveValue(uris)
		pendingFileChooserCallback = null
	}

	private val createDocumentLauncher = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult()
	) { result ->
		val request = pendingDownloadRequest
		// Cleared before the result is checked, so a cancelled dialog still frees the slot for the
		// next download.
		pendingDownloadRequest = null
		val targetUri = result.data?.data
		// Nothing is written unless the user confirmed a target and a pending request exists.
		if (result.resultCode != Activity.RESULT_OK || targetUri == null || request == null) {
			return@registerForActivityResult
		}
		streamDownloadToUri(request, targetUri)
	}

	/**
	 * Order matters. The configuration must exist before configureWindow, views must be bound
	 * before appearance, insets and buttons, and the WebView must be set up before content loads.
	 * A missing extra throws here.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		configuration = extractConfiguration()
		configureWindow()
		setContentView(R.layout.activity_chatwoot)
		bindViews()
		applyConfigurationAppearance()
		applyWindowInsets()
		configureButtons()
		configureWebView()
		loadInitialContent()
	}

	/**
	 * Pending runnables are removed so they cannot touch the destroyed WebView. shutdownNow also
	 * tries to interrupt a running download.
	 */
	override fun onDestroy() {
		cancelReadyTimeout()
		cancelPendingAutoRetry()
		pendingFileChooserCallback?.onReceiveValue(null)
		pendingFileChooserCallback = null
		pendingDownloadRequest = null
		downloadExecutor.shutdownNow()
		webView.removeJavascriptInterface(JS_INTERFACE_NAME)
		webView.stopLoading()
		webView.destroy()
		super.onDestroy()
	}

	override fun onSupportNavigateUp(): Boolean {
		finish()
		return true
	}

	/**
	 * An equal configuration only refreshes the button texts. Otherwise the window is reapplied,
	 * and once views exist the retry state is reset and loading starts from scratch with a new
	 * identifier.
	 */
	fun updateConfiguration(configuration: ChatwootConfiguration) {
		if (this.configuration == configuration) {
			syncTextConfiguration()
			return
		}
		this.configuration = configuration
		configureWindow()
		syncTextConfiguration()
		if (::webView.isInitialized && ::rootView.isInitialized) {
			applyConfigurationAppearance()
			ViewCompat.requestApplyInsets(rootView)
			cancelReadyTimeout()
			cancelPendingAutoRetry()
			autoRetryAttempts = 0
			webView.stopLoading()
			loadInitialContent()
		}
	}

	/**
	 * Draws edge to edge with a transparent status bar and dark status icons. applyWindowInsets
	 * supplies the padding this removes.
	 */
	private fun configureWindow() {
		if (configuration.showNavigationBar) {
			supportActionBar?.show()
			supportActionBar?.setDisplayHomeAsUpEnabled(true)
			supportActionBar?.title = getString(R.string.lib_chatwoot_chat_title)
		} else {
			supportActionBar?.hide()
		}
		WindowCompat.setDecorFitsSystemWindows(window, false)
		window.statusBarColor = Color.TRANSPARENT
		val insetsController = WindowCompat.getInsetsController(window, window.decorView)
		insetsController.isAppearanceLightStatusBars = true
	}

	private fun bindViews() {
		rootView = findViewById(R.id.chatRoot)
		webView = findViewById(R.id.chatWebView)
		progressBar = findViewById(R.id.chatProgressBar)
		errorContainer = findViewById(R.id.chatErrorContainer)
		errorTitleView = findViewById(R.id.chatErrorTitle)
		errorMessageView = findViewById(R.id.chatErrorMessage)
		retryButton = findViewById(R.id.retryButton)
		closeButton = findViewById(R.id.closeButton)
	}

	private fun applyConfigurationAppearance() {
		rootView.setBackgroundColor(configuration.backgroundColor)
		webView.setBackgroundColor(configuration.backgroundColor)
	}

	private fun applyWindowInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
			val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
			val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
			val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
			// Top padding applies only when the action bar is hidden, since a visible bar already
			// sits below the status bar. Bottom padding uses the larger of the navigation bar and
			// the keyboard. For example, a navigation bar of 48 and a keyboard of 300 give 300.
			view.setPadding(
				0,
				if (configuration.showNavigationBar) 0 else statusBars.top,
				0,
				max(navigationBars.bottom, ime.bottom),
			)
			insets
		}
		ViewCompat.requestApplyInsets(rootView)
	}

	private fun configureButtons() {
		syncTextConfiguration()
		retryButton.setOnClickListener {
			loadInitialContent(manualRetry = true)
		}
		closeButton.setOnClickListener {
			finish()
		}
	}

	/**
	 * Multiple-window support sends window.open and target links through onCreateWindow. Content
	 * access is left on while file access is off.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private fun configureWebView() {
		webView.settings.apply {
			javaScriptEnabled = true
			domStorageEnabled = true
			loadsImagesAutomatically = true
			mediaPlaybackRequiresUserGesture = false
			allowFileAccess = false
			allowContentAccess = true
			setSupportMultipleWindows(true)
			javaScriptCanOpenWindowsAutomatically = true
			setSupportZoom(false)
			builtInZoomControls = false
			displayZoomControls = false
			useWideViewPort = false
			loadWithOverviewMode = false
		}
		webView.isVerticalScrollBarEnabled = false
		webView.isHorizontalScrollBarEnabled = false
		webView.isScrollbarFadingEnabled = true
		webView.overScrollMode = View.OVER_SCROLL_NEVER
		// Page scripts reach ChatwootJavascriptBridge under JS_INTERFACE_NAME. onDestroy removes
		// it again before destroying the view.
		webView.addJavascriptInterface(ChatwootJavascriptBridge(), JS_INTERFACE_NAME)
		webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
			handleDownloadRequest(
				url = url,
				userAgent = userAgent,
				contentDisposition = contentDisposition,
				mimeType = mimeType,
			)
		}
		webView.webChromeClient = object : WebChromeClient() {
			// Hands the page a WebView that is never attached to the layout. Its first navigation
			// or download decides what happens, and handlePopupNavigation then disposes of it.
			override fun onCreateWindow(
				view: WebView?,
				isDialog: Boolean,
				isUserGesture: Boolean,
				resultMsg: Message?,
			): Boolean {
				if (resultMsg == null) {
					return false
				}
				val popupWebView = WebView(this@ChatwootActivity)
				popupWebView.settings.apply {
					javaScriptEnabled = true
					domStorageEnabled = true
					allowFileAccess = false
					allowContentAccess = true
					setSupportZoom(false)
					builtInZoomControls = false
					displayZoomControls = false
					useWideViewPort = false
					loadWithOverviewMode = false
				}
				popupWebView.isHorizontalScrollBarEnabled = false
				popupWebView.overScrollMode = View.OVER_SCROLL_NEVER
				popupWebView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
					handleDownloadRequest(
						url = url,
						userAgent = userAgent,
						contentDisposition = contentDisposition,
						mimeType = mimeType,
					)
					// The popup exists only to deliver this download, so it is destroyed once the
					// request is handed over.
					popupWebView.destroy()
				}
				popupWebView.webViewClient = object : WebViewClient() {
					override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
						return handlePopupNavigation(popupWebView, url, view?.settings?.userAgentString)
					}

					override fun shouldOverrideUrlLoading(
						view: WebView?,
						request: WebResourceRequest?,
					): Boolean {
						return handlePopupNavigation(
							popupWebView = popupWebView,
							url = request?.url?.toString(),
							userAgent = view?.settings?.userAgentString,
						)
					}
				}
				val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
				transport.webView = popupWebView
				// Delivering the transport message lets the opener load the requested URL into the
				// popup WebView.
				resultMsg.sendToTarget()
				return true
			}

			override fun onShowFileChooser(
				webView: WebView?,
				filePathCallback: ValueCallback<Array<Uri>>?,
				fileChooserParams: FileChooserParams?,
			): Boolean {
				if (filePathCallback == null) {
					return false
				}
				// Only one chooser can be pending, so an older callback is answered with null
				// before it is replaced.
				pendingFileChooserCallback?.onReceiveValue(null)
				pendingFileChooserCallback = filePathCallback

				val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
					addCategory(Intent.CATEGORY_OPENABLE)
					// Any file type is accepted. Multi-select is requested only when the page
					// asked for MODE_OPEN_MULTIPLE.
					type = "*/*"
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					putExtra(
						Intent.EXTRA_ALLOW_MULTIPLE,
						fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
					)
				}

				// If the launch throws, the callback is answered with null and false tells the
				// WebView no chooser is showing.
				return runCatching {
					fileChooserLauncher.launch(intent)
				}.fold(
					onSuccess = { true },
					onFailure = {
						pendingFileChooserCallback?.onReceiveValue(null)
						pendingFileChooserCallback = null
						false
					},
				)
			}
		}

		webView.webViewClient = object : WebViewClient() {
			// Re-shows the spinner only while a load is in progress, so later in-page navigations
			// do not hide an already loaded chat.
			override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
				if (loadState == LoadState.LOADING) {
					showLoadingState()
				}
			}

			// Returning true for attachment URLs cancels the navigation and starts the save flow
			// instead. Other URLs load normally.
			override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
				return handleAttachmentNavigation(url, view?.settings?.userAgentString)
			}

			override fun shouldOverrideUrlLoading(
				view: WebView?,
				request: WebResourceRequest?,
			): Boolean {
				return handleAttachmentNavigation(
					url = request?.url?.toString(),
					userAgent = view?.settings?.userAgentString,
				)
			}

			@Deprecated("Deprecated in Java")
			override fun onReceivedError(
				view: WebView?,
				errorCode: Int,
				description: String?,
				failingUrl: String?,
			) {
				// This older callback has no request to inspect, so any error it reports counts as
				// a failure of the current load.
				currentLoadIdentifier?.let(::handleLoadFailure)
			}

			override fun onReceivedError(
				view: WebView?,
				request: WebResourceRequest?,
				error: android.webkit.WebResourceError?,
			) {
				// Subresource errors are ignored. Only a main-frame error, or one with no request,
				// fails the load.
				if (request?.isForMainFrame == true || request == null) {
					currentLoadIdentifier?.let(::handleLoadFailure)
				}
			}
		}
	}

	/**
	 * An invalid token clears the identifiers and shows an error without a retry button. Otherwise
	 * a new attempt starts in the loading state.
	 */
	private fun loadInitialContent(manualRetry: Boolean = false) {
		cancelPendingAutoRetry()
		val normalizedWebsiteToken = ChatwootValidators.normalizedWebsiteToken(configuration.websiteToken)
		if (normalizedWebsiteToken == null) {
			currentLoadIdentifier = null
			currentLoadRequest = null
			showErrorState(
				message = configuration.texts.invalidWebsiteTokenMessage,
				retryVisible = false,
			)
			return
		}
		// Stores the normalized token so the HTML builder and later reloads use it.
		configuration = configuration.copy(websiteToken = normalizedWebsiteToken)
		val normalizedIdentifier = ChatwootUserContext.normalizedIdentifierOrNull(
			configuration.userContext?.identifier
		).orEmpty()
		val hasCachedHash = ChatwootIdentityHashProvider.hasCachedIdentifierHash(
			context = this,
			identifier = normalizedIdentifier,
			portal = configuration.projectName,
			baseUrlString = configuration.apiBaseUrl,
		)
		// Automatic retries only apply to a first, non-manual load without a cached identity hash.
		val autoRetryEnabled = !manualRetry && autoRetryAttempts == 0 && !hasCachedHash
		// Each attempt's identifier is passed into the generated HTML, and handleJsEvent accepts
		// only events that echo it back.
		val loadIdentifier = UUID.randomUUID().toString()
		currentLoadIdentifier = loadIdentifier
		lastHandledFailureLoadIdentifier = null
		currentLoadRequest = LoadRequest(autoRetryEnabled = autoRetryEnabled)
		// An eligible load already has zero attempts. A manual or ineligible load resets the
		// counter, so a manual retry after exhausted retries starts clean.
		if (manualRetry || !autoRetryEnabled) {
			autoRetryAttempts = 0
		}
		showLoadingState()
		loadChatwootContent(loadIdentifier)
	}

	/**
	 * With no user identifier the HTML loads at once without a hash. Otherwise the hash is fetched
	 * asynchronously and the result is dropped if a newer attempt has started. The ready timeout
	 * is armed only in loadHtml, so the fetch relies on its own timeout.
	 */
	private fun loadChatwootContent(loadIdentifier: String) {
		val normalizedIdentifier = ChatwootUserContext.normalizedIdentifierOrNull(
			configuration.userContext?.identifier
		)
		if (normalizedIdentifier.isNullOrEmpty()) {
			loadHtml(loadIdentifier = loadIdentifier, identityHash = null)
			return
		}

		ChatwootIdentityHashProvider.fetchIdentifierHash(
			context = this,
			identifier = normalizedIdentifier,
			portal = configuration.projectName,
			timeoutSeconds = configuration.effectiveTimeoutSeconds(),
			baseUrlString = configuration.apiBaseUrl,
			callback = { result ->
				runOnUiThread {
					if (currentLoadIdentifier != loadIdentifier) {
						return@runOnUiThread
					}
					result.onSuccess { identityHash ->
						loadHtml(loadIdentifier, identityHash)
					}.onFailure {
						handleLoadFailure(loadIdentifier)
					}
				}
			},
		)
	}

	/**
	 * The ready timeout is armed before loading so a page that never reports back still ends in a
	 * failure. The normalized base URL becomes the document's origin.
	 */
	internal fun loadHtml(loadIdentifier: String, identityHash: String?) {
		armReadyTimeout(loadIdentifier)
		val html = ChatwootHtmlBuilder.html(
			configuration = configuration,
			loadIdentifier = loadIdentifier,
			identifierHash = identityHash,
		)
		webView.loadDataWithBaseURL(
			ChatwootValidators.normalizedBaseUrl(configuration.baseUrl),
			html,
			"text/html",
			"utf-8",
			null,
		)
	}

	private fun showLoadingState() {
		loadState = LoadState.LOADING
		webView.visibility = View.INVISIBLE
		progressBar.visibility = View.VISIBLE
		errorContainer.visibility = View.GONE
	}

	/**
	 * Success ends all retry bookkeeping, so a later failure of a new load starts with zero
	 * attempts.
	 */
	private fun showLoadedState() {
		loadState = LoadState.LOADED
		cancelReadyTimeout()
		cancelPendingAutoRetry()
		autoRetryAttempts = 0
		webView.visibility = View.VISIBLE
		progressBar.visibility = View.GONE
		errorContainer.visibility = View.GONE
	}

	/**
	 * Cancels only the ready timeout. retryVisible is false when retrying cannot help, as with an
	 * invalid token.
	 */
	private fun showErrorState(message: String, retryVisible: Boolean) {
		loadState = LoadState.ERROR
		cancelReadyTimeout()
		webView.visibility = View.GONE
		progressBar.visibility = View.GONE
		errorContainer.visibility = View.VISIBLE
		errorTitleView.text = getString(R.string.lib_chatwoot_error_title)
		errorMessageView.text = message
		retryButton.visibility = if (retryVisible) View.VISIBLE else View.GONE
	}

	/**
	 * Stale or already-handled failures are ignored. Otherwise an automatic retry is tried first,
	 * and the error screen appears only if none is scheduled.
	 */
	internal fun handleLoadFailure(loadIdentifier: String) {
		if (currentLoadIdentifier != loadIdentifier) {
			return
		}
		if (lastHandledFailureLoadIdentifier == loadIdentifier) {
			return
		}
		lastHandledFailureLoadIdentifier = loadIdentifier
		if (scheduleAutoRetryIfNeeded()) {
			return
		}
		showErrorState(
			message = configuration.texts.loadFailureMessage,
			retryVisible = true,
		)
	}

	/**
	 * With a limit of 3, the first three failures each schedule a retry after 800 ms. The fourth
	 * finds 3 ≥ 3, resets the counter and returns false, so an eligible load gets four attempts in
	 * total.
	 */
	private fun scheduleAutoRetryIfNeeded(): Boolean {
		val loadRequest = currentLoadRequest ?: return false
		if (!loadRequest.autoRetryEnabled || autoRetryAttempts >= MAX_INITIAL_AUTO_RETRY_COUNT) {
			autoRetryAttempts = 0
			return false
		}
		autoRetryAttempts += 1
		cancelReadyTimeout()
		cancelPendingAutoRetry()
		// Retries skip loadInitialContent, so token validation and cache-based eligibility are not
		// re-run. Each retry still gets a fresh identifier so callbacks from the failed attempt
		// are ignored.
		val runnable = Runnable {
			pendingAutoRetryRunnable = null
			if (isFinishing || isDestroyed) {
				return@Runnable
			}
			val loadIdentifier = UUID.randomUUID().toString()
			currentLoadIdentifier = loadIdentifier
			lastHandledFailureLoadIdentifier = null
			currentLoadRequest = loadRequest
			showLoadingState()
			loadChatwootContent(loadIdentifier)
		}
		mainHandler.postDelayed(runnable, INITIAL_AUTO_RETRY_DELAY_MILLIS)
		pendingAutoRetryRunnable = runnable
		return true
	}

	private fun armReadyTimeout(loadIdentifier: String) {
		cancelReadyTimeout()
		val runnable = Runnable {
			if (loadState == LoadState.LOADING && currentLoadIdentifier == loadIdentifier) {
				handleLoadFailure(loadIdentifier)
			}
		}
		// Converts seconds to milliseconds. For example, a value of 20 fires after 20 000 ms
		// unless a ready event or failure cancels it first.
		mainHandler.postDelayed(runnable, configuration.effectiveTimeoutSeconds() * 1000)
		timeoutRunnable = runnable
	}

	private fun cancelReadyTimeout() {
		timeoutRunnable?.let(mainHandler::removeCallbacks)
		timeoutRunnable = null
	}

	private fun cancelPendingAutoRetry() {
		pendingAutoRetryRunnable?.let(mainHandler::removeCallbacks)
		pendingAutoRetryRunnable = null
	}

	/**
	 * Malformed JSON, a missing identifier (optString yields an empty string) or an identifier
	 * from an older attempt is dropped. "ready" and "opened" show the chat, "error" fails the
	 * load, "closed" finishes the screen, and any other state is ignored.
	 */
	private fun handleJsEvent(json: String) {
		val event = runCatching { JSONObject(json) }.getOrNull() ?: return
		val state = event.optString("state")
		val loadIdentifier = event.optString("loadIdentifier")
		if (loadIdentifier.isBlank() || currentLoadIdentifier != loadIdentifier) {
			return
		}
		when (state) {
			"ready", "opened" -> showLoadedState()
			"error" -> handleLoadFailure(loadIdentifier)
			"closed" -> finish()
		}
	}

	/**
	 * Unlike state events, image previews are not tied to a load identifier.
	 */
	private fun handleJsImagePreview(json: String) {
		val event = runCatching { JSONObject(json) }.getOrNull() ?: return
		openImagePreview(event.optString("url"))
	}

	private fun openImagePreview(imageUrl: String?) {
		if (imageUrl.isNullOrBlank()) {
			return
		}
		startActivity(
			ChatwootImagePreviewActivity.createIntent(
				context = this,
				imageUrl = imageUrl,
			)
		)
	}

	/**
	 * Returns true only when the URL was taken over for saving, so callers can cancel the
	 * WebView's own navigation.
	 */
	internal fun handleAttachmentNavigation(url: String?, userAgent: String?): Boolean {
		if (!isAttachmentUrl(url)) {
			return false
		}
		handleDownloadRequest(
			url = url,
			userAgent = userAgent,
			contentDisposition = null,
			mimeType = null,
		)
		return true
	}

	/**
	 * The popup is never shown: an attachment link goes to the save dialog, any other link opens
	 * outside the app, and the popup is destroyed once its callback has returned.
	 */
	private fun handlePopupNavigation(popupWebView: WebView, url: String?, userAgent: String?): Boolean {
		// A link that is neither an attachment nor blank opens externally. If no app can handle
		// it, it is silently ignored.
		if (!handleAttachmentNavigation(url, userAgent) && !url.isNullOrBlank()) {
			runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
		}
		mainHandler.post { popupWebView.destroy() }
		return true
	}

	/**
	 * The name comes from the URL path first, then URLUtil.guessFileName, then a fixed default.
	 * For example, .../blobs/abc/report.pdf gives report.pdf, while .../blobs/abc has no dot and
	 * falls through to the guess. A missing MIME type becomes application/octet-stream.
	 */
	private fun handleDownloadRequest(
		url: String?,
		userAgent: String?,
		contentDisposition: String?,
		mimeType: String?,
	) {
		if (url.isNullOrBlank()) {
			return
		}
		if (pendingDownloadRequest != null) {
			Toast.makeText(this, "已有文件正在等待保存", Toast.LENGTH_SHORT).show()
			return
		}
		val suggestedFileName = fileNameFromUrlPath(url)
			?: URLUtil.guessFileName(url, contentDisposition, mimeType).takeIf { it.isNotBlank() }
			?: "chatwoot_attachment"
		val safeMimeType = mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
		pendingDownloadRequest = DownloadRequest(
			url = url,
			userAgent = userAgent,
			suggestedFileName = suggestedFileName,
		)
		val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			type = safeMimeType
			putExtra(Intent.EXTRA_TITLE, suggestedFileName)
		}
		// A launch failure frees the slot again and tells the user the save dialog could not open.
		val launched = runCatching { createDocumentLauncher.launch(intent) }.isSuccess
		if (!launched) {
			pendingDownloadRequest = null
			Toast.makeText(this, "无法打开系统文件保存器", Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * Runs on the download thread and sends the WebView's cookies for the URL plus the page's user
	 * agent, so session-protected attachments can be fetched as in the page. Connect and read
	 * timeouts reuse the configured seconds.
	 */
	private fun streamDownloadToUri(request: DownloadRequest, targetUri: Uri) {
		Toast.makeText(this, "开始下载附件", Toast.LENGTH_SHORT).show()
		downloadExecutor.execute {
			val result = runCatching {
				val connection = (URL(request.url).openConnection() as HttpURLConnection).apply {
					instanceFollowRedirects = true
					connectTimeout = configuration.effectiveTimeoutSeconds().toInt() * 1000
					readTimeout = configuration.effectiveTimeoutSeconds().toInt() * 1000
					request.userAgent?.takeIf { it.isNotBlank() }?.let { ua ->
						setRequestProperty("User-Agent", ua)
					}
					CookieManager.getInstance().getCookie(request.url)?.takeIf { it.isNotBlank() }?.let { cookie ->
						setRequestProperty("Cookie", cookie)
					}
				}
				try {
					val responseCode = connection.responseCode
					// A non-2xx status throws inside runCatching, so it ends up as the failure
					// toast rather than a crash.
					if (responseCode !in 200..299) {
						error("Download failed with HTTP $responseCode")
					}
					// The target is opened in "w" mode. A provider that returns no stream raises
					// an error, and all streams are closed by use while the connection is closed
					// in finally.
					BufferedInputStream(connection.inputStream).use { input ->
						contentResolver.openOutputStream(targetUri, "w")?.use { output ->
							BufferedOutputStream(output).use { buffered ->
								input.copyTo(buffered)
								buffered.flush()
							}
						} ?: error("Unable to open target file")
					}
				} finally {
					connection.disconnect()
				}
			}
			// The outcome is reported on the UI thread. The success toast prefers the name the
			// document provider assigned.
			runOnUiThread {
				if (result.isSuccess) {
					val displayName = displayNameForUri(targetUri)
					Toast.makeText(
						this,
						"附件已保存：${displayName ?: request.suggestedFileName}",
						Toast.LENGTH_SHORT,
					).show()
				}
				if (result.isFailure) {
					Toast.makeText(
						this,
						"附件下载失败，请稍后重试",
						Toast.LENGTH_SHORT,
					).show()
				}
			}
		}
	}

	/**
	 * Only http and https count. Any path containing an Active Storage segment or /attachments/ is
	 * treated as an attachment, matched by substring.
	 */
	private fun isAttachmentUrl(url: String?): Boolean {
		if (url.isNullOrBlank()) {
			return false
		}
		val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
		if (uri.scheme !in listOf("http", "https")) {
			return false
		}
		val path = uri.path.orEmpty()
		return path.contains("/rails/active_storage/") ||
			path.contains("/rails/active_storage/blobs/") ||
			path.contains("/rails/active_storage/representations/") ||
			path.contains("/rails/active_storage/disk/") ||
			path.contains("/attachments/")
	}

	/**
	 * Only a decoded last segment containing a dot counts as a name. Text after a decoded slash is
	 * kept, so a%2Fb.txt gives b.txt.
	 */
	private fun fileNameFromUrlPath(url: String): String? {
		val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
		val lastPathSegment = uri.lastPathSegment?.let(Uri::decode) ?: return null
		val fileName = lastPathSegment.substringAfterLast("/")
		return fileName.takeIf { it.isNotBlank() && it.contains(".") }
	}

	/**
	 * Any query failure, an empty cursor or a missing column yields null, and the caller then uses
	 * the suggested name.
	 */
	private fun displayNameForUri(uri: Uri): String? {
		return runCatching {
			contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
				?.use { cursor ->
					if (!cursor.moveToFirst()) {
						return@use null
					}
					val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
					if (index < 0) null else cursor.getString(index)
				}
		}.getOrNull()
	}

	private fun extractConfiguration(): ChatwootConfiguration {
		return intent.getSerializableExtra(EXTRA_CONFIGURATION) as? ChatwootConfiguration
			?: throw IllegalStateException("Missing ChatwootConfiguration")
	}

	private fun syncTextConfiguration() {
		retryButton.text = configuration.texts.retryButtonTitle
		closeButton.text = configuration.texts.closeButtonTitle
	}

	/**
	 * A single URI takes precedence. Otherwise every clipData item is returned, and a non-OK
	 * result or no data gives null.
	 */
	private fun extractSelectedUris(resultCode: Int, data: Intent?): Array<Uri>? {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return null
		}
		val singleUri = data.data
		if (singleUri != null) {
			return arrayOf(singleUri)
		}
		val clipData = data.clipData ?: return null
		return Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
	}

	/**
	 * The extra key is shared with createIntent and the bridge name with configureWebView and
	 * onDestroy. The retry constants bound scheduleAutoRetryIfNeeded.
	 */
	companion object {
		private const val EXTRA_CONFIGURATION = "extra_configuration"
		private const val JS_INTERFACE_NAME = "ChatwootAndroid"
		private const val MAX_INITIAL_AUTO_RETRY_COUNT = 3
		private const val INITIAL_AUTO_RETRY_DELAY_MILLIS = 800L

		/**
		 * The configuration travels as a Serializable extra, which extractConfiguration casts back
		 * and requires.
		 */
		fun createIntent(context: Context, configuration: ChatwootConfiguration): Intent {
			return Intent(context, ChatwootActivity::class.java).apply {
				putExtra(EXTRA_CONFIGURATION, configuration)
			}
		}
	}

	/**
	 * WebView calls these methods off the main thread, so each one hands its JSON string to the UI
	 * thread before touching any state.
	 */
	inner class ChatwootJavascriptBridge {
		@JavascriptInterface
		fun onEvent(message: String) {
			runOnUiThread { handleJsEvent(message) }
		}

		@JavascriptInterface
		fun onImagePreview(message: String) {
			runOnUiThread { handleJsImagePreview(message) }
		}

		@JavascriptInterface
		fun onDownload(message: String) {
			runOnUiThread { handleJsDownload(message) }
		}
	}

	/**
	 * A missing url becomes an empty string, which handleDownloadRequest ignores. The main
	 * WebView's user agent is used for the request.
	 */
	private fun handleJsDownload(json: String) {
		val event = runCatching { JSONObject(json) }.getOrNull() ?: return
		val downloadUrl = event.optString("url")
		handleDownloadRequest(
			url = downloadUrl,
			userAgent = webView.settings.userAgentString,
			contentDisposition = null,
			mimeType = null,
		)
	}
}
