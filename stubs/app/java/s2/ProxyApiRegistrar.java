// Stand-in for webview_flutter_android's AndroidWebkitLibraryPigeonProxyApiRegistrar (the plugin is
// not served): it holds the pigeon instance manager.
package s2;

public final class ProxyApiRegistrar {
    public final Object b = new d_2();
}
