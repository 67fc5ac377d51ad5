/*
 * Hosts an IVS player as a Flutter platform view: Dart sends commands on the "aws.ivs.player"
 * method channel, and player state names flow back through a static event sink. Most
 * Player.Listener callbacks only log. onStateChanged records the current state, which isPlaying
 * reads, and forwards a MediaState label through sendState. Reaching READY starts playback on its
 * own, and a duration change seeks back to zero. The event sink lives in the companion and is set
 * from outside by PlayerEventStreamHandler, so every instance of this view shares it.
 */
package fan.pasch.xgalx

import android.content.Context
import android.net.Uri
import android.view.View
import app.logging.Logger
import app.media.MediaState
import com.amazonaws.ivs.player.Cue
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.PlayerView
import com.amazonaws.ivs.player.Quality
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * One object per platform view serves three roles: it is the player's listener, the view Flutter
 * embeds, and the handler for Dart's commands.
 */
class IvsPlayerView(
    context: Context,
    private val binaryMessenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<*, *>?
) : Player.Listener(), PlatformView, MethodChannel.MethodCallHandler {

    companion object {
        /**
         * This sink is shared by all instances and is null until Dart listens on the event
         * channel; until then sendState drops every state silently.
         */
        private var eventSink: EventChannel.EventSink? = null
        fun setEventSink(sink: EventChannel.EventSink?) {
            eventSink = sink
        }
    }

    private var state : Player.State? = null
    private var url : String? = null
    private val playerView = PlayerView(context)
    private val player = playerView.player
    /**
     * The channel name is fixed, so every instance binds the same name; the instance whose init
     * ran last is the one that receives calls.
     */
    private val methodChannel : MethodChannel = MethodChannel(binaryMessenger, "aws.ivs.player")
    init {
        // With the built-in controls and captions off, playback is driven only through the method
        // channel and the auto-play on READY.
        playerView.setControlsEnabled(false)
        playerView.setCaptionsEnabled(false)
        player?.addListener(this)
        methodChannel.setMethodCallHandler(this)
    }

    fun pause() {
        player?.pause()
    }
    fun play() {
        player?.play()
    }

    fun release() {
        player?.release()
    }

    override fun getView(): View {
        return playerView
    }

    fun isPlaying() : Boolean {
        // The state is only set in onStateChanged, so this reports false before the first callback
        // and after dispose nulls it.
        return state == Player.State.PLAYING
    }

    override fun dispose() {
        // The listener is removed first so that state changes caused by pause and release are not
        // forwarded to Dart from a disposed view.
        playerView.player.removeListener(this)
        playerView.player.pause()
        playerView.player.release()
        state = null
    }

    fun load(url: String) {
        this.url = url
        // The URL is stored and handed over unchecked; whether loading worked is reported later
        // through the listener callbacks, not by this call.
        player?.load(Uri.parse(url))
    }

    fun sendState(state: String) {
        eventSink?.success(state)
    }

    override fun onCue(cue: Cue) {
        Logger.log("FlutterIvsPlayerView", "onCue:${cue.startTime} endTime:${cue.endTime}")
    }

    override fun onDurationChanged(duration: Long) {
        Logger.log("FlutterIvsPlayerView", "onDurationChanged:$duration")
        // Playback starts from the beginning once the length is known.
        player?.seekTo(0)
    }

    override fun onError(e: PlayerException) {
        Logger.log("FlutterIvsPlayerView", "onError:${e.errorMessage}")
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Each branch replies exactly once, with true on success; a thrown exception and an
        // unknown method both reply false rather than an error.
        when {
            call.method == "isPlaying" -> {
                try {
                    result.success(isPlaying())
                }catch (e : Exception) {
                    result.success(false)
                }
            }
            call.method == "play" -> {
                try {
                    play()
                    result.success(true)
                }catch (e : Exception) {
                    result.success(false)
                }
            }
            call.method == "pause" -> {
                try {
                    pause()
                    result.success(true)
                }catch (e : Exception) {
                    result.success(false)
                }
            }
            call.method == "load" -> {
                try {
                    // Interpolation turns a missing "url" argument into the text "null", which is
                    // then loaded as a URI.
                    load("${call.argument<Any>("url")}")
                    result.success(true)
                }catch (e : Exception) {
                    result.success(false)
                }
            }
            call.method == "release_video" -> {
                try {
                    release()
                    result.success(true)
                }catch (e : Exception) {
                    result.success(false)
                }
            }
            call.method == "mute_video" -> {
                try {
                    // Only text equal to "true", ignoring case, mutes; a missing argument becomes
                    // "null" and therefore unmutes.
                    setMuted("${call.argument<Any>("isMute")}".toBoolean())
                    result.success(true)
                }catch (e : Exception) {
                    result.success(false)
                }
            }
            else -> {
                result.success(false)
            }
        }
    }

    fun setMuted(isMuted: Boolean) {
        // Muting sets the volume to zero, and unmuting always restores full volume, not any
        // earlier level.
        player?.volume = if (isMuted) 0.0f else 1.0f
    }


    override fun onQualityChanged(q: Quality) {
        Logger.log("FlutterIvsPlayerView", "onQualityChanged:${q.name}")
    }

    override fun onRebuffering() {
        Logger.log("FlutterIvsPlayerView", "onRebuffering")
    }

    override fun onSeekCompleted(position: Long) {
        Logger.log("FlutterIvsPlayerView", "onSeekCompleted:$position")
    }

    override fun onStateChanged(state: Player.State) {
        Logger.log("FlutterIvsPlayerView", "onStateChanged:${state.name}")
        // The state is stored before it is forwarded, so an isPlaying call made while Dart handles
        // the event already sees the new value.
        this.state = state
        when (state) {
            Player.State.IDLE -> {
                sendState(MediaState.IDLE.label())
            }
            Player.State.BUFFERING -> {
                sendState(MediaState.BUFFERING.label())
            }
            Player.State.PLAYING -> {
                sendState(MediaState.PLAYING.label())
            }
            Player.State.READY -> {
                // Reaching READY starts playback at once, so Dart receives READY after play has
                // already been requested.
                play()
                sendState(MediaState.READY.label())
            }
            Player.State.ENDED -> {
                sendState(MediaState.ENDED.label())
            }
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        Logger.log(
            "FlutterIvsPlayerView",
            "onVideoSizeChanged:$width height:$height"
        )
    }
}
