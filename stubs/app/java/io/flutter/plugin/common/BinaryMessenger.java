// Stand-in for the Flutter engine's BinaryMessenger (the Flutter host is not served). Messages are
// passed as objects; the stand-in skips the byte codecs of the real engine.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void send(String channel, Object message, BinaryReply callback);
}
