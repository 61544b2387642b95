/*
 * Lets a tween engine animate a physics body through two channels: POSITION reads and writes the
 * body's x and y, and RADIUS reads the first fixture's shape radius and writes a new one through
 * FixtureUtils. getValues returns how many floats it filled, which is one for RADIUS and two
 * otherwise.
 */
package com.briritra.ctrl.popoff.level;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.briritra.ctrl.popoff.utils.FixtureUtils;

class BodyTween implements TweenAccessor<Body> {
  static final int POSITION = 0;
  static final int RADIUS = 1;

  @Override
  public int getValues(Body target, int tweenType, float[] returnValues) {
    int returnValuesCountDelta = 0;
    if (RADIUS == tweenType) {
      // presuming first fixture is the only one
      final Fixture fixture = target.getFixtureList().first();
      returnValues[returnValuesCountDelta++] = fixture.getShape().getRadius();
    } else {
      final Vector2 position = target.getPosition();
      returnValues[returnValuesCountDelta++] = position.x;
      returnValues[returnValuesCountDelta++] = position.y;
    }
    return returnValuesCountDelta;
  }

  @Override
  public void setValues(Body target, int tweenType, float[] newValues) {
    if (RADIUS == tweenType) {
      FixtureUtils.radius(target, newValues[0]);
    } else {
      // Any type other than RADIUS is treated as a move, and the current angle is passed back so
      // only the translation changes.
      target.setTransform(newValues[0], newValues[1], target.getAngle());
    }
  }
}
