// Stand-in of the Paper API for running the plug-in here.
package org.bukkit;

public interface Input {
    boolean isForward();

    boolean isBackward();

    boolean isLeft();

    boolean isRight();

}
