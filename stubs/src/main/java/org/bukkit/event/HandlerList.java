// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.event;

import org.bukkit.Bukkit;
import standin.StandinPluginManager;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        ((StandinPluginManager) Bukkit.getPluginManager()).unregisterAll(listener);
    }
}
