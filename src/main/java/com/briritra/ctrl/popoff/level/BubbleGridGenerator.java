/*
 * Lays out hexagonal rings of candidate bubble positions around the origin and links each node to
 * nearby nodes. Each side of a ring adds its start corner and its interior points but not its end
 * corner, because that corner is the next side's start.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import ix.Ix;

import javax.annotation.Nonnull;

abstract class BubbleGridGenerator {
  @Nonnull
  static Array<BubbleGridNode> generate(float radius, int layers) {
    Array<BubbleGridNode> nodes = new Array<>();

    for (int layer = 0; layer < layers; layer++) {
      // count includes both corners of a side. Layer 0 therefore adds 2 nodes per side, 12 for the
      // ring, and layer 1 adds 18.
      int count = 3 + layer;
      // The ring radius starts at 4.1 radii and grows by two radii per layer. For example, radius
      // 10 gives 41 for layer 0 and 61 for layer 1.
      float layerRadius = (layer * 2 + 4.1f) * radius;

      for (int angle = 0; angle < 6; angle++) {
        float alpha = (float) (Math.PI / 3 * angle);
        float beta = (float) (Math.PI / 3 * (angle + 1));
        Vector2 start = new Vector2((float) (layerRadius * Math.cos(alpha)), (float) (layerRadius * Math.sin(alpha)));
        Vector2 end = new Vector2((float) (layerRadius * Math.cos(beta)), (float) (layerRadius * Math.sin(beta)));

        nodes.add(new BubbleGridNode(start, layer == 0));

        float dX = end.x - start.x;
        float dY = end.y - start.y;
        dX /= (count - 1);
        dY /= (count - 1);
        for (int i = 1; i < count - 1; i++) {
          Vector2 p = new Vector2(start.x + i * dX, start.y + i * dY);
          nodes.add(new BubbleGridNode(p, layer == 0));
        }
      }
    }

    // Nodes closer than 2.5 radii are adjacent, and since distance is symmetric, so are the links.
    // The outer loop walks a copy so that it does not share the Array's iterator with the inner Ix
    // pass.
    final float dst = 2.5f * radius;
    for (BubbleGridNode node : new Array<>(nodes)) {
      Ix.from(nodes).filter(n -> n != node && n.position.dst(node.position) < dst).foreach(node.adjacentNodes::add);
    }

    return nodes;
  }

  private BubbleGridGenerator() {
  }
}
