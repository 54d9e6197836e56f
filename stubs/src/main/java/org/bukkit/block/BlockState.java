// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    int getX();

    int getY();

    int getZ();

    World getWorld();

    Material getType();

    Block getBlock();
}
