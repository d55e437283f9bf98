// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit;

public final class Color {
    private final int rgb;
    /**
     * Bukkit throws; stub masks.
     */
    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) { return new Color(rgb); }
    public static Color fromRGB(int r, int g, int b) { return new Color((r << 16) | (g << 8) | b); }
    @Override public String toString() { return String.format("#%06X", rgb); }
}
