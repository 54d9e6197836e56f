// Stand-in of the server for running the plug-in here.
package standin;

import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    protected int storageSize() {
        return items.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < added.length; i++) {
            int free = -1;
            // Each added stack goes whole into the first empty storage slot; Bukkit first tops up
            // similar stacks and splits by maximum stack size, which never happens here.
            for (int slot = 0; slot < storageSize() && free < 0; slot++) {
                if (items[slot] == null) free = slot;
            }
            if (free < 0) leftover.put(i, added[i]);
            else setItem(free, added[i]);
        }
        return leftover;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
