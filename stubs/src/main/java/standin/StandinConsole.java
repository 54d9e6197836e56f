// Stand-in of the server for running the plug-in here.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

public final class StandinConsole implements CommandSender {
    private final StandinServer server;
    private final List<Component> messages = new ArrayList<>();

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    public List<Component> messages() {
        return messages;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        server.print("[console] " + StandinServer.plain(message));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, net.kyori.adventure.audience.MessageType type) {
        sendMessage(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /**
     * Grants every permission; Paper's console is an operator and is still refused permissions
     * whose default is false.
     */
    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
