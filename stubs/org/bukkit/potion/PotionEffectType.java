// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED"), SLOWNESS = new PotionEffectType("SLOWNESS"),
            JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    private final String name;
    private PotionEffectType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
