package app.platform

/**
 * Failures become an Error status on statusCallback, ignored when it is null.
 */
internal suspend fun ShizukuBridge.reportInstallerError() {
    runCatching { installBundledApk() }.onFailure {
        statusCallback?.success(
            getStatus() + mapOf(
                "state" to "Error",
                "ready" to false,
                "message" to "无法打开 Shizuku 安装器：${it.message}",
            ),
        )
    }
}
