// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

public interface Player extends HumanEntity {
    boolean isOnline();

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isFlying();

    Input getCurrentInput();

    PlayerProfile getPlayerProfile();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, T data);
}
