/*
 * Runs one level of a bubble game: bubbles spawn around a hexagonal core, grow, fly toward it,
 * snap onto a hexagonal grid around it, and pop in same-coloured groups. init must run once before
 * active(true), because it builds the camera, the bubble generator, the three timers and the core,
 * and seeds the first bubbles. Each render frame then handles the last step's contacts, lines the
 * grid and attached bubbles up with the core's angle, draws, advances tweens and steps the physics
 * world. onSpin only sets the core's angular velocity; the attached bubbles follow through
 * RotationProcessor. Popping updates the score and the listener, and clearing every colour or
 * running out of room ends the level.
 */
package com.briritra.ctrl.popoff.level;

import android.support.annotation.NonNull;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.briritra.ctrl.popoff.Bubble;
import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.GameConfiguration;
import com.briritra.ctrl.popoff.GameOverException;
import com.briritra.ctrl.popoff.PopOffDelegate;
import com.briritra.ctrl.popoff.Score;
import com.briritra.ctrl.popoff.SpinController;
import com.briritra.ctrl.popoff.Timer;
import com.briritra.ctrl.popoff.TimerFactory;
import com.briritra.ctrl.popoff.level.render.LevelRender;
import com.briritra.ctrl.popoff.utils.CircleIntersection;
import com.briritra.ctrl.popoff.utils.FixtureUtils;
import com.briritra.ctrl.popoff.utils.HexagonUtils;

import ix.Ix;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.noties.debug.Debug;
import ru.noties.nullsafe.NullSafe;

/**
 * Holds the physics world, the grid, and the attached and moving bubble lists that the inner
 * processors share; everything is gated on camera being set and on the active flag.
 */
public class LevelScreen implements SpinController.Listener {

    /**
     * World units along the screen's shorter side; init scales the longer side by the aspect
     * ratio.
     */
    private static final int WORLD_MIN_SIDE = 1000;
    /**
     * Used both for the core's hexagon vertices and as the core's radius when contact points are
     * computed.
     */
    private static final int CORE_RADIUS = 60;
    /**
     * Used for grid spacing, bubble bodies and the grow tween target; contacts treat bubbles as
     * one unit larger.
     */
    private static final int BUBBLE_RADIUS = 20;
    /**
     * The number of grid nodes, taken in gridNodes order, that get a bubble in init.
     */
    private static final int INITIAL_BUBBLES_COUNT = 30;
    /**
     * Seconds a new bubble spends growing from radius 0 before it starts moving toward the core.
     */
    private static final float BUBBLE_SPAWN_INDICATOR_INTERVAL = 3f;

    @Nonnull
    @SuppressWarnings("WeakerAccess")
    public static LevelScreen create(long seed, @Nonnull BubbleColor[] colors, @Nonnull Difficulty difficulty,
                                     @NonNull TimerFactory timerFactory, @NonNull PopOffDelegate listener) {
        return new LevelScreen(seed, colors, difficulty, timerFactory, listener);
    }

    /**
     * Zero gravity, so bubbles move only by tweens; in libGDX the second argument turns body
     * sleeping off.
     */
    private final World world = new World(Vector2.Zero, false);
    /**
     * Called from render to advance the world, and reset when the level is paused.
     */
    private final WorldStep worldStep = WorldStep.create();
    /**
     * Bubbles fixed on grid nodes as static bodies; they are drawn, rotated with the core and
     * checked when deciding whether a colour is still present.
     */
    private final Array<Bubble> attachedBubbles = new Array<>();
    /**
     * Bubbles still tweening toward the core; only contacts that involve exactly one of these are
     * acted on.
     */
    private final Array<Bubble> movingBubbles = new Array<>();
    private final ContactProcessor contactProcessor = new ContactProcessor();
    private final RotationProcessor rotationProcessor = new RotationProcessor();
    private final long seed;
    private final BubbleColor[] colors;
    /**
     * Starts with every colour; a colour is dropped once no attached bubble has it, and an empty
     * list means a win.
     */
    private final List<BubbleColor> activeColors = new ArrayList<>(2);
    private final Difficulty difficulty;
    private final LevelRender render = LevelRender.create(false);
    /**
     * Node positions are relative to the core centre and are rotated in place as the core turns.
     */
    private final Array<BubbleGridNode> gridNodes;
    private final TimerFactory timerFactory;
    private final PopOffDelegate listener;
    /**
     * A mutable holder, because the lambda in detachFosterBubbles cannot assign to a captured
     * local counter.
     */
    private final Int detachedCount = new Int();
    /**
     * Null before init and again after dispose, which makes it the "ready" flag for init, render
     * and the spawn runnable.
     */
    private Camera camera;
    private BubbleGenerator bubbleGenerator;
    private Timer spawnTimer;
    private Body core;
    /**
     * While false, render does nothing, onSpin is ignored and the contact loop stops early.
     */
    private boolean active;
    private float sensitivity = 0.008f;
    private final int maxAngularSpeed = 100;
    private Timer timeBonusTimer;
    private Timer gameDurationTimer;
    private TweenManager tweenManager;
    /**
     * Whole seconds counted by gameDurationTimer while active; score rounds it.
     */
    private float gameDuration;
    /**
     * Starts at the configured maximum and drops on each bonus timer tick with no floor here;
     * score clamps it at zero.
     */
    private float currentTimeBonus;
    private float currentScore;
    private float scoreDifficultyMultiplier;
    private float bubbleBaseValue;
    private float bubbleDetachedMultiplier;

