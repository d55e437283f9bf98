// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.event.player;

import org.bukkit.Input;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerInputEvent extends Event {
    private final Player player;
    private final Input input;
    public PlayerInputEvent(Player player, Input input) { this.player = player; this.input = input; }

    public Player getPlayer() { return player; }
    public Input getInput() { return input; }
}
