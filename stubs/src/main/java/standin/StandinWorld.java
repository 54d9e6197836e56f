// Stand-in of the server for running the plug-in here.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;

public final class StandinWorld implements World {
    public static final int GROUND_Y = 64;

    private record Pos(int x, int y, int z) {
    }

    private final StandinServer server;
    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND_Y, 0.5);
    }

    Material typeAt(int x, int y, int z) {
        Material type = blocks.get(new Pos(x, y, z));
        if (type != null) return type;
        return y >= getMinHeight() && y < GROUND_Y ? Material.STONE : Material.AIR;
    }

    void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(new Pos(x, y, z), type);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Every chunk counts as loaded in this stub, whatever its coordinates, unlike Bukkit,
        // which answers for the chunk's actual load state.
        return true;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Location at = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        StandinEntity entity;
        // Only item displays and interactions can be spawned in this stub; any other type throws,
        // while Bukkit spawns any spawnable entity class.
        if (type == ItemDisplay.class) entity = new StandinItemDisplay(server, at);
        else if (type == Interaction.class) entity = new StandinInteraction(server, at);
        else throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
        T spawned = type.cast(entity);
        if (function != null) function.accept(spawned);
        server.addEntity(entity);
        return spawned;
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound.getKey().toString());
        double range = 16 * Math.max(1, volume);
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this && player.getLocation().distanceSquared(location) <= range * range) player.playSound(location, sound, category, volume, pitch);
        }
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Particles are only recorded by name here; location, count, offsets and extra are ignored
        // and no player is sent anything, unlike Bukkit.
        particles.add(particle.name());
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles.add(particle.name());
    }

    public List<String> sounds() {
        return sounds;
    }

    public List<String> particles() {
        return particles;
    }
}
