// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit;

public enum Particle {
    SQUID_INK, CLOUD, FLAME, DUST, SOUL;

    public static class DustOptions {
        private final Color color;
        private final float size;
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
    }
}
