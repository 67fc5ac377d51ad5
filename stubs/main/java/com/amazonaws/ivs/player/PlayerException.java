// Stand-in for the Amazon IVS player's error: its native renderer cannot load under Robolectric.
package com.amazonaws.ivs.player;

public class PlayerException extends Exception {
    public PlayerException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