    /**
     * Camera-dependent state waits for init, because the world size depends on the screen size.
     * Copying colors into activeColors lets colours be removed without touching the array given to
     * the generator.
     */
    LevelScreen(long seed, @Nonnull BubbleColor[] colors, @Nonnull Difficulty difficulty,
                @NonNull TimerFactory timerFactory, @NonNull PopOffDelegate listener) {
        this.tweenManager = new TweenManager();
        this.seed = seed;
        this.colors = colors;
        this.difficulty = difficulty;
        this.gridNodes = BubbleGridGenerator.generate(BUBBLE_RADIUS, 10);
        this.timerFactory = timerFactory;
        this.listener = listener;
        Collections.addAll(activeColors, colors);
    }

    /**
     * Builds the camera and world size, the generator, the timers, the core and the initial
     * bubbles; a second call throws because camera is already set.
     */
    public void init(int screenWidth, int screenHeight) {

        if (camera != null) {
            throw new RuntimeException("`init` method is called twice");
        }

        // calculating world (width and height) coordinates
        final int minSide = Math.min(screenWidth, screenHeight);
        // Example: a 1080x1920 screen gives minSide 1080 and ratio about 1.778, so maxSide is
        // about 1777.8.
        final float ratio = Math.max(screenWidth, screenHeight) / (float) minSide;
        final float maxSide = WORLD_MIN_SIDE * ratio;

        final float worldWidth;
        final float worldHeight;

        // Portrait or square screens get width 1000 and the longer height; for a square screen
        // both sides are 1000.
        if (minSide == screenWidth) {
            worldWidth = WORLD_MIN_SIDE;
            worldHeight = maxSide;
        } else {
            worldWidth = maxSide;
            worldHeight = WORLD_MIN_SIDE;
        }

        // preparing camera
        camera = new OrthographicCamera(worldWidth, worldHeight);
        // Centring the camera on half the viewport maps world coordinates 0..width and 0..height
        // onto the screen.
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0f);
        camera.update();

        bubbleGenerator = BubbleGenerator.create(
                seed,
                colors,
                BubblePositionCreator.create(worldWidth, worldHeight),
                BubbleBodyCreator.create(
                        world,
                        BUBBLE_RADIUS
                )
        );

        // Seconds become milliseconds rounded to the nearest value: 1.2345 s gives 1234.5 + 0.5,
        // which truncates to 1235.
        final long spawnInterval = (long) (1000f * bubbleGenerator.spawnInterval() + 0.5f);

        final GameConfiguration configuration = GameConfiguration.instance();

        // The same rounding as the spawn interval.
        final long timeBonusInterval = (long) (1000f * configuration.timeBonusDecrementInterval() + 0.5f);
        final float timeBonusValue = configuration.timeBonusDecrementAmount();

        this.currentTimeBonus = configuration.timeBonusMax();
        this.scoreDifficultyMultiplier = configuration.scoreDifficultyMultiplier(difficulty);
        this.bubbleBaseValue = configuration.bubbleValueBase();
        this.bubbleDetachedMultiplier = configuration.bubbleValueDetachedMultiplier();

