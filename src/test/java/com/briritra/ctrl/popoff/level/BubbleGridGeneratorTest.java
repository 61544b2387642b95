package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BubbleGridGeneratorTest {

    @Test
    public void tenHexagonalRingsWithMutualNeighboursThatDoNotOverlap() {
        final Array<BubbleGridNode> nodes = BubbleGridGenerator.generate(20, 10);

        // ring n has 6 sides of n + 2 nodes; ring 0 touches the core
        assertEquals(390, nodes.size);
        for (int i = 0; i < nodes.size; i++) {
            final BubbleGridNode node = nodes.get(i);
            assertEquals(i < 12, node.adjacentToCore);
            // six around every node between the core's ring and the outermost ring (66 nodes)
            if (i >= 12 && i < 324) {
                assertEquals(6, node.adjacentNodes.size);
            }
            assertTrue(node.adjacentNodes.size >= 3 && node.adjacentNodes.size <= 6);
            for (BubbleGridNode other : node.adjacentNodes) {
                assertTrue(other.adjacentNodes.contains(node, true));
            }
            for (int j = i + 1; j < nodes.size; j++) {
                // bubbles of radius 20 on two nodes may touch, never overlap
                assertTrue(node.position.dst(nodes.get(j).position) > 39.99f);
            }
        }
    }
}
