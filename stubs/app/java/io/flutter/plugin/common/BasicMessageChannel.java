// Stand-in for Flutter's BasicMessageChannel handler types (the Flutter host is not served).
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    private BasicMessageChannel() {}
}
