// Stand-in for webview_flutter_android's AndroidWebKitError (the plugin is not served): the error
// of a pigeon call, with the code, message and details Dart gets back.
package io.flutter.plugins.webviewflutter;

public class AndroidWebKitError extends Throwable {
    public final String code;
    public final Object details;

    public AndroidWebKitError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
