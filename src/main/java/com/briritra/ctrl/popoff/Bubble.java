/*
 * Pairs a Box2D physics body with its color; both references are fixed at construction, and
 * toString prints both.
 */
package com.briritra.ctrl.popoff;

import com.badlogic.gdx.physics.box2d.Body;

import javax.annotation.Nonnull;

public class Bubble {
    public final Body body;
    public final BubbleColor bubbleColor;

    public Bubble(@Nonnull Body body, @Nonnull BubbleColor bubbleColor) {
        this.body = body;
        this.bubbleColor = bubbleColor;
    }

    @Override
    public String toString() {
        return "Bubble{" +
               "body=" + body +
               ", bubbleColor=" + bubbleColor +
               '}';
    }
}
