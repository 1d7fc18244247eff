// Stand-in for a webview_flutter_android PigeonApi class whose pigeon_newInstance is answered (the
// plugin is not served): it holds the proxy API registrar.
package s2;

import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonProxyApiRegistrar;

public final class g_2 {
    public final AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public g_2(AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }
}
