// Stand-in for the Paper API's org.bukkit.util.Vector (not Paper's code): only the members TheBartender calls.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public Vector normalize() { return multiply(1 / Math.sqrt(x * x + y * y + z * z)); }

    @Override public Vector clone() { return new Vector(x, y, z); }
}
