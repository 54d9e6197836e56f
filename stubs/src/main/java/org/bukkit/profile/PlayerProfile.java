// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();

    CompletableFuture<PlayerProfile> update();

    PlayerProfile clone();
}
