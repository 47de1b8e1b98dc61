/*
 * Holds the mutable state of one tracked animal: hunger, max hunger, level, feed count, bond level
 * and resource count, plus an optional custom name and the chat color used to show it. Setters
 * store values as given, with no range checks. The name color falls back to yellow when null. The
 * two name helpers use a caller-supplied entity type name whenever no custom name is set.
 */
package evnorio.evnorio;

import org.bukkit.ChatColor;

public class AnimalData {
    private int hunger;
    private int maxHunger;
    private int level;
    private int feedCount;
    private int bondLevel;
    private int resourceCount;
    private String customName;
    private ChatColor nameColor;
    
    /**
     * Parameter order is hunger, maxHunger, level, feedCount, bondLevel, resourceCount. The custom
     * name starts null, so the name helpers use the entity type until a name is set.
     */
    public AnimalData(int hunger, int maxHunger, int level, int feedCount, int bondLevel, int resourceCount) {
        this.hunger = hunger;
        this.maxHunger = maxHunger;
        this.level = level;
        this.feedCount = feedCount;
        this.bondLevel = bondLevel;
        this.resourceCount = resourceCount;
        this.customName = null;
        this.nameColor = ChatColor.YELLOW;
    }
    
    // Getters and setters
    public int getHunger() {
        return hunger;
    }
    
    /**
     * Hunger is not clamped to maxHunger here, so callers must keep it in range.
     */
    public void setHunger(int hunger) {
        this.hunger = hunger;
    }
    
    public int getMaxHunger() {
        return maxHunger;
    }
    
    public void setMaxHunger(int maxHunger) {
        this.maxHunger = maxHunger;
    }
    
    public int getLevel() {
        return level;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
    
    public int getFeedCount() {
        return feedCount;
    }
    
    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }
    
    public int getBondLevel() {
        return bondLevel;
    }
    
    public void setBondLevel(int bondLevel) {
        this.bondLevel = bondLevel;
    }
    
    public int getResourceCount() {
        return resourceCount;
    }
    
    public void setResourceCount(int resourceCount) {
        this.resourceCount = resourceCount;
    }
    
    public void incrementResourceCount() {
        this.resourceCount++;
    }
    
    // Name management
    public String getCustomName() {
        return customName;
    }
    
    public void setCustomName(String customName) {
        this.customName = customName;
    }
    
    /**
     * A null stored through setNameColor reads back as yellow, so this never returns null.
     */
    public ChatColor getNameColor() {
        return nameColor != null ? nameColor : ChatColor.YELLOW;
    }
    
    public void setNameColor(ChatColor nameColor) {
        this.nameColor = nameColor;
    }
    
    public String getDisplayName(String entityType) {
        return customName != null ? customName : entityType;
    }
    
    /**
     * Prepends the color's formatting code to the name; for example, with no custom name, type
     * "cow" and the default color, the result is yellow's code followed by "cow".
     */
    public String getColoredName(String entityType) {
        String name = customName != null ? customName : entityType;
        ChatColor color = nameColor != null ? nameColor : ChatColor.YELLOW;
        return color + name;
    }
}
