// Stand-in for Flutter's KeyEventChannel response type (the Flutter host is not served).
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }

    private KeyEventChannel() {}
}
