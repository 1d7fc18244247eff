// Stand-in for a webview_flutter_android PigeonApi class whose Dart-side constructor calls are
// handled (the plugin is not served): it holds the proxy API registrar.
package s2;

import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonProxyApiRegistrar;

public final class j_2 {
    public final AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public j_2(AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }
}
