// Stand-in for webview_flutter_android's pigeon finalization listener call (the plugin is not
// served): it holds the identifier whose Dart strong reference is being removed.
package s2;

public final class i {
    public final long identifier;

    public i(long identifier) {
        this.identifier = identifier;
    }
}
