// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;
import standin.StandInServer;

public class Player extends LivingEntity implements CommandSender, ProjectileSource {
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online = true, blocking;
    private String actionBar = "";

    public Player(String name, boolean op, Location at) { super(at); this.name = name; this.op = op; }

    @Override public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOnline() { return online; }
    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean value) { blocking = value; }
    /** An op has every permission, anyone else none that plugin.yml gives to ops. */
    public boolean hasPermission(String permission) { return op; }
    public void sendMessage(String message) { StandInServer.out("[" + name + "] " + message); }
    public void sendMessage(Component message) { StandInServer.out("[" + name + "] " + StandInServer.text(message)); }
    /** Shown when its text changes. */
    public void sendActionBar(Component message) {
        String text = StandInServer.text(message);
        if (!text.equals(actionBar)) StandInServer.out("[" + name + " action bar] " + text);
        actionBar = text;
    }
    @Override public void remove() { online = false; super.remove(); }
    /** Back after a quit with the same id and state. */
    public Player rejoin() { online = true; restore(); return this; }
}
