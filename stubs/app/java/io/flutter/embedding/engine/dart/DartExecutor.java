// Stand-in for Flutter's DartExecutor (the Flutter host is not served). It is the engine's messenger:
// it keeps each channel's handler by name, and its Dart-side methods let a caller play the Dart
// side (invoke a method on a named channel, listen to an event channel).
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Platform to Dart: delivered to what the Dart side registered with {@link #setDartHandler}. */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler != null) handler.onMessage(message, callback != null ? callback : reply -> {});
        else if (callback != null) callback.reply(null);
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Dart side: calls a method on a platform channel; false when no handler is set for it. */
    public boolean invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMessage(new MethodCall(method, arguments), new ResultReply(result));
        return true;
    }

    /** Dart side: listens to a platform event channel; false when no stream handler is set. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMessage(new MethodCall("listen", arguments), new SinkReply(sink));
        return true;
    }

    /** Dart side: stops listening to a platform event channel. */
    public void cancel(String channel, Object arguments) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler != null) handler.onMessage(new MethodCall("cancel", arguments), reply -> {});
    }

    /** Dart side: receives what the platform sends on a channel. */
    public void setDartHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    private static final class ResultReply implements BinaryReply, MethodChannel.Result {
        private final MethodChannel.Result result;

        ResultReply(MethodChannel.Result result) {
            this.result = result;
        }

        @Override public void reply(Object reply) { result.success(reply); }
        @Override public void success(Object value) { result.success(value); }
        @Override public void error(String code, String message, Object details) { result.error(code, message, details); }
        @Override public void notImplemented() { result.notImplemented(); }
    }

    private static final class SinkReply implements BinaryReply, EventChannel.EventSink {
        private final EventChannel.EventSink sink;

        SinkReply(EventChannel.EventSink sink) {
            this.sink = sink;
        }

        @Override public void reply(Object reply) { sink.success(reply); }
        @Override public void success(Object event) { sink.success(event); }
        @Override public void error(String code, String message, Object details) { sink.error(code, message, details); }
        @Override public void endOfStream() { sink.endOfStream(); }
    }
}
