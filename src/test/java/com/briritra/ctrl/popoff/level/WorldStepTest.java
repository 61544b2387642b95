/*
 * Checks that WorldStep advances a Box2D world in fixed steps of a sixtieth of a second. Here 0.04
 * s makes two steps and carries the rest, the carry plus 0.012 s completes a third, a 5 s stall
 * runs only 15, and after reset 0.01 s makes none.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.World;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WorldStepTest {

    @Test
    public void fixedStepsOfASixtiethCarryTheRestAndCapAStallAtFifteen() {
        Box2D.init();
        final World world = new World(Vector2.Zero, false);
        final BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.DynamicBody;
        final Body body = world.createBody(def);
        body.setLinearVelocity(60, 0); // one unit a step

        final WorldStep step = WorldStep.create();
        step.step(world, 0.04f);
        assertEquals(2, body.getPosition().x, 0.001f);
        step.step(world, 0.012f); // 0.0067 carried + 0.012
        assertEquals(3, body.getPosition().x, 0.001f);
        // 5 s would be 300 steps; capped at 15, the body moves from 3 to 18.
        step.step(world, 5f);
        assertEquals(18, body.getPosition().x, 0.001f);

        step.reset();
        step.step(world, 0.01f);
        assertEquals(18, body.getPosition().x, 0.001f);
        world.dispose();
    }
}
