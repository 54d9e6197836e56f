// Stand-in of the Paper API for running the plug-in here.
package org.bukkit;

public enum Particle {
    CLOUD, CRIT, DUST, END_ROD, FIREWORK, FLAME, HAPPY_VILLAGER, HEART, NOTE, TOTEM_OF_UNDYING;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
