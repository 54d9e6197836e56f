// Stand-in of the server for running the plug-in here.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.Vector;

public class StandinServer implements Server {
    public static final String DEFAULT_WORLD = "world";

    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<Integer, StandinEntity> entities = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<String, BasicCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinConsole console = new StandinConsole(this);
    private final List<Throwable> errors = new ArrayList<>();
    private Consumer<String> output = line -> {
    };
    private Plugin plugin;
    private int nextEntityId = 1;
    private long currentTick;
    private boolean stopped;

    public StandinServer() {
        Bukkit.setServer(this);
        world(DEFAULT_WORLD);
    }

    // Plain text as a player reads it: legacy colour codes left in the text are not shown.
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component).replaceAll("(?i)\u00A7[0-9a-fk-orx]", "");
    }

    // Boss bar changes are printed once per host action or tick, with the bar's state at that point.
    public void flush() {
        players.values().forEach(StandinPlayer::flushBossBars);
    }

    // ---- state the stand-in keeps

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    void print(String line) {
        output.accept(line);
    }

    void reportError(String message, Throwable error) {
        errors.add(error);
        java.util.logging.Logger logger = plugin == null ? StandinPluginLoader.logger("Server") : plugin.getLogger();
        logger.log(Level.SEVERE, message, error);
    }

    public List<Throwable> errors() {
        return errors;
    }

    public StandinConsole console() {
        return console;
    }

    public long currentTick() {
        return currentTick;
    }

    StandinScheduler scheduler() {
        return scheduler;
    }

    int nextEntityId() {
        return nextEntityId++;
    }

    void addEntity(StandinEntity entity) {
        entities.put(entity.getEntityId(), entity);
    }

    void removeEntity(StandinEntity entity) {
        entities.remove(entity.getEntityId());
    }

    String permissionDefault(String node) {
        return permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op");
    }

    public StandinWorld world(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandinWorld(this, name));
    }

    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    public Entity entity(int id) {
        return entities.get(id);
    }

    public StandinPlayer player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return (StandinPlayer) player;
    }

    // ---- the plug-in

    public Plugin loadPlugin(File dataFolder) throws Exception {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the classpath");
            description.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        ConfigurationSection permissions = description.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String node : permissions.getKeys(false)) {
                permissionDefaults.put(node.toLowerCase(Locale.ROOT), permissions.getString(node + ".default", "op").toLowerCase(Locale.ROOT));
            }
        }
        StandinLifecycle lifecycle = new StandinLifecycle();
        String name = description.getString("name");
        plugin = StandinPluginLoader.create(new StandinPluginLoader.Setup(name, dataFolder, this, lifecycle), description.getString("main"));
        plugin.onEnable();
        Commands registrar = (label, text, aliases, command) -> {
            Set<String> labels = new LinkedHashSet<>();
            labels.add(label);
            labels.addAll(aliases);
            for (String each : List.copyOf(labels)) labels.add(name.toLowerCase(Locale.ROOT) + ":" + each);
            labels.forEach(each -> commands.put(each.toLowerCase(Locale.ROOT), command));
            return labels;
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        lifecycle.fire(LifecycleEvents.COMMANDS, event);
        return plugin;
    }

    public void stop() {
        if (plugin != null && !stopped) {
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                reportError("Error occurred while disabling " + plugin.getName(), e);
            }
            pluginManager.unregisterAll(plugin);
        }
        stopped = true;
        scheduler.cancelAll();
    }

    // ---- Server

    @Override
    public StandinScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public StandinScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A fixed copy is returned in this stub, taken at the time of the call, unlike Bukkit,
        // whose collection is an unmodifiable live view of the online players.
        return List.copyOf(players.values());
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id) {
        return new StandinProfile(id, null, null);
    }

    @Override
    public PlayerProfile createPlayerProfile(String name) {
        return new StandinProfile(null, name, null);
    }

    @Override
    public com.destroystokyo.paper.profile.PlayerProfile createProfile(UUID id) {
        return new StandinProfile(id, null, null);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots");
        return new StandinInventory(holder, size, title);
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        return true;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    public void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    // ---- what the players and the console do

    public StandinPlayer join(String name, boolean op, String skinUrl) throws IOException {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        URL skin = skinUrl == null ? null : new URL(skinUrl);
        StandinPlayer player = new StandinPlayer(this, world(DEFAULT_WORLD).getSpawnLocation(), name, op, skin);
        addEntity(player);
        players.put(player.getUniqueId(), player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void leave(String name) {
        StandinPlayer player = player(name);
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        removeEntity(player);
        player.quit();
        player.retire();
    }

    public void kill(String name) {
        StandinPlayer player = player(name);
        callEvent(new PlayerDeathEvent(player));
        player.respawn();
    }

    /** A move of up to 10 blocks in the same world is the client walking there; a longer one, or to another world, is a teleport. */
    public void teleport(String name, Location to) {
        StandinPlayer player = player(name);
        if (player.getWorld() == to.getWorld() && player.getLocation().distanceSquared(to) <= 100) player.move(to);
        else player.teleport(to);
    }

    public void permission(String name, String node, boolean on) {
        player(name).setPermission(node, on);
    }

    public void sprint(String name, boolean on) {
        player(name).setSprinting(on);
    }

    public void sneak(String name, boolean on) {
        StandinPlayer player = player(name);
        callEvent(new PlayerToggleSneakEvent(player, on));
        player.setSneaking(on);
    }

    public void gameMode(String name, GameMode mode) {
        player(name).setGameMode(mode);
    }

    public void hold(String name, Material material) {
        player(name).getInventory().setItemInMainHand(new ItemStack(material));
    }

    public void slot(String name, int slot) {
        player(name).getInventory().setHeldItemSlot(slot);
    }

    public boolean command(CommandSender sender, String text) {
        String line = text.startsWith("/") ? text.substring(1) : text;
        int space = line.indexOf(' ');
        String label = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        String[] args = space < 0 || space == line.length() - 1 ? new String[0] : line.substring(space + 1).split(" ");
        BasicCommand command = commands.get(label);
        if (command == null || !command.canUse(sender)) {
            sender.sendMessage(Component.text("Unknown or incomplete command: /" + line, NamedTextColor.RED));
            return false;
        }
        try {
            command.execute(source(sender), args);
        } catch (Throwable e) {
            reportError("Command /" + line + " failed", e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
        }
        return true;
    }

    public Collection<String> suggest(CommandSender sender, String text) {
        String line = text.startsWith("/") ? text.substring(1) : text;
        int space = line.indexOf(' ');
        if (space < 0) return List.of();
        BasicCommand command = commands.get(line.substring(0, space).toLowerCase(Locale.ROOT));
        if (command == null || !command.canUse(sender)) return List.of();
        return command.suggest(source(sender), line.substring(space + 1).split(" ", -1));
    }

    private CommandSourceStack source(CommandSender sender) {
        return () -> sender;
    }

    public boolean command(String name, String text) {
        return command(player(name), text);
    }

    public boolean console(String text) {
        return command(console, text);
    }

    public AsyncChatEvent chat(String name, String text) {
        StandinPlayer player = player(name);
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        callEvent(event);
        if (!event.isCancelled()) {
            Component line = Component.text("<" + player.getName() + "> ").append(event.message());
            players.values().forEach(each -> each.sendMessage(line));
            console.sendMessage(line);
        }
        return event;
    }

    /** Removes an entity as the /kill command does. */
    public void remove(Entity target) {
        ((StandinEntity) target).remove(EntityRemoveEvent.Cause.DEATH);
    }

    public PlayerInteractEvent click(String name, boolean left, Block block) {
        StandinPlayer player = player(name);
        ItemStack item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR) : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
        Vector position = block == null || left ? null : facePoint(player.getEyeLocation(), block);
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, item, block, EquipmentSlot.HAND, position);
        callEvent(event);
        if (left && block != null && event.useInteractedBlock() != Event.Result.DENY) callEvent(new BlockDamageEvent(player, block));
        return event;
    }

    // The centre of the block face that looks toward the eye, relative to the block's corner.
    private static Vector facePoint(Location eye, Block block) {
        double[] d = {eye.getX() - (block.getX() + 0.5), eye.getY() - (block.getY() + 0.5), eye.getZ() - (block.getZ() + 0.5)};
        int axis = Math.abs(d[1]) >= Math.abs(d[0]) && Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : 2;
        double[] point = {0.5, 0.5, 0.5};
        point[axis] = d[axis] > 0 ? 1.0 : 0.0;
        return new Vector(point[0], point[1], point[2]);
    }

    public EntityDamageByEntityEvent hit(String name, Entity target) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player(name), target);
        callEvent(event);
        return event;
    }

    public PlayerInteractEntityEvent use(String name, Entity target) {
        StandinPlayer player = player(name);
        callEvent(new PlayerInteractAtEntityEvent(player, target, EquipmentSlot.HAND));
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND);
        callEvent(event);
        return event;
    }

    public PlayerSwapHandItemsEvent swap(String name, boolean forward, boolean backward, boolean left, boolean right) {
        StandinPlayer player = player(name);
        player.setInput(StandinPlayer.input(forward, backward, left, right));
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player);
        callEvent(event);
        if (!event.isCancelled()) {
            player.getInventory().setItemInMainHand(off);
            player.getInventory().setItemInOffHand(main);
        }
        return event;
    }

    public InventoryClickEvent inventoryClick(String name, int rawSlot, ClickType click) {
        StandinPlayer player = player(name);
        InventoryView view = player.openView();
        if (view == null) throw new IllegalStateException(name + " has no inventory open");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        callEvent(event);
        return event;
    }

    public boolean breakBlock(String name, int x, int y, int z) {
        StandinPlayer player = player(name);
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (!event.isCancelled()) block.setType(Material.AIR);
        return !event.isCancelled();
    }

    public boolean place(String name, int x, int y, int z, Material material) {
        StandinPlayer player = player(name);
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockState replaced = block.getState();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) block.setType(replaced.getType());
        return !event.isCancelled();
    }

    public void setBlock(String world, int x, int y, int z, Material material) {
        world(world).getBlockAt(x, y, z).setType(material);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            scheduler.tick(currentTick);
            for (StandinEntity entity : List.copyOf(entities.values())) {
                if (entity.isValid()) entity.tick();
            }
            flush();
        }
    }

    /** Lets real time pass while the server runs a tick every 50 ms, as a running server does. */
    public void runFor(double seconds) throws InterruptedException {
        long start = System.nanoTime();
        for (int i = 1; i <= Math.round(seconds * 20); i++) {
            long sleep = start + i * 50_000_000L - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            tick(1);
        }
    }
}
