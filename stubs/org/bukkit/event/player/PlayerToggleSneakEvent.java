// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerToggleSneakEvent extends Event implements Cancellable {
    private final Player player;
    private final boolean sneaking;
    private boolean cancelled;
    public PlayerToggleSneakEvent(Player player, boolean sneaking) { this.player = player; this.sneaking = sneaking; }

    public Player getPlayer() { return player; }
    public boolean isSneaking() { return sneaking; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
