// Stand-in of the server for running the plug-in here.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.profile.PlayerTextures;

public final class StandinProfile implements PlayerProfile {
    private static final Pattern SKIN_URL = Pattern.compile("\"SKIN\"\\s*:\\s*\\{[^}]*\"url\"\\s*:\\s*\"([^\"]+)\"");

    private final UUID uniqueId;
    private final String name;
    private final Textures textures = new Textures();

    public StandinProfile(UUID uniqueId, String name, URL skin) {
        this.uniqueId = uniqueId;
        this.name = name;
        textures.skin = skin;
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            skin = skinUrl;
        }
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public CompletableFuture<org.bukkit.profile.PlayerProfile> update() {
        // Completes at once with a copy; Paper's update looks the profile up and fills in its
        // properties and textures, which never happens here.
        return CompletableFuture.completedFuture(clone());
    }

    @Override
    public void setProperty(ProfileProperty property) {
        // Only a textures property is read, for its skin URL, and no property is kept, unlike
        // Paper, whose profile stores each property set on it.
        if (property.getName().equals("textures")) {
            String json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
            Matcher matcher = SKIN_URL.matcher(json);
            try {
                textures.skin = matcher.find() ? new URL(matcher.group(1)) : null;
            } catch (MalformedURLException e) {
                textures.skin = null;
            }
        }
    }

    @Override
    public StandinProfile clone() {
        return new StandinProfile(uniqueId, name, textures.skin);
    }
}
