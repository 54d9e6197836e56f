// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
