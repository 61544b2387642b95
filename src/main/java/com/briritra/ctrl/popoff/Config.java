/*
 * Fixed size constants: the bubble and core radii and the camera width.
 */
package com.briritra.ctrl.popoff;

public class Config {
    public static final int BUBBLE_RADIUS = 20;
    public static final int CORE_RADIUS = 60;
    public static final int CAMERA_WIDTH = 1000;
}
