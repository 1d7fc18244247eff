/*
 * Routes Android and Flutter callbacks to one of many behaviours, picked by the integer type given
 * at construction, with target holding the object that behaviour works on. The class implements
 * the window-insets listener, method-call handler, message handler and message reply, so one class
 * serves many registrations. Each method branches on type and casts target to what that branch
 * needs, so a type and target that don't match fail at the cast. Method calls cover Alipay and
 * WeChat payment, WeChat login, a customer-service screen, a Shizuku bridge and launching allowed
 * game packages. Message replies and incoming messages deal with webview pigeon instance channels.
 */
package app.bridge

import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.ContentInfoCompat
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import alipay.AlipayPayTask
import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import com.fh.lib_androidchatwootweb.ChatwootActivity
import com.fh.lib_androidchatwootweb.ChatwootConfiguration
import com.fh.lib_androidchatwootweb.ChatwootImagePreviewActivity
import com.fh.lib_androidchatwootweb.ChatwootParameterValue
import com.fh.lib_androidchatwootweb.ChatwootTextConfiguration
import com.fh.lib_androidchatwootweb.ChatwootUserContext
import com.renbera.jqhzjsq.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import java.util.regex.Pattern
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonUtils
import org.json.JSONException
import org.json.JSONObject
import app.platform.AlipayHandler
import app.platform.CustomerServiceChannel
import app.platform.ShizukuBridge
import app.platform.shizukuCall
import kotlinx.coroutines.launch
import app.platform.WechatLoginManager
import app.platform.WechatPayManager
import tasks.ContextResultTask
import workers.ContextArgumentTask

/**
 * The type and target must be paired by whoever builds the instance: for example type 3 needs an
 * AlipayHandler target and type 0 a View. Nothing in the class checks the pair before casting.
 */
