// Stand-in for the Amazon IVS player's stream quality: its native renderer cannot load under
// Robolectric.
package com.amazonaws.ivs.player;

public class Quality {
    private final String name;

    public Quality(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
