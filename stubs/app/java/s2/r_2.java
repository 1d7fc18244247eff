// Stand-in for the webview_flutter_android object that Dart creates with one String argument (the
// plugin is not served).
package s2;

public final class r_2 {
    public final String value;
    public final j_2 api;

    public r_2(String value, j_2 api) {
        this.value = value;
        this.api = api;
    }
}
