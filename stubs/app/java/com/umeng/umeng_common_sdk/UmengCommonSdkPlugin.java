// Stand-in for the umeng_common_sdk Flutter plugin (not served): its channel hands the init call on
// to the served Umeng SDK.
package com.umeng.umeng_common_sdk;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class UmengCommonSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context context;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "umeng_common_sdk");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("initCommon".equals(call.method)) {
            // Dart sends [androidAppKey, iosAppKey, channel].
            List<?> args = (List<?>) call.arguments;
            UMConfigure.init(context, (String) args.get(0), (String) args.get(2), UMConfigure.DEVICE_TYPE_PHONE, null);
            result.success(true);
        } else {
            // This stub answers notImplemented for every method but initCommon, where the real
            // plugin also handles calls such as onEvent.
            result.notImplemented();
        }
    }
}
