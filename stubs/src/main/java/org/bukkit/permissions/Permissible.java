// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