        // Each tick lowers the bonus by the configured amount; the timer only runs between
        // active(true) and active(false).
        timeBonusTimer = timerFactory.newTimer(
                timeBonusInterval,
                () -> currentTimeBonus -= timeBonusValue
        );

        // Adds one second per one-second tick, giving the duration reported in Score.
        gameDurationTimer = timerFactory.newTimer(
                1000L,
                () -> gameDuration += 1f
        );

        // creating core
        core = createCore();

        // Spawned bubbles head for the world centre, which is where the core sits.
        final float spawnX = worldWidth / 2f;
        final float spawnY = worldHeight / 2f;

        // Lets Tween animate a Body's radius and position through BodyTween.
        Tween.registerAccessor(Body.class, new BodyTween());
        final BubbleDuration bubbleDuration = BubbleDuration.create(
                bubbleGenerator.speed(),
                spawnX,
                spawnY
        );

        // postRunnable runs the spawn on the libGDX render thread before a later frame, so body
        // creation and tween setup happen on the same thread that steps the world.
        spawnTimer = timerFactory.newTimer(
                spawnInterval,
                () -> Gdx.app.postRunnable(() -> {

                    // A spawn posted before dispose runs after it: the world is gone by then.
                    if (camera == null) return;

                    // The generator chooses the bubble's colour and spawn position and creates its
                    // body.
                    final Bubble next = bubbleGenerator.next();

                    // setting 0 radius
                    FixtureUtils.radius(next.body, 0f);

                    // creating animation for this bubble: grow it, then move it towards the core
                    Timeline.createSequence()
                            .push(
                                    Tween.to(next.body, BodyTween.RADIUS, BUBBLE_SPAWN_INDICATOR_INTERVAL)
                                            .target(BUBBLE_RADIUS)
                            )
                            .push(
                                    Tween.to(next.body, BodyTween.POSITION, bubbleDuration.duration(next.body.getPosition()))
                                            .target(spawnX, spawnY)
                                            .ease(Linear.INOUT)
                            )
                            .start(tweenManager);

                    // Only now can the contact processor treat this body as a moving bubble.
                    movingBubbles.add(next);
                })
        );

