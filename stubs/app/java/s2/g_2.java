// Stand-in for a webview_flutter_android PigeonApi class whose pigeon_newInstance is answered (the
// plugin is not served): it holds the proxy API registrar.
package s2;

public final class g_2 {
    public final ProxyApiRegistrar b;

    public g_2(ProxyApiRegistrar registrar) {
        this.b = registrar;
    }
}
