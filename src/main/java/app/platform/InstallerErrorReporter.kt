package app.platform

import java.util.concurrent.CancellationException

/**
 * Failures become an Error status on statusCallback, ignored when it is null; a cancellation is
 * passed on instead.
 */
internal suspend fun ShizukuBridge.reportInstallerError() {
    runCatching { installBundledApk() }.onFailure {
        if (it is CancellationException) throw it
        statusCallback?.success(
            getStatus() + mapOf(
                "state" to "Error",
                "ready" to false,
                "message" to "无法打开 Shizuku 安装器：${it.message}",
            ),
        )
    }
}
