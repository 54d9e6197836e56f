// Stand-in of the Paper API for running the plug-in here.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(Kind.AIR),
    STONE(Kind.SOLID),
    RED_WOOL(Kind.SOLID),
    BLUE_WOOL(Kind.SOLID),
    REDSTONE_BLOCK(Kind.SOLID),
    BARRIER(Kind.SOLID),
    LEVER(Kind.PASSABLE),
    BELL(Kind.SOLID),
    PLAYER_HEAD(Kind.PASSABLE),
    BOOK(Kind.ITEM),
    BRUSH(Kind.ITEM),
    CLOCK(Kind.ITEM),
    FERMENTED_SPIDER_EYE(Kind.ITEM),
    GOLDEN_CARROT(Kind.ITEM),
    GOLDEN_HOE(Kind.ITEM),
    INK_SAC(Kind.ITEM),
    IRON_PICKAXE(Kind.ITEM),
    PAPER(Kind.ITEM),
    RECOVERY_COMPASS(Kind.ITEM),
    SLIME_BALL(Kind.ITEM),
    STICK(Kind.ITEM);

    private enum Kind { AIR, SOLID, PASSABLE, ITEM }

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    public boolean isItem() {
        return kind != Kind.AIR;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public static Material matchMaterial(String name) {
        String filtered = name.toUpperCase(Locale.ROOT);
        // Strips the prefix in any case here, so "MINECRAFT:STONE" gives STONE, while Bukkit
        // strips only lower-case "minecraft:" and returns null for it.
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring("MINECRAFT:".length());
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
