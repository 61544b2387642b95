/*
 * Lists the ten colors a bubble can have, in a fixed declaration order.
 */
package com.briritra.ctrl.popoff;

public enum BubbleColor {
    BLUE,
    GREEN,
    METAL,
    ORANGE,
    PINK,
    PURPLE,
    RED,
    YELLOW,
    AQUA,
    DARK_BLUE;
}
