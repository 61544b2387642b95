/*
 * Computes one point for two circles given their centres and radii: the midpoint of the two
 * crossing points it derives, or null when the circles fall into one of the rejected cases.
 */
package com.briritra.ctrl.popoff.utils;

import com.badlogic.gdx.math.Vector2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class CircleIntersection {

    @Nullable
    public static Vector2 intersection(
            @Nonnull Vector2 c1, final float r1,
            @Nonnull Vector2 c2, final float r2) {

        final float x1 = c1.x, y1 = c1.y;
        final float x2 = c2.x, y2 = c2.y;

        Vector2 v;

        // Distance between the centres; every branch below compares against it.
        float d = (float) Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));

        // non intersecting
        if (d > r1 + r2) {
            v = null;
        }
        // One circle within other
        else if (d < Math.abs(r1-r2)) {
            v = null;
        }
        // coincident circles
        else if (d == 0 && r1 == r2) {
            v = null;
        } else {

            // Reached only with d greater than zero, because d of zero is caught by one of the
            // three preceding tests, so the divisions by d are defined. a is the distance from c1
            // along the centre line to the foot point (x0, y0).
            float a = (r1*r1 - r2*r2 + d*d) / (2*d) ;
            float h = (float) Math.sqrt(r1*r1 + a*a);
            float x0 = x1 + a*(x2-x1)/d ;
            float y0 = y1 + a*(y2-y1)/d ;

            // Example: c1=(0,0), r1=5, c2=(8,0), r2=5 gives d=8, a=4 and (x0,y0)=(4,0); both
            // points have x=4 with y of -h and h, so the midpoint returned is (4,0).
            float rx0 = x0 + h*(y2-y1)/d;
            float ix0 = x0 - h*(y2-y1)/d;
            float ry0 = y0 - h*(x2-x1)/d;
            float iy0 = y0 + h*(x2-x1)/d;

            // midpoint between the two points
            v = new Vector2(rx0, ry0).add(((ix0 - rx0) / 2f), (iy0 - ry0) / 2f);
        }

        return v;
    }

    private CircleIntersection() {}
}
