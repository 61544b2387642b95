/*
 * A grid slot with a fixed position, a flag marking the innermost ring, the bubble placed there
 * (null until assigned), and neighbour links that BubbleGridGenerator fills in.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.briritra.ctrl.popoff.Bubble;

import javax.annotation.Nonnull;

public class BubbleGridNode {
  public final Vector2 position;
  public final boolean adjacentToCore;
  public Bubble bubble;
  public final Array<BubbleGridNode> adjacentNodes;

  public BubbleGridNode(@Nonnull Vector2 position, boolean adjacentToCore) {
    this.position = position;
    this.adjacentToCore = adjacentToCore;
    // Initial capacity 6; the Array grows if more neighbours are added.
    this.adjacentNodes = new Array<>(6);
  }

  @Override
  public String toString() {
    return "BubbleGridNode{" +
        "position=" + position +
        ", bubble=" + bubble +
        '}';
  }
}
