// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped stack lying in the world. */
public class Item extends Entity {
    private final ItemStack stack;
    public Item(Location at, ItemStack stack) { super(at); this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
}
