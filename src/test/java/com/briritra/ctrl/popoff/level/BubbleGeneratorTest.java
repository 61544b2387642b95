/*
 * Checks how BubbleGenerator uses its seed, in a Box2D world with zero gravity. Two generators
 * built from one seed draw the same colours and positions, bubble for bubble, within the area
 * bounds. Removed colours stop being drawn. level(seed) builds every generator from the same
 * colours, area and body creator, so any difference between them comes from the seed.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.briritra.ctrl.popoff.Bubble;
import com.briritra.ctrl.popoff.BubbleColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import static com.briritra.ctrl.popoff.BubbleColor.BLUE;
import static com.briritra.ctrl.popoff.BubbleColor.METAL;
import static com.briritra.ctrl.popoff.BubbleColor.ORANGE;
import static com.briritra.ctrl.popoff.BubbleColor.PINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * With the app's default tuning: speed 3 + [0, 4), interval 1 + [0, 2).
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleGeneratorTest {

    private final World world = new World(Vector2.Zero, false);

    private BubbleGenerator level(long seed) {
        return BubbleGenerator.create(seed, Arrays.copyOf(BubbleColor.values(), 8),
                BubblePositionCreator.create(1000, 1500), BubbleBodyCreator.create(world, 20));
    }

    @Test
    public void aSeedAlwaysGivesTheSameLevel() {
        final BubbleGenerator level = level(98765);
        final BubbleGenerator again = level(98765);
        // With the tuning in the class comment, seed 98765 gives speed 4 and interval 2 from their
        // ranges.
        assertEquals(4, level.speed(), 0);
        assertEquals(2, level.spawnInterval(), 0);

        final Set<BubbleColor> colors = EnumSet.noneOf(BubbleColor.class);
        for (int i = 0; i < 100; i++) {
            final Bubble bubble = level.next();
            final Bubble same = again.next();
            assertEquals(bubble.bubbleColor, same.bubbleColor);
            assertEquals(bubble.body.getPosition(), same.body.getPosition());
            final Vector2 at = bubble.body.getPosition();
            // Positions stay within 960 by 1460, which is 40 less than the 1000 by 1500 area on
            // each axis.
            assertTrue(at.x >= 0 && at.x <= 960 && at.y >= 0 && at.y <= 1460);
            colors.add(bubble.bubbleColor);
        }
        // Only four of the eight colours appear in 100 bubbles with this seed.
        assertEquals(EnumSet.of(PINK, METAL, ORANGE, BLUE), colors);
        // The neighbouring seed yields a different first colour, so the seed does change the
        // level.
        assertNotEquals(level.next().bubbleColor, level(98764).next().bubbleColor);
    }

    @Test
    public void aRemovedColourIsNoLongerDrawn() {
        final BubbleGenerator level = level(98765);
        // Removing two of the four colours drawn leaves only the other two.
        level.removeColor(PINK);
        level.removeColor(BLUE);
        final Set<BubbleColor> colors = EnumSet.noneOf(BubbleColor.class);
        for (int i = 0; i < 100; i++) {
            colors.add(level.next().bubbleColor);
        }
        assertEquals(EnumSet.of(METAL, ORANGE), colors);
    }
}
