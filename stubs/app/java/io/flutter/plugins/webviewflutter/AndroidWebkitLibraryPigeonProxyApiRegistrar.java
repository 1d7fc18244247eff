// Stand-in for webview_flutter_android's AndroidWebkitLibraryPigeonProxyApiRegistrar (the plugin is
// not served): it holds the pigeon instance manager.
package io.flutter.plugins.webviewflutter;

public final class AndroidWebkitLibraryPigeonProxyApiRegistrar {
    public final AndroidWebkitLibraryPigeonInstanceManager instanceManager = new AndroidWebkitLibraryPigeonInstanceManager();
}
