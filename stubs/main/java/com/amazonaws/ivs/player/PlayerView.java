// Stand-in for the Amazon IVS player view: its native renderer cannot load under Robolectric. An
// empty frame that holds a stand-in Player.
package com.amazonaws.ivs.player;

import android.content.Context;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    private final Player player = new Player();

    public PlayerView(Context context) {
        super(context);
    }

    public Player getPlayer() {
        return player;
    }

    /** No controls are drawn here. */
    public void setControlsEnabled(boolean enabled) {
    }

    /** No captions are drawn here. */
    public void setCaptionsEnabled(boolean enabled) {
    }
}
