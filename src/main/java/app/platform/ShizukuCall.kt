/*
 * Dispatches a Flutter method-channel call by name to ShizukuBridge actions. Each branch replies
 * through result, except applyGraphics, which passes result to applyGameConfig. A cancellation is
 * reported as "cancelled" and then rethrown so the coroutine still ends. Any other exception is
 * reported as "graphics_error", carrying its message or a fallback text.
 */
package app.platform

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException

internal suspend fun ShizukuBridge.shizukuCall(call: MethodCall, result: MethodChannel.Result) {
    try {
        when (call.method) {
            "status" -> {
                // The status is refreshed before getStatus so the reply reflects the current
                // state.
                refreshStatus()
                result.success(getStatus())
            }
            "preparePermission" -> {
                // The receiver clears this flag again when the package is uninstalled.
                connectRequested = true
                refreshStatus()
                requestPermissionIfNeeded()
                result.success(getStatus())
            }
            "applyGraphics" -> {
                refreshStatus()
                val binder = shizukuBinder
                // Both a binder and a ready status are required. A binder that is present while
                // the status is not ready still gives not_ready.
                if (binder == null || getStatus()["ready"] != true) {
                    result.error("not_ready", "请完成 Shizuku 对接", null)
                } else {
                    applyGameConfig(call, result, binder)
                }
            }
            "openManager" -> {
                result.success(if (isShizukuInstalled()) launchManager() else false)
            }
            "install" -> {
                if (!isShizukuInstalled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                        // The reply is true as soon as the settings page opens, not when the
                        // install is done.
                        installAwaitingPermission = true
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                        result.success(true)
                    } else {
                        installBundledApk()
                        result.success(true)
                    }
                } else {
                    // When the package is already installed, install opens the manager instead,
                    // and the reply is false if no launch intent exists.
                    result.success(launchManager())
                }
            }
            else -> result.notImplemented()
        }
    } catch (error: CancellationException) {
        result.error("cancelled", "操作已取消，请重试", null)
        // Rethrowing keeps cancellation propagating to the caller's scope.
        throw error
    } catch (error: Exception) {
        result.error("graphics_error", error.message ?: "Shizuku 操作失败", null)
    }
}

private fun ShizukuBridge.launchManager(): Boolean {
    val context = ensureManager().manager.context
    val intent = context.packageManager
        .getLaunchIntentForPackage("moe.shizuku.privileged.api")
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ?: return false
    context.startActivity(intent)
    return true
}
