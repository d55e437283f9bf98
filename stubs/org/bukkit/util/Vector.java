// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    /**
     * Zero stays zero here; Bukkit's gives NaN components.
     */
    public Vector normalize() { double l = length(); return l == 0 ? this : multiply(1 / l); }
    @Override public Vector clone() { return new Vector(x, y, z); }
    @Override public String toString() { return String.format("%.2f %.2f %.2f", x, y, z); }
}
