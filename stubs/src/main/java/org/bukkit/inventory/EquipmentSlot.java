// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
