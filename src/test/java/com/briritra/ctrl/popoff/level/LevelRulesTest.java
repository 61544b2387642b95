/*
 * Drives seeded levels through LevelRun and fires its timers by hand: index 0 is the time bonus, 1
 * the game duration and 2 the spawn timer. It then reads the pops, scores and end reports that
 * LevelRun records to check scoring, the single win or loss report, spawning after dispose, and
 * how spinning moves the core and its bubbles. Reflection reads the level's private core and
 * bubble fields, so renaming those fields breaks these tests.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;
import com.briritra.ctrl.popoff.Bubble;
import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.Score;
import com.briritra.ctrl.popoff.level.render.GridRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The level's rules, run frame by frame with the app's default tuning: bubble value 10, detached
 * multiplier 2, time bonus 500 less 10 a tick, difficulty multipliers 0.1 / 0.2 / 0.3.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

    /**
     * The first eight BubbleColor values in declaration order.
     */
    private static final BubbleColor[] EIGHT = Arrays.copyOf(BubbleColor.values(), 8);

    @Test
    public void firstLandingOnOneColourPopsAllAndWinsWithScoreFormula() {
        final LevelRun run = new LevelRun(1, Difficulty.HARD, BubbleColor.BLUE);
        for (int tick = 0; tick < 51; tick++) {
            run.timers.get(0).run(); // time bonus 500 - 510: counts as 0
        }
        // Seven game-duration ticks become the reported gameDuration of 7.
        for (int second = 0; second < 7; second++) {
            run.timers.get(1).run();
        }
        // With one colour, the landing of the single spawned bubble pops all 31 bubbles, and the
        // run stops at the win.
        run.spawn();
        run.play(20);

        assertEquals(1, run.pops.size());
        assertArrayEquals(new int[]{31, 310}, Arrays.copyOfRange(run.pops.get(0), 1, 3));
        final Score won = run.won;
        assertNotNull(won);
        // Score 310 is 31 bubbles at base value 10; the difficulty bonus of 93 is 310 × 0.3 for
        // HARD, and the total of 403 adds the zero time bonus.
        assertEquals(310, won.score());
        assertEquals(93, won.difficultyBonus());
        assertEquals(0, won.timeBonus());
        assertEquals(403, won.totalScore());
        assertEquals(7, won.gameDuration());
    }

    @Test
    public void matchesOfThreeScoreBaseValueAndStrandedBubblesDropForDouble() {
        final LevelRun run = new LevelRun(2, Difficulty.EASY, BubbleColor.BLUE, BubbleColor.GREEN);
        for (int spawned = 0; spawned < 20; spawned++) {
            run.spawn();
            run.play(1);
        }

        int score = 0;
        int drops = 0;
        // A pop's gain is the difference between its reported score and the previous one, since
        // onScoreUpdated writes the running total into the last recorded pop.
        for (int i = 0; i < run.pops.size(); i++) {
            final int[] pop = run.pops.get(i);
            final int gain = pop[2] - score;
            score = pop[2];
            // A gain of 20 per bubble marks stranded bubbles dropping at base 10 × multiplier 2,
            // e.g. 3 dropped for 60; any other gain must be a match of at least three at 10 each,
            // e.g. 4 for 40.
            if (gain == 20 * pop[1]) {
                // dropped right after a match of the same landing
                assertEquals(run.pops.get(i - 1)[0], pop[0]);
                drops++;
            } else {
                assertTrue(pop[1] >= 3);
                assertEquals(10 * pop[1], gain);
            }
        }
        // Seed 2 has to strand bubbles at least once, or the drop branch would go unchecked.
        assertTrue(drops > 0);
    }

    @Test
    public void landingWithNoFreeNodeLosesTheGameOnceAndStopsIt() {
        final LevelRun run = new LevelRun(2, Difficulty.EASY, EIGHT);
        // Eighty spawns are fired before any frame runs, so the grid fills until a landing finds
        // no free node.
        for (int bubble = 0; bubble < 80; bubble++) {
            run.spawn();
        }
        run.play(30);
        final int pops = run.pops.size();
        // play would stop at the loss, so these frames call render directly to show that a lost
        // level reports no second game over and no further pops.
        for (int frame = 0; frame < 60; frame++) {
            run.level.render(1 / 60f); // the frames until the host pauses the game
        }

        assertNull(run.won);
        final Score lost = run.lost;
        assertNotNull(lost);
        assertEquals(1, run.losses);
        assertEquals(pops, run.pops.size());
        assertEquals(run.lostAt, lost.score());
        // No time-bonus tick fired, so the bonus is the full 500; the EASY bonus is 0.1 × score
        // rounded half up, e.g. a score of 45 gives 4.5 + 0.5 = 5 and a total of 550.
        assertEquals(500 + lost.score() + (int) (lost.score() * 0.1f + .5f), lost.totalScore());
    }

    @Test
    public void spawnPostedBeforeDisposeAddsNoBubble() {
        final LevelRun run = new LevelRun(1, Difficulty.EASY, EIGHT);
        run.level.dispose();
        run.spawn(); // the spawn timer's runnable, run after the level is gone
        assertEquals(0, ((Array<?>) ReflectionHelpers.getField(run.level, "movingBubbles")).size);
    }

    @Test
    public void gridRendererWithGridOffDrawsNothing() {
        // Passes if rendering with the grid off throws nothing, even with a default camera and no
        // nodes.
        GridRenderer.create(false).render(new OrthographicCamera(), new Vector2(), new Array<>());
    }

    @Test
    public void spinTurnsCoreWithItsBubblesAtCappedSpeedWhileActive() {
        final LevelRun run = new LevelRun(1, Difficulty.EASY, EIGHT);
        final Body core = ReflectionHelpers.getField(run.level, "core");
        final Array<Bubble> attached = ReflectionHelpers.getField(run.level, "attachedBubbles");
        final Vector2 centre = core.getPosition().cpy();
        final Vector2 before = attached.first().body.getPosition().cpy().sub(centre);

        // Passing true gives a negative spin: 1200 sets -10 at once, while a million in the other
        // direction is held at 100.
        run.level.onSpin(true, 1200);
        assertEquals(-10f, core.getAngularVelocity(), 0f);
        // Six frames at -10 rad/s turn the core by -1 rad.
        run.play(0.1f);
        // A speed of zero stops the core before one more frame carries the bubbles along.
        run.level.onSpin(true, 0);
        run.play(1 / 60f); // bubbles follow the core's last step
        final Vector2 after = attached.first().body.getPosition().cpy().sub(centre);
        assertEquals(-1f, core.getAngle(), 0.01f);
        assertEquals(before.len(), after.len(), 0.01f);
        // The bubble keeps its distance from the centre, and its bearing turns by the core's
        // angle; IEEEremainder folds the difference into the range -π to π.
        assertEquals(core.getAngle(), Math.IEEEremainder(after.angleRad() - before.angleRad(), 2 * Math.PI), 0.001);

        run.level.onSpin(false, 1_000_000);
        assertEquals(100f, core.getAngularVelocity(), 0f);
        // Once the level is inactive, onSpin is ignored and the last velocity of 100 stays.
        run.level.active(false);
        run.level.onSpin(true, 1200);
        assertEquals(100f, core.getAngularVelocity(), 0f);
    }
}
