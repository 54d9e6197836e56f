// Stand-in of the Paper API for running the plug-in here.
package org.bukkit;

public enum Particle {
    DUST, FIREWORK;

    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
