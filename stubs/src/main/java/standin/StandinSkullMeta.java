// Stand-in of the server for running the plug-in here.
package standin;

import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public final class StandinSkullMeta extends StandinItemMeta implements SkullMeta {
    private PlayerProfile profile;

    @Override
    public PlayerProfile getOwnerProfile() {
        return profile == null ? null : profile.clone();
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        this.profile = profile == null ? null : profile.clone();
    }

    @Override
    public StandinSkullMeta clone() {
        return (StandinSkullMeta) super.clone();
    }
}