class ChannelDispatcher(val type: Int, val target: Any) : OnApplyWindowInsetsListener, MethodChannel.MethodCallHandler,
    BasicMessageChannel.MessageHandler<Any?>, BasicMessageChannel.Reply<Any?> {
    /**
     * Type 0 pads the target view with the system-bar insets' top and bottom, with 0 on
     * the sides, and returns the insets unchanged.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Only type 0 pads a view. Every other type, including the ones meant for method calls,
        // falls into the else branch and needs target to be a ChatwootImagePreviewActivity.
        when (type) {
            0 -> {
                // The cast smart-casts target for the lines below. A target that is not a View
                // throws here, before any padding is set.
                target as View
                // For example, a top bar of 63 px and a bottom bar of 126 px give padding of 0,
                // 63, 0, 126.
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // This replaces all four padding values, so any left or right padding the view had
                // before is set to 0.
                target.setPadding(
                    0, systemBars.top, 0, systemBars.bottom
                )

                // Because the insets are returned unchanged rather than consumed, any later
                // dispatch still sees them.
                return insets
            }
            else -> {
                // The activity's own applyWindowInsets decides the result returned for every
                // non-zero type.
                return ChatwootImagePreviewActivity.applyWindowInsets(target as ChatwootImagePreviewActivity, view, insets)
            }
        }
    }

    /**
     * This follows the commit-content path used by InputConnectionCompat. It returns true only
     * when ViewCompat.performReceiveContent returns null.
     */
    fun commitContent(
        inputContentInfo: InputContentInfoCompat,
        flags: Int,
        bundle: Bundle?
    ): Boolean {
        // The SDK level is read once and used for both the permission step and the builder choice.
        val sdkInt = Build.VERSION.SDK_INT
        // opts starts as the caller's bundle. It is only replaced by a copy, never written to, so
        // the caller's Bundle is left as it was.
        var opts = bundle
        // This flag asks for read permission on the content URI before it is handed over.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            // This is only reached on API 25 and later with the grant flag set. A failure here
            // returns false before anything is delivered to the view.
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false // Only abort when flag is explicitly set.
            }
            // unwrap gives the platform content-info object, which must be Parcelable to be put
            // into the Bundle below.
            val inputContentInfoCompatObject = inputContentInfo.unwrap() as Parcelable
            // A null bundle becomes an empty one. A non-null bundle is copied, so the extra added
            // below never shows up in the caller's object.
            opts = if (opts == null) Bundle() else Bundle(opts)
            // This stores the content info in the extras under the key AndroidX uses, so a
            // receiver can read it back from them.
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfoCompatObject)
        }
        // The clip holds a single item, the content URI, along with the description's MIME types.
        val clip = ClipData(inputContentInfo.description, ClipData.Item(inputContentInfo.contentUri))
        val builder: ContentInfoCompat.Builder
        // Both branches give the same clip and the same source, so the receiver sees the same
        // content on every API level.
        if (sdkInt >= Build.VERSION_CODES.S) {
            builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        } else {
            builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        }
        // The link URI may be null. It is passed on as given.
        builder.setLinkUri(inputContentInfo.linkUri)
        // The extras are the caller's original bundle when the flag is not set or the API is below
        // 25. Otherwise they are the copy that carries the content info.
        builder.setExtras(opts)
        val contentInfo = builder.build()
        // performReceiveContent returns whatever part of the content was not taken. Any remainder,
        // even a partial one, makes this method return false.
        return ViewCompat.performReceiveContent(target as View, contentInfo) == null
    }

    /**
     * Types 11 and 13 are handled first and return early. Every other type is treated as a pigeon
     * new-instance reply.
     */
    override fun reply(message: Any?) {
        // For type 11, target is itself a ChannelDispatcher, and the response handler is that
        // inner dispatcher's target.
        if (type == 11) {
            // handled stays false for a null message or a JSON message without a usable "handled"
            // key, so the key event is then reported as not handled.
            var handled = false
            if (message != null) {
                try {
                    // The message must be a JSONObject. A missing or non-boolean "handled" value
                    // throws JSONException, which is logged and leaves handled false.
                    val replyMap = message as JSONObject
                    handled = replyMap.getBoolean("handled")
                } catch (e: JSONException) {
                    Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                }
            }
            ((target as ChannelDispatcher).target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
            return
        }
        if (type == 13) {
            // The identifier is only used in the log line for this type.
            val identifier = (target as s2.i).identifier
            // A list reply means the channel answered. Only a list with more than one item is an
            // error of the form [code, message, details]. A list with zero or one item is a
            // success and logs nothing, while a non-list reply means the channel could not be
            // reached.
            if (message is List<*>) {
                if (message.size > 1) {
                    val code = message[0] as String
                    val errorMessage = message[1] as String
                    val details = message[2] as String?
                    Result.failure<Unit>(AndroidWebKitError(code, errorMessage, details))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            } else {
                Result.failure<Unit>(AndroidWebKitError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
            }
            return
        }
        // Every type that reaches this line needs target to be an s2.g_2, including types that no
        // branch below names, such as 12, 20 and 25.
        val pigeonRegistrar = (target as s2.g_2).pigeonRegistrar
        // Each named branch reports under one class name. Any type not listed here, apart from 11
        // and 13, is reported under SslCertificateDName.
        when (type) {
            14 -> {
                // For example, with type 14 a reply of ["bad", "msg", null] logs a new-instance
                // failure for AndroidMessage, while a null reply logs a channel error naming the
                // AndroidMessage pigeon_newInstance channel.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "AndroidMessage", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "", "AndroidMessage", pigeonRegistrar)
                }
            }
            // Type 15 uses the same list checks, with Certificate as the class name in both log
            // calls.
            15 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "Certificate", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "", "Certificate", pigeonRegistrar)
                }
            }
            // Type 16 reports under ClientCertRequest, and its channel-error text names that
            // class's pigeon_newInstance channel.
            16 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "ClientCertRequest", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
                        "", "ClientCertRequest", pigeonRegistrar)
                }
            }
            // Type 17 reports under ConsoleMessage. Here too, a single-item list counts as success
            // and logs nothing.
            17 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "ConsoleMessage", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
                        "", "ConsoleMessage", pigeonRegistrar)
                }
            }
            // Type 18 reports under CookieManager, with the same three-item error layout read from
            // indexes 0, 1 and 2.
            18 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "CookieManager", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
                        "", "CookieManager", pigeonRegistrar)
                }
            }
            // Type 19 reports under CustomViewCallback. Type 20 has no branch here, so its replies
            // go to the else branch.
            19 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "CustomViewCallback", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
                        "", "CustomViewCallback", pigeonRegistrar)
                }
            }
            // Type 21 reports under FileChooserParams.
            21 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "FileChooserParams", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
                        "", "FileChooserParams", pigeonRegistrar)
                }
            }
            // Type 22 reports under FlutterAssetManager.
            22 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "FlutterAssetManager", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.",
                        "", "FlutterAssetManager", pigeonRegistrar)
                }
            }
            // Type 23 reports under GeolocationPermissionsCallback.
            23 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "GeolocationPermissionsCallback", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.",
                        "", "GeolocationPermissionsCallback", pigeonRegistrar)
                }
            }
            // Type 24 reports under HttpAuthHandler. Type 25 has no branch and falls to the else
            // branch.
            24 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "HttpAuthHandler", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.",
                        "", "HttpAuthHandler", pigeonRegistrar)
                }
            }
            // Type 26 reports under PermissionRequest.
            26 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "PermissionRequest", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PermissionRequest.pigeon_newInstance'.",
                        "", "PermissionRequest", pigeonRegistrar)
                }
            }
            // Type 27 reports under PrivateKey.
            27 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "PrivateKey", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PrivateKey.pigeon_newInstance'.",
                        "", "PrivateKey", pigeonRegistrar)
                }
            }
            // Type 28 reports under SslCertificate.
            28 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "SslCertificate", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificate.pigeon_newInstance'.",
                        "", "SslCertificate", pigeonRegistrar)
                }
            }
            else -> {
                // The else branch covers every remaining type, so a new type given to reply
                // without its own branch is logged as SslCertificateDName.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        q.a_2.logNewInstanceFailure(AndroidWebKitError(code, errorMessage, details), "SslCertificateDName", pigeonRegistrar)
                    }
                } else {
                    q.a_2.logChannelError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.pigeon_newInstance'.",
                        "", "SslCertificateDName", pigeonRegistrar)
                }
            }
        }
    }

    /**
     * This handles incoming calls and always sends exactly one reply. It wraps success with
     * wrapResult(null), and any Throwable, not just Exception, is wrapped by wrapError.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // Type 20 builds the instance from I0.m_2(1, api) and has no second argument. Every other
        // type builds it from s2.r_2 with the string value.
        if (type == 20) {
            // Both branches need target to be an s2.j_2. The casts of target and message happen
            // outside the try, so they are not turned into an error reply.
            val api = target as s2.j_2
            // Type 20 expects [identifier]. Every other type expects [identifier,
            // value], where the second item is a String.
            val identifier = (message as List<*>)[0] as Long
            // The new object is registered under the identifier chosen on the Dart side. Any
            // Throwable raised while adding it becomes an error list instead of escaping the
            // handler.
            val wrapped: List<Any?> = try {
                api.pigeonRegistrar.instanceManager.addDartCreatedInstance(I0.m_2(1, api), identifier)

                // wrapResult(null) produces a success reply that carries no value.
                AndroidWebkitLibraryPigeonUtils.wrapResult(null)
            } catch (error: Throwable) {
                AndroidWebkitLibraryPigeonUtils.wrapError(error)
            }
            // The reply is sent once, after the try, whether the try succeeded or failed.
            reply.reply(wrapped)
        } else {
            val api = target as s2.j_2
            // For example, a message of [7, "abc"] registers the object built from s2.r_2("abc",
            // api) under identifier 7.
            val arguments = message as List<*>
            val identifier = arguments[0] as Long
            val value = arguments[1] as String
            val wrapped: List<Any?> = try {
                api.pigeonRegistrar.instanceManager.addDartCreatedInstance(s2.r_2(value, api), identifier)

                AndroidWebkitLibraryPigeonUtils.wrapResult(null)
            } catch (error: Throwable) {
                AndroidWebkitLibraryPigeonUtils.wrapError(error)
            }
            reply.reply(wrapped)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Types 3 to 7 each have their own branch. Every other type, such as 0, 1, 2 or 8, is
        // handled as WeChat payment and needs a WechatPayManager target.
        when (type) {
            3 -> {
                val method = call.method
                val handler = target as AlipayHandler
                // When requireActivity returns null, this branch sends no reply itself. The
                // callback has already been handed to requireActivity.
                if (method == "checkAvailable") {
                    val callback = result
                    if (handler.requireActivity(callback) != null) {
                        callback.success(null)
                    }
                } else if (method == "pay") {
                    // A missing orderString becomes an empty string, which the blank check below
                    // rejects.
                    val orderString = call.argument<String>("orderString") ?: ""
                    val callback = result
                    val activity = handler.requireActivity(callback)
                    if (activity != null) {
                        // The activity check runs before the blank check. With no activity, a
                        // blank order gets no invalid_params error from this branch.
                        if (orderString.isBlank()) {
                            callback.error("invalid_params", "\u652f\u4ed8\u5b9d\u652f\u4ed8\u53c2\u6570\u4e0d\u5b8c\u6574", null)
                        } else {
                            val inProgress = AlipayHandler.inProgress
                            // inProgress is read through the class, so the busy flag is shared by
                            // every handler. A second pay call made before the flag is cleared
                            // gets pay_busy.
                            if (!inProgress.compareAndSet(false, true)) {
                                callback.error("pay_busy", "\u652f\u4ed8\u5b9d\u6b63\u5728\u5904\u7406\u4e0a\u4e00\u7b14\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", null)
                            } else {
                                // The request id is increased before each attempt and given to the
                                // task, so the task carries the number of its own attempt.
                                val requestId = ++handler.requestId
                                // The callback and the waiting flag are set before the timeout is
                                // posted and the task starts.
                                handler.pendingCallback = callback
                                handler.waitingForResult = false
                                val mainHandler = handler.mainHandler
                                val timeoutTask = handler.timeoutTask
                                // The timeout task runs after 120000 ms, which is two minutes,
                                // unless it is removed first.
                                mainHandler.postDelayed(timeoutTask, 120000L)

                                try {
                                    // If the executor throws, the catch below undoes every piece
                                    // of state set above: the busy flag, the stored callback, the
                                    // waiting flag and both posted tasks.
                                    handler.executor.execute(AlipayPayTask(activity, orderString, handler, requestId))
                                } catch (e: Exception) {
                                    inProgress.set(false)
                                    val pending = handler.pendingCallback
                                    handler.pendingCallback = null
                                    handler.waitingForResult = false
                                    mainHandler.removeCallbacks(timeoutTask)
                                    mainHandler.removeCallbacks(handler.returnedTask)
                                    // The pending callback is read and cleared before the error is
                                    // sent, so this path answers it at most once.
                                    pending?.error("pay_unknown", "\u652f\u4ed8\u5b9d\u8bf7\u6c42\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", null)
                                }
                            }
                        }
                    }
                } else {
                    result.notImplemented()
                }
            }

            4 -> {
                if (call.method == "open") {
                    val channel = target as CustomerServiceChannel
                    // A stored pendingResult means a customer-service screen is already waiting
                    // for its result, so a second open is refused.
                    if (channel.pendingResult != null) {
                        result.error("customer_busy", "\u5ba2\u670d\u9875\u9762\u5df2\u6253\u5f00", null)
                    } else {
                        val activity = channel.activity
                        // A finishing or destroyed activity cannot start the screen, so the call
                        // gets activity_unavailable.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            if (!channel.isPrivacyAccepted()) {
                                result.error("privacy_required", "\u8bf7\u5148\u540c\u610f\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56", null)
                            } else {
                                val identifier = call.argument<String>("identifier") ?: ""
                                val name = call.argument<String>("name") ?: ""
                                val loginType = call.argument<String>("loginType") ?: ""
                                // isVip is true only when the argument is the Boolean true. A
                                // missing value, or the string "true", gives false.
                                val isVip = call.argument<Any>("isVip") == true
                                val websiteToken = call.argument<String>("websiteToken") ?: ""
                                val projectName = call.argument<String>("projectName") ?: ""
                                val baseUrl = call.argument<String>("baseUrl") ?: ""
                                val apiBaseUrl = call.argument<String>("apiBaseUrl") ?: ""
                                // The identifier must be exactly 32 lowercase hex characters. An
                                // uppercase digest or one with 31 characters fails the match.
                                val pattern = Pattern.compile("^[0-9a-f]{32}$")
                                // Every condition must hold. The project name and both URLs are
                                // compared for exact equality, so even a trailing slash makes the
                                // config invalid.
                                if (pattern.matcher(identifier).matches() && !name.isBlank() && !websiteToken.isBlank()
                                    && projectName == "jiqinghuazhijiesuo" && baseUrl == "https://chat.support.example"
                                    && apiBaseUrl == "https://api-chat.support.example"
                                    && setOf("guest", "wechat", "localPassword").contains(loginType)
                                ) {
                                    // && binds tighter than ||. A VIP guest or a non-VIP
                                    // localPassword user is refused, while wechat logins pass
                                    // whatever isVip is.
                                    if (loginType == "guest" && isVip || loginType == "localPassword" && !isVip) {
                                        result.error("identity_unavailable", "\u5f53\u524d\u8eab\u4efd\u6682\u4e0d\u53ef\u4f7f\u7528\u5728\u7ebf\u5ba2\u670d", null)
                                    } else {
                                        try {
                                            val context = ChatwootUserContext(identifier, name)
                                            val configuration = ChatwootTextConfiguration(
                                                "\u5ba2\u670d\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5",
                                                "\u5ba2\u670d\u6e20\u9053\u914d\u7f6e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                                                "\u91cd\u65b0\u8fde\u63a5", "\u8fd4\u56de"
                                            )
                                            // linkedMapOf keeps the parameters in the order they
                                            // are written here. A missing membershipSource is sent
                                            // as an empty string.
                                            val parameters = linkedMapOf(
                                                "app_version" to ChatwootParameterValue.StringValue("1.0.3"),
                                                "device_model" to ChatwootParameterValue.StringValue(Build.MODEL),
                                                "os_version" to ChatwootParameterValue.StringValue(Build.VERSION.RELEASE ?: ""),
                                                "user_is_vip" to ChatwootParameterValue.BoolValue(isVip),
                                                "login_type" to ChatwootParameterValue.StringValue(loginType),
                                                "membership_source" to ChatwootParameterValue.StringValue(call.argument<String>("membershipSource") ?: ""),
                                            )
                                            // The timeout is 30 seconds and the locale is fixed.
                                            // The positional false is passed through as the
                                            // configuration's seventh argument.
                                            val chatwootConfiguration = ChatwootConfiguration(
                                                websiteToken, baseUrl, projectName, context, parameters, configuration, false,
                                                timeoutIntervalSeconds = 30L,
                                                locale = "zh_CN",
                                                apiBaseUrl = apiBaseUrl,
                                            )
                                            // The result is stored before the activity starts, and
                                            // no reply is sent here. The result is not answered
                                            // until the screen returns under request code 24661.
                                            channel.pendingResult = result
                                            activity.startActivityForResult(ChatwootActivity.createIntent(activity, chatwootConfiguration), 24661)
                                        } catch (e: Exception) {
                                            // Clearing the stored result on failure means the next
                                            // open is not refused as busy.
                                            channel.pendingResult = null
                                            result.error("customer_open_failed", "\u5ba2\u670d\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", null)
                                        }
                                    }
                                } else {
                                    result.error("invalid_config", "\u5ba2\u670d\u914d\u7f6e\u4e0d\u5b8c\u6574\uff0c\u8bf7\u8054\u7cfb\u5de5\u4f5c\u4eba\u5458", null)
                                }
                            }
                        } else {
                            result.error("activity_unavailable", "\u9875\u9762\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u5ba2\u670d", null)
                        }
                    }
                } else {
                    result.notImplemented()
                }
            }

            5 -> {
                val bridge = target as ShizukuBridge
                // Each call starts a new coroutine on the bridge's scope, so several Shizuku calls
                // can be running at once.
                val scope = bridge.scope
                val callback = result
                // The reply is not sent here. The call and the callback go to the bridge's
                // shizukuCall, which is run on the bridge's scope.
                scope.launch { bridge.shizukuCall(call, callback) }
            }

            6 -> {
                // GAME_PACKAGES is the allow-list for both launching packages and reading their
                // icons.
                val allowedPackages = MainActivity.GAME_PACKAGES
                val method = call.method
                if (method != null) {
                    val context = target as MainActivity
                    when (method) {
                        "getSupportedInstallationStates" -> {
                            // This branch returns without replying. The result goes to a
                            // ContextResultTask on a new thread, which is given mode 5.
                            Thread(ContextResultTask(context, 5, result)).start()
                            return
                        }
                        "launchApplication" -> {
                            // Only packages in MainActivity.GAME_PACKAGES can be launched. A
                            // missing launch intent or any thrown error gives false instead of an
                            // error.
                            val packageName = (call.argument<String>("packageName") ?: "").trim().toString()
                            // The name is trimmed before the allow-list check, so a name with
                            // spaces around it still matches.
                            val launched = if (!allowedPackages.contains(packageName)) {
                                false
                            } else {
                                runCatching {
                                    val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
                                    if (launchIntent == null) {
                                        false
                                    } else {
                                        context.startActivity(launchIntent)
                                        true
                                    }
                                }.getOrDefault(false)
                            }
                            // This call always gets a success reply with a Boolean, never an
                            // error, even when the package is not allowed.
                            result.success(launched)
                            return
                        }
                        "getApplicationIcon" -> {
                            // A missing packageName becomes an empty string, which is not on the
                            // allow-list.
                            val packageName = call.argument<String>("packageName")?.trim()?.toString() ?: ""
                            if (!allowedPackages.contains(packageName)) {
                                // A package that is not allowed gets a null success rather than an
                                // error.
                                result.success(null)
                                return
                            }
                            // The icon is looked up on a new thread by ContextArgumentTask, given
                            // mode 1. That task holds the result, so no reply is sent here.
                            Thread(ContextArgumentTask(context, packageName, result, 1)).start()
                            return
                        }
                    }
                }
                // Unknown method names reach this line, and so does a null method name.
                result.notImplemented()
            }

            7 -> {
                val method = call.method
                val manager = target as WechatLoginManager
                if (method == "login") {
                    val appId = call.argument<String>("appId") ?: ""
                    val requestId = call.argument<String>("requestId") ?: ""
                    // The checks run in this order: busy, then privacy, then config. A busy
                    // manager reports auth_busy even when privacy has not been accepted.
                    if (manager.pendingCallback != null) {
                        result.error("auth_busy", "\u5fae\u4fe1\u767b\u5f55\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", null)
                    } else if (!manager.isPrivacyAccepted()) {
                        result.error("privacy_required", "\u8bf7\u5148\u540c\u610f\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56", null)
                    } else if (appId.startsWith("wx") && !requestId.isBlank()) {
                        // The callback, request id and session id are stored before the API is
                        // created. From here on, failures go through finishWithError instead of
                        // result.error.
                        manager.pendingCallback = result
                        manager.requestId = requestId
                        // Each login attempt gets a new random UUID, which is sent as the request
                        // state.
                        manager.pendingSessionId = UUID.randomUUID().toString()
                        try {
                            // Any API from an earlier attempt is detached before it is replaced.
                            manager.api?.detach()
                            val api = WXAPIFactory.createWXAPI(manager.context, appId, true)
                            manager.api = api
                            if (!api.isWXAppInstalled) {
                                manager.finishWithError("wechat_not_installed", "\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1")
                            } else if (!api.registerApp(appId)) {
                                manager.finishWithError("registration_failed", "\u5fae\u4fe1\u767b\u5f55\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                            } else {
                                val request = SendAuth.Req()
                                request.scope = "snsapi_userinfo"
                                request.state = manager.pendingSessionId
                                // The two-minute timeout is posted before sendReq. If sendReq
                                // fails, finishWithError runs after the timeout has already been
                                // posted.
                                manager.mainHandler.postDelayed(manager.timeoutTask, 120000L)
                                if (!api.sendReq(request)) {
                                    manager.finishWithError("launch_failed", "\u65e0\u6cd5\u6253\u5f00\u5fae\u4fe1\uff0c\u8bf7\u68c0\u67e5\u5fae\u4fe1\u662f\u5426\u53ef\u7528")
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception in the block, including one from createWXAPI or
                            // registerApp, ends the login with auth_failed.
                            manager.finishWithError("auth_failed", "\u5fae\u4fe1\u6388\u6743\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                        }
                    } else {
                        result.error("invalid_config", "\u5fae\u4fe1\u767b\u5f55\u914d\u7f6e\u4e0d\u5b8c\u6574", null)
                    }
                } else if (method == "cancel") {
                    // A cancel only ends the pending login when its requestId matches the stored
                    // one. The call itself gets success either way.
                    if (call.argument<String>("requestId") == manager.requestId) {
                        manager.finishWithError("auth_cancelled", "\u5fae\u4fe1\u767b\u5f55\u5df2\u53d6\u6d88")
                    }
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }

            else -> {
                val method = call.method
                val manager = target as WechatPayManager
                if (method == "checkAvailable") {
                    try {
                        // obtainApi returning without throwing counts as available. An exception's
                        // message becomes the error text, or a fixed text when the message is
                        // null.
                        manager.obtainApi(call.argument<String>("appId") ?: "")
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("wechat_unavailable", e.message ?: "\u5fae\u4fe1\u652f\u4ed8\u6682\u4e0d\u53ef\u7528", null)
                    }
                } else if (method == "pay") {
                    val appId = call.argument<String>("appId") ?: ""
                    val params = call.argument<Map<String, Any?>>("params")
                    // The busy check comes first. After it, the params' appid must equal the appId
                    // argument, so pay_busy is reported even for invalid params.
                    if (manager.pendingCallback != null) {
                        result.error("pay_busy", "\u652f\u4ed8\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", null)
                    } else if (!appId.isBlank() && params != null && WechatPayManager.readParam("appid", "", params) == appId) {
                        val request = PayReq()
                        request.appId = WechatPayManager.readParam("appid", "", params)
                        request.partnerId = WechatPayManager.readParam("partnerid", "", params)
                        request.prepayId = WechatPayManager.readParam("prepayid", "", params)
                        // The package field defaults to "Sign=WXPay" and is not in the required
                        // list below. Every other field defaults to an empty string.
                        request.packageValue = WechatPayManager.readParam("package", "Sign=WXPay", params)
                        request.nonceStr = WechatPayManager.readParam("noncestr", "", params)
                        request.timeStamp = WechatPayManager.readParam("timestamp", "", params)
                        request.sign = WechatPayManager.readParam("sign", "", params)
                        val required = listOf(
                            request.appId, request.partnerId, request.prepayId,
                            request.nonceStr, request.timeStamp, request.sign
                        )
                        // For example, params without "sign" give an empty sign, so the call gets
                        // invalid_params and returns before any state is set.
                        if (required.any { it.isBlank() }) {
                            result.error("invalid_params", "\u5fae\u4fe1\u652f\u4ed8\u53c2\u6570\u4e0d\u5b8c\u6574", null)
                            return
                        }
                        // Unlike login, privacy is checked only after the params are valid.
                        if (!manager.isPrivacyAccepted()) {
                            result.error("privacy_required", "\u8bf7\u5148\u540c\u610f\u9690\u79c1\u653f\u7b56", null)
                        } else {
                            // The prepayId is recorded as the pending order, and callbackReceived
                            // is reset before the request is sent.
                            manager.pendingCallback = result
                            manager.pendingOrderId = request.prepayId
                            manager.callbackReceived = false
                            try {
                                val api = manager.obtainApi(appId)
                                // The timeout is posted only after obtainApi succeeds. If
                                // obtainApi throws, no timeout is posted and the payment ends with
                                // pay_unknown.
                                manager.mainHandler.postDelayed(manager.timeoutTask, 120000L)
                                if (!api.sendReq(request)) {
                                    manager.finishWithError("launch_failed", "\u8c03\u8d77\u5fae\u4fe1\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7b7e\u540d\u914d\u7f6e")
                                }
                            } catch (e: Exception) {
                                manager.finishWithError("pay_unknown", "\u652f\u4ed8\u72b6\u6001\u6682\u672a\u786e\u8ba4\uff0c\u8bf7\u67e5\u8be2\u652f\u4ed8\u7ed3\u679c")
                            }
                        }
                    } else {
                        // This error covers a blank appId, missing params, or a params appid that
                        // differs from the appId argument.
                        result.error("invalid_params", "\u5fae\u4fe1\u652f\u4ed8\u53c2\u6570\u4e0d\u5b8c\u6574", null)
                    }
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