        // Fills the first nodes; node positions are core-relative, so the world centre is added.
        // Bubbles are made static and counted as attached from the start.
        Ix.from(gridNodes)
                .take(INITIAL_BUBBLES_COUNT)
                .doOnNext(gridNode -> gridNode.bubble = bubbleGenerator.initialBubbleAt(
                        new Vector2(gridNode.position).add(spawnX, spawnY)
                ))
                .map(gridNode -> gridNode.bubble)
                .doOnNext(bubble -> bubble.body.setType(BodyDef.BodyType.StaticBody))
                .foreach(attachedBubbles::add);
    }

    /**
     * Contacts from the previous step are handled first, then rotation is synced, the frame is
     * drawn, tweens advance, and finally the world steps using the tweened positions.
     */
    public void render(float delta) {

        if (camera != null && active) {

            contactProcessor.process();

            // Box2D angles are in radians, while Vector2.rotate expects degrees.
            rotationProcessor.process((float) Math.toDegrees(core.getAngle()));

            render.render(
                    camera,
                    difficulty,
                    core,
                    attachedBubbles,
                    movingBubbles
            );

            // game logic
            tweenManager.update(delta);

            worldStep.step(
                    world,
                    delta
            );
        }
    }

    /**
     * Pausing stops all three timers and resets the world stepper; resuming starts the timers
     * again. The timers are created in init, so init must come first.
     */
    public void active(boolean active) {
        this.active = active;

        Debug.i(active);

        if (!active) {

            worldStep.reset();
            spawnTimer.pause();
            timeBonusTimer.pause();
            gameDurationTimer.pause();

        } else {

            spawnTimer.start();
            timeBonusTimer.start();
            gameDurationTimer.start();
        }
    }

    /**
     * Timers are stopped after the world is disposed; any spawn already posted is caught by the
     * camera check.
     */
    public void dispose() {
        // Clearing the camera makes render and a pending spawn no-ops after disposal.
        camera = null;
        world.dispose();
        spawnTimer.stop();
        timeBonusTimer.stop();
        gameDurationTimer.stop();
        render.dispose();
    }

    /**
     * Kinematic, so the core moves only by the velocity set in onSpin and is not pushed by
     * collisions.
     */
    private Body createCore() {

        final BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        bodyDef.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f);

        final PolygonShape shape = new PolygonShape();
        // In Box2D, createFixture copies the shape, so the shape is always disposed here, even if
        // creation fails.
        try {

            shape.set(HexagonUtils.createVertices(CORE_RADIUS));

            final FixtureDef fixtureDef = new FixtureDef();
            fixtureDef.shape = shape;
            fixtureDef.restitution = 1f;
            fixtureDef.density = 1f;
            fixtureDef.friction = 1f;

            final Body body = world.createBody(bodyDef);
            body.createFixture(fixtureDef);

            return body;

        } finally {
            shape.dispose();
        }
    }

    /**
     * active(false) also stops the contact loop and the timers before the final score is reported.
     */
    private void gameOver() {
        active(false);
        listener.onGameOver(score());
    }

    private void win() {
        active(false);
        listener.onWin(score());
    }

    /**
     * Rounds to the nearest integer: 12.5 gives 13.
     */
    private void scoreUpdated() {
        listener.onScoreUpdated((int) (currentScore + .5f));
    }

    /**
     * Example: currentScore 40.4 gives a core score of 40; a multiplier of 0.5 gives 20.5,
     * truncated to 20; a bonus of 12.6 gives 13; total 73. A bonus of -3 gives -2.5, truncated to
     * -2, then clamped to 0.
     */
    @NonNull
    public Score score() {

        final int scoreCore = (int) (currentScore + .5f);

        final int scoreTime = Math.max(0, (int) (currentTimeBonus + .5f));

        final int scoreDifficulty = (int) ((scoreCore * scoreDifficultyMultiplier) + .5f);

        return new Score(
                scoreCore + scoreTime + scoreDifficulty,
                scoreCore,
                scoreDifficulty,
                scoreTime,
                (int) (gameDuration + .5f)
        );
    }

    /**
     * Each call replaces the core's angular velocity rather than adding to it.
     */
    @Override
    public void onSpin(boolean clockwise, int speed) {
        if (active) {
            // Example: speed 1200 gives 9.6 + 0.5, which truncates to 10. Results above 100 are
            // capped. Clockwise spin gives a negative velocity, because Box2D treats positive
            // angular velocity as counter-clockwise.
            final float angularSpeed = (int) ((speed * sensitivity) + .5f);
            final float angularVelocity = (angularSpeed > maxAngularSpeed ? maxAngularSpeed : angularSpeed) * (clockwise ? -1 : 1);
            core.setAngularVelocity(angularVelocity);
        }
    }

    /**
     * Turns contacts between a moving bubble and the core or an attached bubble into grid
     * attachment, popping and win or game-over checks.
     */
    private class ContactProcessor {

        @SuppressWarnings("all")
        void process() {
            final int length = world.getContactCount();
            if (length == 0) return;
            final Array<Contact> contacts = world.getContactList();
            // The active check ends the loop as soon as gameOver or win pauses the level inside
            // it.
            for (int contactIndex = 0; contactIndex < length && active; contactIndex++) {

                final Contact contact = contacts.get(contactIndex);

                final NullSafe<Contact> safe = NullSafe.create(contact);
                final Body bodyA = safe.map(Contact::getFixtureA).map(Fixture::getBody).get();
                final Body bodyB = safe.map(Contact::getFixtureB).map(Fixture::getBody).get();

                // we are only checking for bubble <-> (bubble || core)
                final Bubble bubbleA = Ix.from(movingBubbles).filter(it -> it.body == bodyA).first(null);
                // Bodies are compared by identity, so a body that is not in movingBubbles yields
                // null.
                final Bubble bubbleB = Ix.from(movingBubbles).filter(it -> it.body == bodyB).first(null);

                // Contacts between two moving bubbles, or between two non-moving bodies, are
                // skipped.
                final boolean hasOneMovingBubble = (bubbleA != null && bubbleB == null)
                        || (bubbleA == null && bubbleB != null);

                if (!hasOneMovingBubble) {
                    continue;
                }

                // decide which nodes we will be using for this bubble
                Array<BubbleGridNode> nodes;
                final Bubble bubble;

                // Hitting the core searches the whole grid; hitting an attached bubble searches
                // that bubble's node neighbours; otherwise the whole grid is searched.
                if (core == bodyA) {
                    nodes = gridNodes;
                } else {
                    final BubbleGridNode firstBubbleGridNode = Ix.from(gridNodes)
                            .filter(it -> it.bubble != null && bodyA == it.bubble.body)
                            .take(1)
                            .first(null);

                    if (firstBubbleGridNode == null) {
                        nodes = gridNodes;
                    } else {
                        nodes = firstBubbleGridNode.adjacentNodes;
                    }
                }

                // The chosen bubble is always the single moving one.
                if (bubbleA != null && bubbleB == null) {
                    bubble = bubbleA;
                } else if (bubbleB != null && bubbleA == null) {
                    bubble = bubbleB;
                } else {
                    bubble = null;
                }

                if (bubble == null) {
                    continue;
                }

                final Vector2 circleIntersection;

                // circle intersection point
                // for that we need to know the size of given bodies
                if (bodyA != null && bodyA.getPosition() != null
                        && bodyB != null && bodyB.getPosition() != null) {

                    // The radii tell CircleIntersection where the two shapes touch.
                    final float bodyARadius = radius(bodyA);
                    final float bodyBRadius = radius(bodyB);

                    circleIntersection = CircleIntersection.intersection(
                            bodyA.getPosition(),
                            bodyARadius,
                            bodyB.getPosition(),
                            bodyBRadius
                    );

                } else {
                    circleIntersection = null;
                }

                // With no intersection point there is nowhere to attach, so the contact is left
                // for a later frame.
                if (circleIntersection == null) {
                    continue;
                }

                // we've got only one valid `bubble`, now we need to find the closest
                // field there we could place it

                try {

                    // This can throw GameOverException, in which case the bubble is neither
                    // removed from the moving list nor popped.
                    attachToFreeNode(nodes, bubble, circleIntersection);

                    // Killing the tween stops it from moving the body that has just been made
                    // static.
                    movingBubbles.removeValue(bubble, true);
                    tweenManager.killTarget(bubble.body);

                    // The same node set is used for popping, so the bubble is only found if its
                    // node is in that set.
                    final boolean detachedMatched = detachMatchedBubbles(nodes, bubble);

                    if (!detachedMatched) {

                        // add current bubble to list of attached (only if bubble wasn't removed
                        // in `detachMatchedBubbles` call
                        attachedBubbles.add(bubble);

                    } else {

                        detachFosterBubbles();
                        checkIfColorCleared();
                        // Destroyed bodies freed their contacts, so the rest of this list is
                        // stale; the next step lists the remaining contacts again.
                        break;
                    }

                } catch (GameOverException e) {
                    // gameOver clears active, which ends the loop.
                    gameOver();
                }
            }
        }

        /**
         * The core counts as 60 and a bubble as 21, one unit above BUBBLE_RADIUS.
         */
        float radius(@Nonnull Body body) {
            return core == body ? CORE_RADIUS : BUBBLE_RADIUS + 1;
        }

        /**
         * Picks the free node nearest to the contact point in core-relative coordinates and snaps
         * the bubble there. Example: a local contact at (10, 35) and a free node at (0, 40) are
         * about 11.2 apart, which is accepted. No free node, or a nearest free node more than 50
         * units away, ends the game.
         */
        @SuppressWarnings("all")
        private void attachToFreeNode(@Nonnull Array<BubbleGridNode> nodes, @Nonnull Bubble bubble, @Nonnull Vector2 contactPoint)
                throws GameOverException {

            // because we've created our nodes to be in respect to a core world position, we need to
            // apply reverse shift
            final Vector2 coreShift = core.getWorldCenter();

            // we are going to shift the contact point to core position
            final Vector2 centerLocal = contactPoint.cpy().sub(coreShift);

            final float localX = centerLocal.x;
            final float localY = centerLocal.y;

            // The whole set is sorted by distance before filtering, so the first free node is the
            // nearest free one.
            final BubbleGridNode firstFreeNode = Ix.from(nodes)
                    .orderBy((left, right) -> Float.compare(
                            left.position.dst(localX, localY),
                            right.position.dst(localX, localY)
                    ))
                    .filter(it -> it.bubble == null)
                    .first(null);

            // all nodes are occupied
            if (firstFreeNode == null) {
                throw new GameOverException();
            }

            // the closest free node is too far from the contact point
            if (centerLocal.dst(firstFreeNode.position) > 50f) {
                throw new GameOverException();
            }

            // for that we take its default position ...
            // ... and apply core global position to it
            final Vector2 finalPosition = firstFreeNode.position.cpy().add(coreShift);

            // The node now owns the bubble; it is released only when the bubble pops or is
            // detached.
            firstFreeNode.bubble = bubble;

            firstFreeNode.bubble.body.setTransform(
                    finalPosition,
                    firstFreeNode.bubble.body.getAngle()
            );

            // we apply `StaticBody` type to body
            firstFreeNode.bubble.body.setType(BodyDef.BodyType.StaticBody);
        }

        /**
         * Flood-fills outward from the bubble's node through same-coloured occupied nodes. At
         * three or more matches it destroys them all, scores them and returns true; otherwise it
         * returns false and the caller keeps the bubble attached.
         */
        @SuppressWarnings("all")
        private boolean detachMatchedBubbles(@Nonnull Array<BubbleGridNode> nodes, Bubble bubble) {

            // let's find corresponding grid node for the given `bubble`
            final BubbleGridNode bubbleGridNode = Ix.from(nodes)
                    .filter(it -> it.bubble == bubble)
                    .take(1)
                    .first(null);

            // If the bubble is not in the given node set, nothing pops and it stays attached.
            if (bubbleGridNode == null) {
                return false;
            }

            final BubbleColor color = bubble.bubbleColor;
            final Deque<BubbleGridNode> toVisit = new ArrayDeque<>(6);

            // The node must have at least one neighbour, because pop on an empty ArrayDeque
            // throws.
            Ix.from(bubbleGridNode.adjacentNodes).foreach(toVisit::add);

            final IntArray visited = new IntArray(6);
            final Set<BubbleGridNode> matchedNodes = new HashSet<>(6);

            int matchCount = 0;

            BubbleGridNode node = toVisit.pop();
            while (node != null) {

                // Every visited node is recorded, but only matching nodes are expanded, so the
                // search stops at other colours and empty nodes.
                visited.add(node.hashCode());

                if (node.bubble != null && color == node.bubble.bubbleColor) {

                    // A node can be queued twice before it is visited; the set makes sure it is
                    // counted only once.
                    if (matchedNodes.add(node)) {
                        matchCount++;
                    }

                    // collect more
                    Ix.from(node.adjacentNodes)
                            .filter(it -> !visited.contains(it.hashCode()))
                            .foreach(toVisit::add);
                }

                if (toVisit.size() > 0) {
                    node = toVisit.pop();
                } else {
                    node = null;
                }
            }

            // Example: a search that finds three matching nodes, with a base value of 10, adds 30
            // to the score.
            if (matchCount >= 3) {

                for (BubbleGridNode it : matchedNodes) {
                    // Each matched node is freed and its body destroyed, whichever bubble it
                    // holds.
                    attachedBubbles.removeValue(it.bubble, true);
                    world.destroyBody(it.bubble.body);
                    it.bubble = null;
                }

                listener.onBubblesPopped(matchCount);
                currentScore += bubbleBaseValue * matchCount;
                scoreUpdated();

                return true;
            }

            return false;
        }

        /**
         * After a pop, removes every remaining bubble that has no chain of occupied nodes leading
         * to a node next to the core. Example: 4 such bubbles with base value 10 and multiplier
         * 1.5 add 60.
         */
        private void detachFosterBubbles() {

            // The counter is a shared field, so it must be cleared before each pass.
            detachedCount.value = 0;

            Ix.from(gridNodes)
                    .filter(it -> it.bubble != null)
                    .filter(it -> !hasRouteToCore(it))
                    .foreach(it -> {
                        detachedCount.value++;
                        attachedBubbles.removeValue(it.bubble, true);
                        world.destroyBody(it.bubble.body);
                        it.bubble = null;
                    });

            if (detachedCount.value > 0) {
                listener.onBubblesPopped(detachedCount.value);
                currentScore += bubbleBaseValue * bubbleDetachedMultiplier * detachedCount.value;
                scoreUpdated();
            }
        }

        /**
         * For each active colour that no attached bubble has any more, stops spawning that colour
         * and destroys the moving bubbles of that colour; when no colours remain, the level is
         * won.
         */
        private void checkIfColorCleared() {

            final Iterator<BubbleColor> iterator = activeColors.iterator();
            while (iterator.hasNext()) {

                final BubbleColor color = iterator.next();

                if (!hasBubbleWithColorAttachedToCore(color)) {

                    // Removing through the iterator lets the loop keep going over the same list.
                    iterator.remove();
                    bubbleGenerator.removeColor(color);

                    // we need to destroy all moving bubbles with this color
                    final Iterator<Bubble> bubbleIterator = movingBubbles.iterator();
                    while (bubbleIterator.hasNext()) {

                        final Bubble bubble = bubbleIterator.next();

                        if (color == bubble.bubbleColor) {
                            bubbleIterator.remove();
                            tweenManager.killTarget(bubble.body);
                            world.destroyBody(bubble.body);
                        }
                    }
                }
            }

            // win pauses the level, and that active flag ends the contact loop.
            if (activeColors.size() == 0) {
                win();
            }
        }

        /**
         * A linear scan of attached bubbles that stops at the first one with a matching colour.
         */
        private boolean hasBubbleWithColorAttachedToCore(@NonNull BubbleColor bubbleColor) {
            boolean result = false;
            for (Bubble bubble : attachedBubbles) {
                if (bubbleColor == bubble.bubbleColor) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * A breadth-first search over occupied neighbours; it returns true as soon as a node
         * adjacent to the core is reached, and false when the reachable group has none.
         */
        private boolean hasRouteToCore(BubbleGridNode bubbleGridNode) {

            if (bubbleGridNode.adjacentToCore) {
                return true;
            }

            final IntArray visited = new IntArray();
            final Array<BubbleGridNode> toVisit = new Array<>(6);

            Ix.from(bubbleGridNode.adjacentNodes).filter(it -> it.bubble != null).foreach(toVisit::add);

            boolean result = false;

            while (toVisit.size > 0) {

                // Taking from the front keeps the search breadth-first; a node may be queued more
                // than once before it is marked visited.
                final BubbleGridNode current = toVisit.removeIndex(0);
                if (current.adjacentToCore) {
                    result = true;
                    break;
                }

                visited.add(current.hashCode());

                Ix.from(current.adjacentNodes)
                        .filter(it -> it.bubble != null)
                        .filter(it -> !visited.contains(it.hashCode()))
                        .foreach(toVisit::add);
            }

            return result;
        }
    }

    /**
     * Mutable int box used by detachFosterBubbles.
     */
    private static class Int {
        int value;
    }

    /**
     * Tracks the core angle last applied and turns attached bubbles and grid nodes by the change,
     * so the core's spin carries them along.
     */
    private class RotationProcessor {

        /**
         * Starts at 0, matching the core's default starting angle, so the first frame applies no
         * rotation.
         */
        float angle;

        void process(float angle) {

            // we check if angle has changed, only then applying rotation to all objects
            if (this.angle != angle) {

                // Example: going from 30 to 45 degrees gives a difference of 15, so each attached
                // bubble turns 15 degrees about the core centre.
                final float difference = angle - this.angle;

                this.angle = angle;

                final Vector2 coreCenter = core.getPosition();

                // we apply rotation to all adjacent bubbles
                Ix.from(attachedBubbles)
                        .map(it -> it.body)
                        .foreach(it -> it.setTransform(
                                        it.getPosition()
                                                .sub(coreCenter)
                                                .rotate(difference)
                                                .add(coreCenter),
                                        it.getAngle()
                                )
                        );

                // we rotate bubble grid nodes
                for (BubbleGridNode node : gridNodes) {
                    // Grid nodes are stored relative to the core centre, so they rotate about the
                    // origin. Keeping them turned by the same angle as the bubbles lets
                    // attachToFreeNode map contact points onto the grid as it currently appears.
                    node.position.rotate(difference);
                }
            }
        }
    }
}
