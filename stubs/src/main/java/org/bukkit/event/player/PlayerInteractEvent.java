// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block blockClicked;
    private final EquipmentSlot hand;
    private final Vector clickedPosition;
    /**
     * Only the block result is stored. Bukkit also keeps an item-in-hand Result that starts at
     * DEFAULT.
     */
    private Result useClickedBlock;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand, Vector clickedPosition) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        this.hand = hand;
        this.clickedPosition = clickedPosition;
        useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return blockClicked;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Location getInteractionPoint() {
        return blockClicked == null || clickedPosition == null ? null : blockClicked.getLocation().add(clickedPosition);
    }

    public Result useInteractedBlock() {
        return useClickedBlock;
    }

    public void setUseInteractedBlock(Result useInteractedBlock) {
        useClickedBlock = useInteractedBlock;
    }

    // The stand-in server uses no items, so there is nothing to deny.
    public void setUseItemInHand(Result useItemInHand) {
    }

    @Override
    public boolean isCancelled() {
        return useClickedBlock == Result.DENY;
    }

    public void setCancelled(boolean cancel) {
        // Only the block result changes here. Bukkit also applies the same DENY-or-DEFAULT rule to
        // the item-in-hand result.
        setUseInteractedBlock(cancel ? Result.DENY : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock);
    }
}
