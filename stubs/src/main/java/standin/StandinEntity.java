// Stand-in of the server for running the plug-in here.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class StandinEntity implements Entity {
    protected final StandinServer server;
    private final int id;
    private final UUID uniqueId;
    private final EntityScheduler scheduler;
    private final StandinPdc data = new StandinPdc();
    protected Location location;
    protected Vector velocity = new Vector();
    private int ticksLived;
    private boolean valid = true;
    private boolean retired;
    private boolean persistent = true;

    protected StandinEntity(StandinServer server, Location location, UUID uniqueId) {
        this.server = server;
        this.location = location.clone();
        this.uniqueId = uniqueId;
        this.id = server.nextEntityId();
        this.scheduler = server.scheduler().entityScheduler(this);
    }

    void tick() {
        ticksLived++;
    }

    boolean isRetired() {
        return retired;
    }

    void retire() {
        valid = false;
        retired = true;
        server.scheduler().retire(this);
    }

    public String typeName() {
        return getClass().getSimpleName().replace("Standin", "");
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        remove(EntityRemoveEvent.Cause.PLUGIN);
    }

    void remove(EntityRemoveEvent.Cause cause) {
        if (!valid) return;
        server.removeEntity(this);
        server.getPluginManager().callEvent(new EntityRemoveEvent(this, cause));
        retire();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always moves the entity and returns true; Paper can refuse a teleport and return false.
     */
    @Override
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    /**
     * A zero-size box at the entity's position; Paper sizes the box to the entity's width and
     * height.
     */
    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX(), location.getY(), location.getZ(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * True when the block holding the point just below the feet is solid; Paper reports the ground
     * flag from the entity's movement physics.
     */
    @Override
    public boolean isOnGround() {
        return location.getWorld().getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.001), location.getBlockZ()).getType().isSolid();
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String getName() {
        return typeName();
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public String toString() {
        return typeName() + "#" + id;
    }
}
