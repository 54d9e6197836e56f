// Stand-in of the server for running the plug-in here.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ConsoleHost {
    private final StandinServer server;

    private ConsoleHost(StandinServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File dataFolder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("standin-plugin").toFile();
        StandinServer server = new StandinServer();
        server.setOutput(System.out::println);
        server.loadPlugin(dataFolder);
        ConsoleHost host = new ConsoleHost(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                if (!host.handle(line)) break;
                server.flush();
            } catch (IndexOutOfBoundsException e) {
                System.out.println("error: missing arguments: " + line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            System.out.flush();
        }
        server.stop();
        System.out.flush();
    }

    private boolean handle(String line) throws Exception {
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "join" -> {
                boolean op = words.length > 2 && words[2].equalsIgnoreCase("op");
                String skin = words.length > (op ? 3 : 2) ? words[op ? 3 : 2] : null;
                server.join(words[1], op, skin);
            }
            case "leave" -> server.leave(words[1]);
            case "kill" -> server.kill(words[1]);
            case "tp" -> teleport(words);
            case "sprint" -> server.sprint(words[1], on(words[2]));
            case "sneak" -> server.sneak(words[1], on(words[2]));
            case "mode" -> server.gameMode(words[1], GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "hold" -> server.hold(words[1], material(words[2]));
            case "slot" -> server.slot(words[1], Integer.parseInt(words[2]));
            case "perm" -> server.permission(words[1], words[2], on(words[3]));
            case "cmd" -> server.command(words[1], rest(line, 2));
            case "tab" -> System.out.println("[" + words[1] + "] tab: " + String.join(" ", server.suggest(server.player(words[1]), rest(line, 2))));
            case "console" -> server.console(rest(line, 1));
            case "chat" -> server.chat(words[1], rest(line, 2));
            case "click" -> {
                boolean left = words[2].equalsIgnoreCase("left");
                if (!left && !words[2].equalsIgnoreCase("right")) throw new IllegalArgumentException("click NAME left|right [X Y Z]");
                server.click(words[1], left, words.length > 5 ? server.player(words[1]).getWorld().getBlockAt(integer(words[3]), integer(words[4]), integer(words[5])) : null);
            }
            case "hit" -> server.hit(words[1], entity(words[2]));
            case "use" -> server.use(words[1], entity(words[2]));
            case "remove" -> server.remove(entity(words[1]));
            case "swap" -> {
                String name = words[1];
                List<String> keys = tail(words, 2);
                server.swap(name, keys.contains("forward"), keys.contains("back"), keys.contains("left"), keys.contains("right"));
            }
            case "inv" -> inventory(words[1]);
            case "invclick" -> {
                int slot = Integer.parseInt(words[2]);
                List<String> flags = tail(words, 3);
                boolean right = flags.contains("right");
                boolean shift = flags.contains("shift");
                ClickType click = right ? (shift ? ClickType.SHIFT_RIGHT : ClickType.RIGHT) : (shift ? ClickType.SHIFT_LEFT : ClickType.LEFT);
                server.inventoryClick(words[1], slot, click);
            }
            case "break" -> server.breakBlock(words[1], integer(words[2]), integer(words[3]), integer(words[4]));
            case "place" -> server.place(words[1], integer(words[2]), integer(words[3]), integer(words[4]), material(words[5]));
            case "setblock" -> server.setBlock(StandinServer.DEFAULT_WORLD, integer(words[1]), integer(words[2]), integer(words[3]), material(words[4]));
            case "entities" -> {
                for (Entity entity : server.entities()) {
                    Location at = entity.getLocation();
                    System.out.printf(Locale.ROOT, "#%d %s %s %.2f %.2f %.2f%n", entity.getEntityId(), entity instanceof StandinPlayer ? "Player " + entity.getName() : ((StandinEntity) entity).typeName(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
                }
            }
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "wait" -> server.runFor(Double.parseDouble(words[1]));
            case "stop" -> {
                return false;
            }
            default -> System.out.println("unknown verb: " + verb);
        }
        return true;
    }

    private void teleport(String[] words) {
        StandinPlayer player = server.player(words[1]);
        int index = 2;
        String world = player.getWorld().getName();
        if (!isNumber(words[index])) world = words[index++];
        double x = Double.parseDouble(words[index]);
        double y = Double.parseDouble(words[index + 1]);
        double z = Double.parseDouble(words[index + 2]);
        Location current = player.getLocation();
        float yaw = words.length > index + 3 ? Float.parseFloat(words[index + 3]) : current.getYaw();
        float pitch = words.length > index + 4 ? Float.parseFloat(words[index + 4]) : current.getPitch();
        server.teleport(words[1], new Location(server.world(world), x, y, z, yaw, pitch));
    }

    private void inventory(String name) {
        StandinPlayer player = server.player(name);
        InventoryView view = player.openView();
        Inventory shown = view == null ? player.getInventory() : view.getTopInventory();
        String title = view == null ? "inventory, held slot " + player.getInventory().getHeldItemSlot() : StandinServer.plain(((StandinInventory) shown).title());
        System.out.println("[" + name + "] " + title + " (" + shown.getSize() + " slots)");
        for (int slot = 0; slot < shown.getSize(); slot++) {
            ItemStack item = shown.getItem(slot);
            if (item == null) continue;
            StringBuilder text = new StringBuilder("[" + name + "]   " + slot + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.displayName() != null) text.append(" \"").append(StandinServer.plain(meta.displayName())).append('"');
            if (meta != null && meta.lore() != null) {
                for (Component lore : meta.lore()) text.append(" | ").append(StandinServer.plain(lore));
            }
            System.out.println(text);
        }
    }

    private Entity entity(String token) {
        Entity entity = isNumber(token) ? server.entity(Integer.parseInt(token)) : server.getPlayerExact(token);
        if (entity == null) throw new IllegalArgumentException("No entity " + token);
        return entity;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    private static boolean on(String word) {
        return word.equalsIgnoreCase("on");
    }

    private static int integer(String word) {
        return (int) Math.floor(Double.parseDouble(word));
    }

    private static boolean isNumber(String word) {
        return word.matches("-?\\d+(\\.\\d+)?");
    }

    private static List<String> tail(String[] words, int from) {
        return Arrays.asList(words).subList(Math.min(from, words.length), words.length);
    }

    private static String rest(String line, int skip) {
        String[] parts = line.split("\\s+", skip + 1);
        return parts.length > skip ? parts[skip] : "";
    }
}
