// Stand-in for the Amazon IVS player: its native renderer cannot load under Robolectric. It plays
// nothing; it posts the states a stream would go through to its listeners on the main looper.
package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private float volume = 1.0f;
    private boolean released;

    Player() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** An http, https or file URI buffers and becomes ready; any other is an error. */
    public void load(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme)) {
            postState(State.BUFFERING);
            postState(State.READY);
        } else {
            PlayerException error = new PlayerException("Cannot load " + uri);
            post(() -> {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onError(error);
                }
            });
        }
    }

    public void play() {
        postState(State.PLAYING);
    }

    /** A paused player is idle, as the IVS docs give it. */
    public void pause() {
        postState(State.IDLE);
    }

    public void release() {
        released = true;
    }

    /** Nothing is played, so there is nothing to seek. */
    public void seekTo(long position) {
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    private void postState(State state) {
        post(() -> {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onStateChanged(state);
            }
        });
    }

    private void post(Runnable delivery) {
        if (released) {
            return;
        }
        handler.post(() -> {
            if (!released) {
                delivery.run();
            }
        });
    }

    public enum State {
        IDLE, READY, BUFFERING, PLAYING, ENDED
    }

    public abstract static class Listener {
        public abstract void onCue(Cue cue);

        public abstract void onDurationChanged(long duration);

        public abstract void onError(PlayerException exception);

        public abstract void onQualityChanged(Quality quality);

        public abstract void onRebuffering();

        public abstract void onSeekCompleted(long position);

        public abstract void onStateChanged(State state);

        public abstract void onVideoSizeChanged(int width, int height);
    }
}
