// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit;

/** The movement keys a player holds. */
public final class Input {
    private final boolean jump, sneak;
    public Input(boolean jump, boolean sneak) { this.jump = jump; this.sneak = sneak; }
    public boolean isJump() { return jump; }
    public boolean isSneak() { return sneak; }
}
