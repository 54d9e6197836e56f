// Stand-in of the Paper API for running the plug-in here.
package com.destroystokyo.paper.profile;

public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    void setProperty(ProfileProperty property);
}
