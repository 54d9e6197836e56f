// Stand-in of the Paper API for running the plug-in here.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = of(Sound.values());

    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(T[] values) {
        Map<NamespacedKey, T> map = new HashMap<>();
        for (T value : values) map.put(value.getKey(), value);
        return map::get;
    }
}
