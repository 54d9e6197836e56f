// Stand-in of the Paper API for running the plug-in here.
package org.bukkit;

import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    int getMinHeight();

    int getMaxHeight();

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
