// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();

    int getEntityId();

    EntityScheduler getScheduler();

    boolean isValid();

    void remove();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    int getTicksLived();

    BoundingBox getBoundingBox();

    boolean isOnGround();

    boolean isInsideVehicle();

    boolean isPersistent();

    void setPersistent(boolean persistent);
}
