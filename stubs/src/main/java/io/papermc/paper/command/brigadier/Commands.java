// Stand-in of the Paper API for running the plug-in here.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Commands {
    default Set<String> register(String label, String description, BasicCommand basicCommand) {
        return register(label, description, List.of(), basicCommand);
    }

    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
