// Stand-in for a webview_flutter_android PigeonApi class whose Dart-side constructor calls are
// handled (the plugin is not served): it holds the proxy API registrar.
package s2;

public final class j_2 {
    public final ProxyApiRegistrar a;

    public j_2(ProxyApiRegistrar registrar) {
        this.a = registrar;
    }
}
