// Stand-in of the server for running the plug-in here.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class StandinPlayer extends StandinEntity implements Player {
    private final String name;
    private final boolean op;
    private final StandinProfile profile;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<Float> pitches = new ArrayList<>();
    private final Map<BossBar, BossBar.Listener> bossBars = new LinkedHashMap<>();
    private final Map<BossBar, String> bossBarLines = new HashMap<>();
    private final Set<BossBar> changedBossBars = new LinkedHashSet<>();
    private String lastActionBar;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;
    private boolean sprinting;
    private boolean sneaking;
    private Input input = input(false, false, false, false);
    private final InventoryView ownView = new StandinView(new StandinInventory(this, 5, null), inventory, this);
    private InventoryView openView;

    StandinPlayer(StandinServer server, Location location, String name, boolean op, URL skin) {
        super(server, location, offlineId(name));
        this.name = name;
        this.op = op;
        this.profile = new StandinProfile(getUniqueId(), name, skin);
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static Input input(boolean forward, boolean backward, boolean left, boolean right) {
        return new Input() {
            @Override
            public boolean isForward() {
                return forward;
            }

            @Override
            public boolean isBackward() {
                return backward;
            }

            @Override
            public boolean isLeft() {
                return left;
            }

            @Override
            public boolean isRight() {
                return right;
            }
        };
    }

    void setInput(Input input) {
        this.input = input;
    }

    void quit() {
        online = false;
        bossBars.forEach((bar, listener) -> bar.removeListener(listener));
        bossBars.clear();
    }

    void respawn() {
        location = server.world(location.getWorld().getName()).getSpawnLocation();
        velocity = new Vector();
    }

    @Override
    void tick() {
        super.tick();
        effects.replaceAll((type, effect) -> effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
        if (velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ() < 1.0e-5) return;
        move(location.clone().add(velocity.getX(), 0, velocity.getZ()));
        velocity.setX(velocity.getX() * 0.546).setZ(velocity.getZ() * 0.546).setY(0);
    }

    /** The client moving the player: a PlayerMoveEvent, not a teleport. */
    void move(Location to) {
        server.getPluginManager().callEvent(new PlayerMoveEvent(this, getLocation(), to));
        // The player moves even when a listener cancels the PlayerMoveEvent, unlike Bukkit, which
        // keeps the player where it was.
        location = to.clone();
    }

    private void receive(String line) {
        received.add(line);
        server.print("[" + name + "] " + line);
    }

    public List<String> received() {
        return received;
    }

    public List<Component> messages() {
        return messages;
    }

    public List<Title> titles() {
        return titles;
    }

    public List<Component> actionBars() {
        return actionBars;
    }

    public Set<BossBar> bossBars() {
        return bossBars.keySet();
    }

    public List<String> sounds() {
        return sounds;
    }

    public List<Float> pitches() {
        return pitches;
    }

    public void clearReceived() {
        received.clear();
        messages.clear();
        titles.clear();
        actionBars.clear();
        sounds.clear();
        pitches.clear();
        lastActionBar = null;
    }

    public InventoryView openView() {
        return openView;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        receive("chat: " + StandinServer.plain(message));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(message);
        String text = StandinServer.plain(message);
        if (!text.equals(lastActionBar)) receive("actionbar: " + text);
        lastActionBar = text;
    }

    @Override
    public void showTitle(Title title) {
        titles.add(title);
        receive("title: " + StandinServer.plain(title.title()) + " | " + StandinServer.plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.containsKey(bar)) return;
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                changedBossBars.add(changed);
            }

            @Override
            public void bossBarProgressChanged(BossBar changed, float oldProgress, float newProgress) {
                changedBossBars.add(changed);
            }
        };
        bossBars.put(bar, listener);
        bar.addListener(listener);
        changedBossBars.add(bar);
    }

    void flushBossBars() {
        for (BossBar bar : changedBossBars) {
            if (!bossBars.containsKey(bar)) continue;
            String line = "bossbar: " + StandinServer.plain(bar.name()) + String.format(Locale.ROOT, " (%.2f)", bar.progress());
            if (!line.equals(bossBarLines.put(bar, line))) receive(line);
        }
        changedBossBars.clear();
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bossBars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        bossBarLines.remove(bar);
        changedBossBars.remove(bar);
        receive("bossbar hidden: " + StandinServer.plain(bar.name()));
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound.getKey().toString());
        pitches.add(pitch);
        receive("sound: " + sound.getKey());
    }

    /**
     * Particles are dropped without any record, unlike Bukkit, which sends them to the player's
     * client.
     */
    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, T data) {
    }

    @Override
    public String getName() {
        return name;
    }

    /** Sets one permission, as a permission attachment does: it goes ahead of op and the defaults. */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        String value = server.permissionDefault(node);
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public boolean isFlying() {
        // Only spectator mode counts as flying here; on a real server flying is its own state,
        // which a creative player or one allowed to fly can also be in.
        return gameMode == GameMode.SPECTATOR;
    }

    @Override
    public Input getCurrentInput() {
        return input;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, sneaking ? 1.27 : 1.62, 0);
    }

    @Override
    public BoundingBox getBoundingBox() {
        double height = sneaking ? 1.5 : 1.8;
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3, location.getX() + 0.3, location.getY() + height, location.getZ() + 0.3);
    }

    @Override
    public boolean isGliding() {
        // Always false in this stub, whereas Bukkit reports whether the player is actually
        // gliding.
        return false;
    }

    @Override
    public boolean isSwimming() {
        // Always false in this stub, whereas Bukkit reports whether the player is actually
        // swimming.
        return false;
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        receive("effect: " + effect.getType().toString().toUpperCase(Locale.ROOT) + " " + effect.getAmplifier() + " (" + effect.getDuration() + " ticks)");
        return true;
    }

    @Override
    public StandinPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        // The mode changes even if a listener cancels the PlayerGameModeChangeEvent, unlike
        // Bukkit, where a cancelled change leaves the mode as it was.
        server.getPluginManager().callEvent(new PlayerGameModeChangeEvent(this, mode));
        gameMode = mode;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView == null ? ownView : openView;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is called and the view is not cancellable, unlike Bukkit, where a
        // cancelled open event keeps the inventory closed.
        closeInventory();
        openView = new StandinView(top, inventory, this);
        return openView;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is called here, unlike Bukkit, which calls one when a player's
        // open inventory closes.
        openView = null;
    }

    @Override
    public boolean teleport(Location target) {
        // A cancelled PlayerTeleportEvent is ignored and true is always returned, unlike Bukkit,
        // which then leaves the player in place and returns false.
        server.getPluginManager().callEvent(new PlayerTeleportEvent(this, getLocation(), target.clone()));
        World from = getWorld();
        location = target.clone();
        if (from != location.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    @Override
    void remove(EntityRemoveEvent.Cause cause) {
        throw new UnsupportedOperationException("Cannot remove a player");
    }
}
