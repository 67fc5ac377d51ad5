// Stand-in for Flutter's DartExecutor: the Flutter engine and the Dart app are not served here, so
// its Dart-side members let tests and the script host play the Dart app's part.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final List<Invocation> invocations = new ArrayList<>();
    private InvocationListener invocationListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    // Native side.

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodCallHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        Invocation invocation = new Invocation(channel, method, arguments);
        invocations.add(invocation);
        if (invocationListener != null) {
            invocationListener.onInvocation(invocation);
        }
    }

    // Dart side.

    /** Calls a method on a channel; the reply fills in when the handler answers. */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        callMethod(channel, method, arguments, reply);
        return reply;
    }

    /** Calls a method on a channel; a channel with no handler answers notImplemented. */
    public void callMethod(String channel, String method, Object arguments,
            MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodCallHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Listens to an event channel; every event its sink gets goes to the listener. */
    public void listen(String channel, Object arguments, EventListener listener) {
        streamHandlers.get(channel).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                listener.onEvent(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                listener.onError(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void endOfStream() {
                listener.onEndOfStream();
            }
        });
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    /** Every call native code has made to Dart, in order. */
    public List<Invocation> getInvocations() {
        return invocations;
    }

    public void setInvocationListener(InvocationListener listener) {
        invocationListener = listener;
    }

    /** The answer to a call from Dart; empty until the handler answers. */
    public static class Reply implements MethodChannel.Result {
        private String answer;
        private Object value;
        private String errorCode;
        private String errorMessage;
        private Object errorDetails;

        @Override
        public void success(Object result) {
            answer = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer = "error";
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            answer = "notImplemented";
        }

        public boolean isAnswered() {
            return answer != null;
        }

        public boolean isSuccess() {
            return "success".equals(answer);
        }

        public boolean isError() {
            return "error".equals(answer);
        }

        public boolean isNotImplemented() {
            return "notImplemented".equals(answer);
        }

        public Object getValue() {
            return value;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Object getErrorDetails() {
            return errorDetails;
        }
    }

    public interface EventListener {
        void onEvent(Object event);

        void onError(String errorCode, String errorMessage, Object errorDetails);

        void onEndOfStream();
    }

    /** A call that native code made to Dart. */
    public static final class Invocation {
        public final String channel;
        public final String method;
        public final Object arguments;

        public Invocation(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    public interface InvocationListener {
        void onInvocation(Invocation invocation);
    }
}
