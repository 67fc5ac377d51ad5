/*
 * Routes the IVS event channel's Dart listener into IvsPlayerView's shared sink, clearing it when
 * the listener cancels.
 */
package fan.pasch.xgalx

import io.flutter.plugin.common.EventChannel

class PlayerEventStreamHandler : EventChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        IvsPlayerView.setEventSink(events)
    }

    override fun onCancel(arguments: Any?) {
        IvsPlayerView.setEventSink(null)
    }
}
