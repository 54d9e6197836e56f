// Stand-in of the server for running the plug-in here.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class StandinItemDisplay extends StandinEntity implements ItemDisplay {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private ItemStack item;
    private float viewRange = 1f;
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;

    StandinItemDisplay(StandinServer server, Location location) {
        super(server, location, UUID.randomUUID());
    }

    public ItemStack item() {
        return item == null ? null : item.clone();
    }

    @Override
    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    @Override
    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float range) {
        viewRange = range;
    }

    @Override
    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    @Override
    public void setInterpolationDuration(int duration) {
        interpolationDuration = duration;
    }

    @Override
    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        interpolationDelay = ticks;
    }

    @Override
    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    public void setTeleportDuration(int duration) {
        // Any value is kept here, unlike Paper, which rejects a teleport duration outside 0 to 59.
        teleportDuration = duration;
    }
}
