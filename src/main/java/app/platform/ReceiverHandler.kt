/*
 * Routes a broadcast by kind: kind 0 follows changes to the moe.shizuku.privileged.api package for
 * a ShizukuBridge, kind 1 handles a finished update download for MainActivity, and any other kind
 * calls refresh on a Refreshable target. The target is cast without a check, so pairing a kind
 * with the wrong target type throws ClassCastException on the first broadcast. The download path
 * reads the DownloadManager status, then warns that the file is missing, sends the user to the
 * unknown-sources settings, or opens the APK through a content URI.
 */
package app.platform

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.renbera.jqhzjsq.MainActivity
import support.Refreshable

/**
 * Shared broadcast receiver; [kind] selects how [target] handles the broadcast.
 */
class ReceiverHandler(val kind: Int, val target: Any) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (kind) {
            0 -> {
                val bridge = target as ShizukuBridge
                // Once the bridge is disposed, any late broadcast is dropped here.
                if (bridge.disposed) return
                if (intent?.data?.schemeSpecificPart == "moe.shizuku.privileged.api") {
                    if (intent.action == Intent.ACTION_PACKAGE_REMOVED) {
                        // EXTRA_REPLACING marks a removal that is part of an update, so the
                        // package is coming back and the connection state is kept.
                        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                        // On a real uninstall, the connect request is cleared and the manager and
                        // any pending binder request are dropped before the status refresh.
                        bridge.connectRequested = false
                        bridge.releaseManager()
                        bridge.binderConnector.cancelRequest()
                    }
                    // Runs for every action on that package, not only removals.
                    bridge.refreshStatus()
                }
            }
            1 -> {
                // The id is -1 when the extra is absent, and a null intent throws here.
                val downloadId = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val activity = target as MainActivity
                // Completions of other downloads end here, since only the id stored on the
                // activity proceeds.
                if (downloadId != activity.downloadId) return
                // Counts as success only if the cursor has a row, the status column exists and its
                // value is STATUS_SUCCESSFUL; an empty cursor or a missing column counts as
                // failure.
                val succeeded = (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                    .query(DownloadManager.Query().setFilterById(downloadId))
                    .use { cursor ->
                        cursor.moveToFirst() &&
                            cursor.getColumnIndex(DownloadManager.COLUMN_STATUS).takeIf { it >= 0 }
                                ?.let { cursor.getInt(it) == DownloadManager.STATUS_SUCCESSFUL } == true
                    }
                if (succeeded) {
                    val apkFile = activity.apkFile
                    // With a null apkFile nothing happens and no toast is shown.
                    if (apkFile != null) {
                        if (!apkFile.exists()) {
                            Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !activity.packageManager.canRequestPackageInstalls()
                        ) {
                            // From API 26 the install permission is granted per app, so the
                            // settings page for this package opens; this handler does not start
                            // the install afterwards.
                            val settingsIntent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"),
                            )
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            Toast.makeText(activity, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
                            activity.startActivity(settingsIntent)
                        } else {
                            // A content URI is used because file URIs shared with other apps throw
                            // FileUriExposedException from API 24.
                            val uri = FileProvider.getUriForFile(activity, "com.renbera.jqhzjsq.update.fileprovider", apkFile)
                            val viewIntent = Intent(Intent.ACTION_VIEW)
                            viewIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Lets the installer read the content URI.
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            activity.startActivity(viewIntent)
                        }
                    }
                } else {
                    // Reached for a failed download and also when no matching row was found.
                    Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
            else -> (target as Refreshable).refresh()
        }
    }
}
