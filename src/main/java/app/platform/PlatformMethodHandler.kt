/*
 * Answers Flutter method-channel calls by dispatching on the method name, and each branch replies
 * through result with success, error or notImplemented. The Umeng branch depends on activity
 * state. It refuses until privacy consent is given, and it uses the activity's
 * umengPluginRegistered flag so the plugin is attached to the engine before AppUtils.initUmeng
 * runs. Device details come from Build, system services and StatFs and are returned as a map of
 * strings. The link and download branches trim the url argument and reply false when it is missing
 * or blank.
 */
package app.platform

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.view.Display
import com.renbera.jqhzjsq.MainActivity
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles method-channel calls from Flutter for Umeng setup, the build
 * number, device information, update downloads and opening external links.
 */
class PlatformMethodHandler(
  val activity: MainActivity,
  val engine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    when (call.method) {
      "prepareUmengAnalyticsInitialization" -> {
        // Consent is checked first, so neither plugin registration nor initialization happens
        // without it, and the caller gets an error code it can match on.
        if (!activity.isPrivacyConsentAgreed()) {
          result.error(
            "privacy_not_agreed",
            "Privacy consent is required before initializing Umeng.",
            null,
          )
          return
        }
        // The Umeng plugin is registered only once per activity.
        if (!activity.umengPluginRegistered) {
          MainActivity.deliverSafely(engine, UmengCommonSdkPlugin())
          activity.umengPluginRegistered = true
        }
        // Initialization runs on every call, even when the plugin was registered by an earlier
        // call.
        AppUtils.initUmeng(activity)
        result.success(null)
      }
      "getAppBuildNumber" -> {
        result.success("103")
      }
      "getDeviceInfo" -> {
        // Shared fallback text for any field that comes back blank.
        val unavailable = "暂不可用"
        // Manufacturer is preferred; a blank one falls back to brand, then to the fallback text.
        val brand =
          Build.MANUFACTURER.trim().ifEmpty { Build.BRAND.trim() }
            .ifEmpty { unavailable }
        val model = Build.MODEL.trim().ifEmpty { unavailable }
        // A blank release string is replaced by the SDK level, for example "API 33".
        val androidVersion =
          Build.VERSION.RELEASE
            .trim()
            .ifEmpty { "API ${Build.VERSION.SDK_INT}" }
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Available bytes are measured on the data partition.
        val storage = StatFs(Environment.getDataDirectory().path)
        val display = (activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
          .getDisplay(Display.DEFAULT_DISPLAY)
        val map =
          mapOf(
            "brand" to brand,
            "model" to model,
            "androidVersion" to androidVersion,
            // Prefer the SoC name; fall back to hardware and board names.
            "processor" to
              (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  // SoC fields are read only on API 31 (S) and up; older devices yield an empty
                  // string, which triggers the hardware and board fallback below.
                  listOf(
                    Build.SOC_MANUFACTURER.trim(),
                    Build.SOC_MODEL.trim(),
                  ).filter { it.isNotEmpty() }.joinToString(" ")
                } else {
                  ""
                }
              ).ifEmpty {
                // distinct() drops a repeated name, so hardware "abc" and board "abc" give "abc"
                // rather than "abc / abc".
                listOf(
                  Build.HARDWARE.trim(),
                  Build.BOARD.trim(),
                ).filter { it.isNotEmpty() }
                  .distinct()
                  .joinToString(" / ")
              }
              .ifEmpty { unavailable },
            "availableStorageBytes" to storage.availableBytes.toString(),
            "totalRamBytes" to memoryInfo.totalMem.toString(),
            "cpuCoreCount" to Runtime.getRuntime().availableProcessors().toString(),
            "refreshRateHz" to (display?.refreshRate ?: 0F).toString(),
          )
        result.success(map)
      }
      "downloadUpdatePackage" -> {
        val url = call.argument<String>("url")?.trim().orEmpty()
        if (url.isEmpty()) {
          result.success(false)
          return
        }
        try {
          // The reply is whatever startUpdateDownload returns; an exception becomes an error
          // carrying its message.
          result.success(activity.startUpdateDownload(url))
        } catch (error: Exception) {
          result.error(
            "download_update_failed",
            error.message,
            null,
          )
        }
      }
      "openExternalUrl" -> {
        val url = call.argument<String>("url")?.trim().orEmpty()
        if (url.isEmpty()) {
          result.success(false)
          return
        }
        try {
          // A failure to start a viewer, such as no app handling the URI, is reported as false
          // rather than as an error.
          activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
          result.success(true)
        } catch (error: Exception) {
          result.success(false)
        }
      }
      else -> result.notImplemented()
    }
  }
}
