// Stand-in of the Paper API for running the plug-in here.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f scale;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.scale = new Vector3f(scale);
    }

    public Vector3f getScale() {
        return scale;
    }
}
