// Stand-in of the server for running the plug-in here.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.util.BoundingBox;

/**
 * Only the player-head check picks a meta subclass here, while Bukkit's item factory also gives
 * books, potions, leather armour and many other materials their own meta classes.
 */
public final class StandinInteraction extends StandinEntity implements Interaction {
    private float width = 1f;
    private float height = 1f;

    StandinInteraction(StandinServer server, Location location) {
        super(server, location, UUID.randomUUID());
    }

    @Override
    public BoundingBox getBoundingBox() {
        double half = width / 2.0;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half, location.getX() + half, location.getY() + height, location.getZ() + half);
    }

    @Override
    public float getInteractionWidth() {
        return width;
    }

    @Override
    public void setInteractionWidth(float width) {
        this.width = width;
    }

    @Override
    public float getInteractionHeight() {
        return height;
    }

    @Override
    public void setInteractionHeight(float height) {
        this.height = height;
    }

}
