// Stand-in for the MMOItems plug-in: an item type such as CONSUMABLE.
package net.Indyuce.mmoitems.api;

public class Type {
    private final String id;

    public Type(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
