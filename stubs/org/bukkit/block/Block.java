// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.block;

import org.bukkit.World;

/** A block of the flat world: solid below y = 0, air elsewhere. */
public class Block {
    private final int y;
    public Block(World world, int x, int y, int z) { this.y = y; }

    public boolean isPassable() { return y >= 0; }
}
