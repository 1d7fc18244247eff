/*
 * Connects a Flutter UI to Shizuku. A method channel answers status queries, connect requests,
 * installs of a bundled APK and game config applies, and an event channel pushes status maps to
 * Dart. getStatus builds each status fresh from three checks: whether the Shizuku package is
 * installed, whether its binder answers a ping, and whether permission is granted. It combines
 * these with the lazily created ShizukuBinder's own state and with lastError. Launched coroutines
 * resume on the main dispatcher, so the applying and installing flags are set and cleared there.
 * dispose is final: afterwards sendStatus and refreshStatus return early and the scope is
 * cancelled.
 */
package app.platform

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.bridge.ChannelDispatcher
import app.shizuku.PermissionResult
import app.shizuku.ShizukuBinder
import com.renbera.jqhzjsq.MainActivity
import command.GameConfig
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku
import java.io.File
import java.util.concurrent.CancellationException

class ShizukuBridge(
    @JvmField val activity: MainActivity,
    messenger: BinaryMessenger,
) {
    private val methodChannel = MethodChannel(messenger, "jqhzjsq/game_graphics")
    private val eventChannel = EventChannel(messenger, "jqhzjsq/game_graphics_status")
    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling the others, and
     * Main.immediate starts launched code at once when already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * dispose also drives this connector's requesting flag, attemptCount and handler directly.
     */
    internal val binderConnector = ShizukuBinderConnector(activity.applicationContext)
    /**
     * Registered with the activity in init and unregistered in dispose, but only if registration
     * succeeded.
     */
    private val packageReceiver = ReceiverHandler(0, this)
    /**
     * Added to each new binder's listeners in ensureManager and removed in releaseManager, so at
     * most the current binder holds it.
     */
    private val statusListener = ServiceHolder(this)

    /**
     * Set only after registerReceiver returns without throwing, so dispose never unregisters a
     * receiver that was never registered.
     */
    private var receiverRegistered = false
    internal var disposed = false
    private var installing = false

    internal var shizukuBinder: ShizukuBinder? = null
    internal var statusCallback: EventSink? = null
    /**
     * Cleared at the start of each refreshStatus. While it is set and Shizuku is installed,
     * getStatus reports "Error" and uses this text as the message.
     */
    private var lastError: String? = null

    /**
     * Set by "connect" and consumed by requestPermissionIfNeeded, so one connect produces at most
     * one permission prompt.
     */
    internal var connectRequested = false
    var autoRequestPermission = false
    var installAwaitingPermission = false

    private var applying = false

    init {
        val packageFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        // A registration failure is only logged, and the bridge keeps working without package
        // broadcasts.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(
                    activity,
                    packageReceiver,
                    packageFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.registerReceiver(
                    activity,
                    packageReceiver,
                    packageFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                ContextCompat.registerReceiver(
                    activity,
                    packageReceiver,
                    packageFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            }
            receiverRegistered = true
        }.onFailure {
            Log.w(TAG, "无法注册包状态监听，返回时仍会检查", it)
        }

        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getStatus" -> result.success(getStatus())
                "connect" -> {
                    connectRequested = true
                    // Refreshing first creates the binder when Shizuku is installed, so the
                    // permission check below sees a current state.
                    refreshStatus()
                    requestPermissionIfNeeded()
                    result.success(getStatus())
                }
                "installShizuku" -> scope.launch {
                    // The channel result is answered with null on success, or with install_failed
                    // and the exception message on failure.
                    runCatching { installBundledApk() }
                        .onSuccess { result.success(null) }
                        .onFailure {
                            result.error("install_failed", it.message, null)
                            if (it is CancellationException) throw it
                        }
                }
                "applyConfig" -> scope.launch { applyGameConfig(call, result, ensureManager()) }
                else -> result.notImplemented()
            }
        }
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {}

            // The sink is stored and the current status is pushed at once, so Dart gets a value
            // without waiting for a change.
            override fun onListen(arguments: Any?, sink: EventSink) {
            statusCallback = sink
            sendStatus()
        } })
    }

    internal suspend fun applyGameConfig(
        call: MethodCall,
        result: MethodChannel.Result,
        binder: ShizukuBinder,
    ) {
        // A second apply while one is running is rejected instead of queued.
        if (applying) {
            result.error("busy", "正在处理，请稍候", null)
            return
        }

        // The manager state is refreshed before getStatus reads it, because "ready" needs both
        // granted permission and a binder state named Ready.
        binder.manager.checkStatus()
        val status = getStatus()
        if (status["ready"] != true) {
            result.error("not_ready", "请完成 Shizuku 对接", null)
            return
        }

        // A missing argument becomes an empty name and is looked up like any other, and only an
        // exact packageName match is accepted.
        val packageName = call.argument<String>("packageName").orEmpty()
        val game = GameConfig.entries.firstOrNull { it.packageName == packageName }
        if (game == null) {
            result.error("invalid_game", "请先选择支持的游戏", null)
            return
        }

        // The flag is set only after every early return, and finally clears it even if applyConfig
        // throws.
        applying = true
        try {
            val applyResult = binder.applyConfig(game)
            if (applyResult.exitCode == 0) {
                sendStatus()
                result.success(
                    mapOf(
                        "applied" to true,
                        "packageName" to game.packageName,
                    ),
                )
            } else {
                // Example: exit code 3 with blank output gives a message ending in "（3）", and the
                // exit code is also sent as the error details.
                val message = if (applyResult.output.isBlank()) "配置应用失败（${applyResult.exitCode}）" else applyResult.output
                result.error("apply_failed", message, applyResult.exitCode)
            }
        } finally {
            applying = false
        }
    }

    internal suspend fun installBundledApk() {
        // A call made while an install is in progress returns at once without error, so its
        // channel result reports success.
        if (installing) return
        installing = true
        try {
            val apk = withContext(Dispatchers.IO) { ExtractApkCoroutine(this@ShizukuBridge, null).invoke(this, null) as File }
            // The activity may have closed during extraction, so nothing is launched then.
            if (disposed || activity.isFinishing || activity.isDestroyed) return

            // The authority must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws and the handler reports install_failed.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.shizuku.apk",
                apk,
            )
            // Opening the URI confirms the provider can serve the file. A null descriptor or a
            // size that differs from the file on disk throws.
            activity.contentResolver.openFileDescriptor(apkUri, "r").use { descriptor ->
                if (descriptor == null || descriptor.statSize != apk.length()) {
                    throw IllegalStateException("无法读取内置 Shizuku 安装包")
                }
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer activity open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        } finally {
            installing = false
        }
    }

    fun dispose() {
        // Repeated calls do nothing after the first.
        if (disposed) return
        disposed = true
        // Marks the connector as requesting and advances its attempt count before its handler's
        // pending callbacks and messages are all removed.
        binderConnector.requesting = true
        binderConnector.attemptCount++
        binderConnector.handler.removeCallbacksAndMessages(null)
        if (receiverRegistered) {
            runCatching { activity.unregisterReceiver(packageReceiver) }
            receiverRegistered = false
        }
        // Detaching both handlers stops any further Dart calls or event listens from reaching this
        // object.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        statusCallback = null
        releaseManager()
        // Cancelled last, which cancels any apply or install coroutine that is still suspended.
        scope.cancel()
    }

    internal fun ensureManager(): ShizukuBinder {
        val current = shizukuBinder
        // The existing binder is reused, so every caller shares one instance until releaseManager
        // clears it.
        if (current != null) return current

        val binder = ShizukuBinder(activity.applicationContext)
        shizukuBinder = binder
        binder.listeners.add(statusListener)
        // Posted to the UI thread because ensureManager can be reached from the launched
        // applyConfig path as well as from refreshStatus.
        activity.runOnUiThread { sendStatus() }

        // Register the Shizuku listeners only once per manager
        if (!binder.manager.listenersRegistered) {
            binder.manager.listenersRegistered = true
            // The sticky variant also fires right away if the binder has already been received.
            Shizuku.addBinderReceivedListenerSticky(binder.manager.binderReceivedListener)
            Shizuku.addBinderDeadListener(binder.manager.binderDeadListener)
            Shizuku.addRequestPermissionResultListener(binder.manager.permissionResultListener)
            binder.manager.checkStatus()
        }
        return binder
    }

    internal fun isShizukuInstalled(): Boolean {
        return runCatching {
            // True exactly when getApplicationInfo does not throw, that is, when a package with
            // that name exists for this app.
            activity.packageManager.getApplicationInfo("moe.shizuku.privileged.api", 0)
        }.isSuccess
    }

    fun sendStatus() {
        if (disposed) return
        // When no Dart listener has subscribed, the callback is null and nothing is sent.
        runCatching { statusCallback?.success(getStatus()) }
            .onFailure { Log.w(TAG, "发送 Shizuku 状态失败", it) }
    }

    fun refreshStatus() {
        if (disposed) return
        lastError = null

        val installed = isShizukuInstalled()
        // When Shizuku is absent, the binder is dropped and any pending connector request is
        // cancelled. Otherwise the binder is created or reused, checked, and a binder request is
        // started.
        if (!installed) {
            releaseManager()
            binderConnector.cancelRequest()
        } else {
            runCatching {
                ensureManager().manager.checkStatus()
                binderConnector.requestBinder()
            }.onFailure { error ->
                lastError = "Shizuku 连接已失效，请重新连接"
                Log.w(TAG, "刷新 Shizuku 状态失败", error)
                releaseManager()
            }
        }
        sendStatus()
    }

    fun requestPermissionIfNeeded() {
        if (!autoRequestPermission || !connectRequested) return
        // Prompts only while the binder reports PermissionRequired. connectRequested is cleared
        // before the request, so later refreshes do not prompt again.
        if (shizukuBinder?.state?.status != PermissionResult.PermissionRequired) return

        connectRequested = false
        runCatching { shizukuBinder?.requestPermission() }
            .onFailure { error ->
                lastError = "Shizuku 授权连接已失效，请重试"
                Log.w(TAG, "申请 Shizuku 权限失败", error)
                sendStatus()
            }
    }

    internal fun releaseManager() {
        val binder = shizukuBinder
        // The field is cleared before close, so even if close throws, the stale binder is never
        // reused.
        shizukuBinder = null
        binder?.listeners?.remove(statusListener)
        runCatching { binder?.close() }
            .onFailure { Log.w(TAG, "清理已失效的 Shizuku 连接", it) }
    }

    internal fun getStatus(): Map<String, Any?> {
        val installed = isShizukuInstalled()
        // Each check short-circuits on the previous one, and an exception counts as false.
        val running = installed && runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        val permitted = running &&
            runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)
        val state = when {
            !installed -> "NotInstalled"
            lastError != null -> "Error"
            !running -> "NotRunning"
            // Example: installed and running but not permitted, with the binder in
            // PermissionDenied, gives "PermissionDenied". With no binder it gives
            // "PermissionRequired".
            !permitted -> if (shizukuBinder?.state?.status == PermissionResult.PermissionDenied) {
                "PermissionDenied"
            } else {
                "PermissionRequired"
            }
            else -> shizukuBinder?.state?.status?.name ?: "Connecting"
        }
        return mapOf(
            "state" to state,
            "installed" to installed,
            "ready" to (permitted && state == "Ready"),
            "message" to if (installed) lastError ?: shizukuBinder?.state?.message else null,
        )
    }

    private companion object {
        const val TAG = "GameGraphicsBridge"
    }
}
