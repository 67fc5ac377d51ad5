package app.media;

import java.util.Locale;

public enum MediaState
{
    IDLE, BUFFERING, PLAYING, READY, ENDED;

    /**
     * The text sent to Dart on the player event channel, e.g. "playing".
     */
    public String label()
    {
        return name().toLowerCase(Locale.ROOT);
    }
}
