/*
 * Builds the six corner points of a regular hexagon centred on the origin, each at the given
 * distance from it.
 */
package com.briritra.ctrl.popoff.utils;

import com.badlogic.gdx.math.Vector2;

import javax.annotation.Nonnull;

public abstract class HexagonUtils {

    @Nonnull
    public static Vector2[] createVertices(final float radius) {

        final Vector2[] vectors = new Vector2[6];
        for (int i = 0; i < vectors.length; ++i) {
            // Angles step by 60 degrees from 0 to 300, counter-clockwise from (radius, 0); for
            // radius 2 the second vertex is about (1, 1.732).
            final float radians = (float) (Math.PI / 180 * (60 * i));
            vectors[i] = new Vector2(
                    (float) (radius * Math.cos(radians)),
                    (float) (radius * Math.sin(radians)));
        }
        return vectors;
    }

    private HexagonUtils() {}
}
