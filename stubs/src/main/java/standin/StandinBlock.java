// Stand-in of the server for running the plug-in here.
package standin;

import java.util.List;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    /**
     * Sets the type at once with no physics update; Paper's setType applies physics by default.
     */
    @Override
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        return new BlockState() {
            @Override
            public int getX() {
                return x;
            }

            @Override
            public int getY() {
                return y;
            }

            @Override
            public int getZ() {
                return z;
            }

            @Override
            public World getWorld() {
                return world;
            }

            @Override
            public Material getType() {
                return type;
            }

            @Override
            public Block getBlock() {
                return StandinBlock.this;
            }
        };
    }

    /**
     * Any solid type gives one full unit cube and any other type gives none; Paper returns the
     * block's real shape, so slabs, stairs or fences differ.
     */
    @Override
    public VoxelShape getCollisionShape() {
        List<BoundingBox> boxes = getType().isSolid() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of();
        return () -> boxes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
