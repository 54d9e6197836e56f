// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkLoadEvent extends WorldEvent {
    private final Chunk chunk;

    public ChunkLoadEvent(Chunk chunk) {
        super(chunk.getWorld());
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
