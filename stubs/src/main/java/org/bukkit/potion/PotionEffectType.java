// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.potion;

/**
 * Only three types exist here; Bukkit defines every vanilla effect.
 */
public final class PotionEffectType {
    public static final PotionEffectType SATURATION = new PotionEffectType("saturation");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
