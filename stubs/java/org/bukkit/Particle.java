// Stand-in for the Paper API's org.bukkit.Particle (not Paper's code): only the members TheBartender calls.
package org.bukkit;

public enum Particle {
    DUST;

    public static class DustOptions {
        /**
         * Both arguments are dropped; Bukkit keeps the colour and size.
         */
        public DustOptions(Color color, float size) {}
    }
}
