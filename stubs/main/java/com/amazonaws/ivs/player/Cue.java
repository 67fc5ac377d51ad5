// Stand-in for the Amazon IVS player's timed cue: its native renderer cannot load under
// Robolectric.
package com.amazonaws.ivs.player;

public class Cue {
    private final long startTime;
    private final long endTime;

    public Cue(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
