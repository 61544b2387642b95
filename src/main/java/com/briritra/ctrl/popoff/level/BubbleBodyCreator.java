/*
 * Builds dynamic circular Box2D bodies of one fixed radius in one world. The factory captures the
 * world and the radius, and each create call adds a new body at the requested point.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.briritra.ctrl.popoff.utils.FixtureUtils;

import javax.annotation.Nonnull;

abstract class BubbleBodyCreator {
  @Nonnull
  static BubbleBodyCreator create(@Nonnull World world, int radius) {
    return new Impl(world, radius);
  }

  @Nonnull
  public abstract Body create(@Nonnull Vector2 at);

  private static class Impl extends BubbleBodyCreator {
    private final World world;
    private final int radius;

    Impl(@Nonnull World world, int radius) {
      this.world = world;
      this.radius = radius;
    }

    @Nonnull
    @Override
    public Body create(@Nonnull Vector2 at) {
      BodyDef bodyDef = new BodyDef();
      bodyDef.position.set(at);
      bodyDef.type = BodyDef.BodyType.DynamicBody;

      CircleShape shape = new CircleShape();
      shape.setRadius(radius);

      FixtureDef fixDef = new FixtureDef();
      fixDef.shape = shape;
      // Zero restitution keeps bubbles from bouncing off contacts, and density 1 gives each body a
      // mass that scales with its circle's area.
      fixDef.restitution = 0;
      fixDef.density = 1;

      // The body has to exist in the world before a fixture can be attached, so it is created
      // before FixtureUtils.createFixture runs.
      final Body body = world.createBody(bodyDef);
      FixtureUtils.createFixture(body, fixDef);

      return body;
    }
  }
}
