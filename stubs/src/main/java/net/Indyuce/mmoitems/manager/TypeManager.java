// Stand-in for the MMOItems plug-in: the item types, which the user defines.
package net.Indyuce.mmoitems.manager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Indyuce.mmoitems.api.Type;

public class TypeManager {
    private final Map<String, Type> types = new LinkedHashMap<>();

    public Type register(String id) {
        return types.computeIfAbsent(id.toUpperCase(), Type::new);
    }

    public Type get(String id) {
        return types.get(id);
    }

    public Collection<Type> getAll() {
        return types.values();
    }
}
