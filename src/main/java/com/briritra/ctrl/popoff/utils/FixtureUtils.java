/*
 * Creates Box2D fixtures and reads or changes the radius of the shape on a body's first fixture.
 */
package com.briritra.ctrl.popoff.utils;

import android.support.annotation.NonNull;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import javax.annotation.Nonnull;

public abstract class FixtureUtils {

    @Nonnull
    public static Fixture createFixture(
            @Nonnull final Body body,
            @Nonnull final FixtureDef fixtureDef) {

        final Fixture fixture = body.createFixture(fixtureDef);

        // The created fixture holds its own copy of the shape, so the definition's shape is
        // disposed here; callers must not reuse fixtureDef.shape after this call.
        if (fixtureDef.shape != null) {
            fixtureDef.shape.dispose();
        }

        return fixture;
    }

    public static float radius(@NonNull final Body body) {
        // Uses only the first fixture, so the body must have at least one fixture.
        return body.getFixtureList().first().getShape().getRadius();
    }

    public static void radius(
            @NonNull final Body body,
            final float radius) {

        // Changes the shape of the first fixture only; any other fixtures keep their radius.
        body.getFixtureList().first().getShape().setRadius(radius);
    }

    private FixtureUtils() {}
}
