// Stand-in for the Minecraft server's API (Bukkit): the materials the plug-in, its config and the console name.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), COBBLESTONE(true), GOLD_BLOCK(true), IRON_BLOCK(true),
    COPPER_BLOCK(true), REDSTONE_BLOCK(true), HAY_BLOCK(true),
    GRAY_STAINED_GLASS_PANE(true), LIGHT_GRAY_STAINED_GLASS_PANE(true), WHITE_STAINED_GLASS_PANE(true),
    WHEAT, WHEAT_SEEDS, GOLDEN_CARROT, CARROT, POTATO, BEETROOT, APPLE, BUCKET, MILK_BUCKET, SADDLE, PAPER, BOOK,
    DIAMOND, LEATHER, BEEF, PORKCHOP, MUTTON, CHICKEN, FEATHER, EGG, WHITE_WOOL, ROTTEN_FLESH, BONE, GOLD_INGOT,
    EMERALD, NAME_TAG, EXPERIENCE_BOTTLE, CHEST, IRON_SWORD, CLOCK, ARROW, BARRIER, OAK_DOOR, COMPASS,
    RED_WOOL, BLUE_WOOL, GREEN_WOOL, YELLOW_WOOL, LIGHT_BLUE_WOOL, ORANGE_WOOL, PINK_WOOL;

    private final boolean solid;

    Material() {
        this(false);
    }

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isItem() {
        return this != AIR;
    }

    /** Exact constant name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Name in any case, with or without the "minecraft:" prefix, spaces for underscores; or null. */
    public static Material matchMaterial(String name) {
        // Null gives null here, unlike Bukkit's matchMaterial, which throws on null.
        if (name == null) return null;
        String n = name.trim().toUpperCase().replace(' ', '_');
        return getMaterial(n.startsWith("MINECRAFT:") ? n.substring(10) : n);
    }
}
