/*
 * Single activity that runs the whole app. Every screen change goes through the History stack, and
 * its listener swaps the fragment in android.R.id.content and picks the soundtrack for the new top
 * tag. Fragments call back into the activity through the implemented callback interfaces, and
 * those callbacks push, pop, replace or pop back to entries. The activity also tracks the device
 * connection, the persisted State, the running Libgdx instance and the audio players. A game
 * starts in onDifficultyPicked, which draws a level seed, and ends by win, loss or quit; each
 * result is reported before the app returns to the start screen or launches another level.
 */
package com.briritra.ctrl.popoff;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;
import com.briritra.ctrl.android.sdk.connection.CtrlConnectionError;
import com.briritra.ctrl.android.sdk.data.CtrlDataService;
import com.briritra.ctrl.android.sdk.requirements.CtrlRequirements;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.audio.BubblePopFx;
import com.briritra.ctrl.popoff.audio.Soundtrack;
import com.briritra.ctrl.popoff.device.DeviceFragment;
import com.briritra.ctrl.popoff.game.ConfirmQuitFragment;
import com.briritra.ctrl.popoff.game.GameFragment;
import com.briritra.ctrl.popoff.game.GameOverFragment;
import com.briritra.ctrl.popoff.game.GameResult;
import com.briritra.ctrl.popoff.game.GameWinFragment;
import com.briritra.ctrl.popoff.game.Libgdx;
import com.briritra.ctrl.popoff.game.LibgdxStore;
import com.briritra.ctrl.popoff.game.PauseFragment;
import com.briritra.ctrl.popoff.history.History;
import com.briritra.ctrl.popoff.leaderboard.LeaderBoardFragment;
import com.briritra.ctrl.popoff.playfab.GameReport;
import com.briritra.ctrl.popoff.playfab.LevelConfiguration;
import com.briritra.ctrl.popoff.playfab.LevelSeed;
import com.briritra.ctrl.popoff.playfab.Playfab;
import com.briritra.ctrl.popoff.splash.SplashFragment;
import com.briritra.ctrl.popoff.start.ConfirmDisconnectFragment;
import com.briritra.ctrl.popoff.start.PickDifficultyFragment;
import com.briritra.ctrl.popoff.start.StartFragment;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.ObjectUtils;

import java.util.List;

import javax.annotation.Nonnull;

import ru.noties.debug.Debug;

public class MainActivity extends FragmentActivity implements
        StartFragment.Callbacks,
        CtrlConnection.OnConnectionListener,
        PickDifficultyFragment.Callbacks,
        RequirementsFactory,
        PauseFragment.Callbacks,
        GameFragment.Callbacks,
        OnBackPressedStore,
        SpinControllerProvider,
        ConfirmQuitFragment.Callbacks,
        LibgdxStore,
        SplashFragment.Callbacks,
        GameOverFragment.Callbacks,
        PopOffDelegate,
        GameWinFragment.Callbacks,
        AudioFxStore,
        ConfirmDisconnectFragment.Callbacks {

    /**
     * These tags name both the History entries and the fragments added for them.
     * HistoryListener.fragment() throws on any tag without a case there, so a new tag needs one.
     */
    private static final String TAG_START = "tag.Start";
    private static final String TAG_DEVICE = "tag.Device";
    private static final String TAG_LEADER_BOARD = "tag.LeaderBoard";
    private static final String TAG_PAUSE = "tag.Pause";
    private static final String TAG_PICK_DIFFICULTY = "tag.Difficulty";
    private static final String TAG_GAME_OVER = "tag.GameOver";
    private static final String TAG_GAME_WIN = "tag.GameWin";
    private static final String TAG_GAME = "tag.Game";
    private static final String TAG_CONFIRM_QUIT = "tag.ConfirmQuit";
    private static final String TAG_SPLASH = "tag.Splash";
    private static final String TAG_CONFIRM_DISCONNECT = "tag.ConfirmDisconnectFragment";


    /**
     * Asked first on every back press. A listener that consumes the press stops all other back
     * handling.
     */
    private final OnBackPressedStoreImpl onBackPressedStore = new OnBackPressedStoreImpl();
    /**
     * Created at field initialisation, so the listener is in place before onCreate pushes the
     * splash entry.
     */
    private History history = History.create(new HistoryListener());
    /**
     * Set by onConnectionOpened and cleared by onConnectionStarted and onConnectionClosed.
     * Starting a game, resuming from pause and spin input all depend on it being non-null.
     */
    private CtrlConnection connection;
    private State state;
    /**
     * Kept so that activity results and permission results can be forwarded to the most recently
     * created requirements.
     */
    private CtrlRequirements requirements;
    private SpinController spinController = new SpinControllerImpl();
    private LevelConfiguration levelConfiguration;
    private final Handler handler = new Handler();
    /**
     * Game instance set through setLibgdx. disposeLibgdx drops it whenever a game ends or
     * restarts.
     */
    private Libgdx libgdx;
    private Soundtrack soundtrack;
    private AudioFx audioFx;
    private BubblePopFx bubblePopFx;
    /**
     * Raw form of the current level's seed, recorded by gameState and sent with each game report.
     * While it is empty, gameReport sends nothing.
     */
    private String rawLevelSeed;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state = StateFactory.create(getApplicationContext());
        levelConfiguration = LevelConfiguration.create(getApplicationContext());
        soundtrack = Soundtrack.create(this);
        audioFx = AudioFx.create(this);
        // Pop effects are played through the same AudioFx instance, but they are paused, resumed
        // and disposed separately below.
        bubblePopFx = BubblePopFx.create(audioFx, 100L);
        soundtrack.preload();
        audioFx.preload();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Clears the in-game flag on each creation, so State does not report a game this activity
        // has not started.
        state.inGame(false);

        // The first push has no previous entry, so the listener shows the splash without
        // animation.
        history.push(TAG_SPLASH);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Order matters. Registered listeners go first, then the game screen turns back into a quit
     * confirmation and the pause screen turns it into resume. Anything else pops one entry, and
     * the system default runs only when the history is already empty or becomes empty.
     */
    @Override
    public void onBackPressed() {
        if (onBackPressedStore.onBackPressed()) {
            audioFx.play(AudioFx.Type.BUTTON_LOW);
            return;
        }

        final History.Entry current = history.head();

        // no history, default implementation
        if (current == null) {
            super.onBackPressed();
            return;
        }

        if (TAG_GAME.equals(current.tag)) {
            audioFx.play(AudioFx.Type.BUTTON_LOW);
            history.push(TAG_CONFIRM_QUIT);
            return;
        }

        if (TAG_PAUSE.equals(current.tag)) {
            audioFx.play(AudioFx.Type.BUTTON_LOW);
            onPauseDialogResume();
            return;
        }

        // Popping the last entry, for example the start screen on its own, leaves a length of 0,
        // so the system default handles the press.
        history.pop();

        if (history.length() == 0) {
            super.onBackPressed();
        } else {
            audioFx.play(AudioFx.Type.BUTTON_LOW);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundtrack.resume();
        audioFx.resume();
        bubblePopFx.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bubblePopFx.pause();
        soundtrack.pause();
        audioFx.pause();
    }

    /**
     * Leaving while a game is on top puts the pause screen over it, so coming back shows pause
     * instead of live play.
     */
    @Override
    public void onStop() {
        super.onStop();

        final History.Entry current = history.head();
        if (current != null && TAG_GAME.equals(current.tag)) {
            history.push(TAG_PAUSE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bubblePopFx.dispose();
        soundtrack.dispose();
        audioFx.dispose();

        // A null token removes every pending callback and message on this handler, so none run
        // after destruction.
        handler.removeCallbacksAndMessages(null);

        disposeLibgdx();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void startIdentityInput(final boolean input) {
        final Soundtrack.Type type = input ? Soundtrack.Type.IDENTITY_INPUT : Soundtrack.Type.START;
        soundtrack.play(type);
    }

    /**
     * Ignored until a device connection is open, because the spin input of the game reads from
     * that connection.
     */
    @Override
    public void startGame() {
        if (connection == null) {
            return;
        }

        history.push(TAG_PICK_DIFFICULTY);
    }

    @Override
    public void openDeviceScreen() {
        history.push(TAG_DEVICE);
    }

    @Override
    public void openLeaderBoards() {
        history.push(TAG_LEADER_BOARD);
    }

    @Override
    public boolean hasDeviceConnection() {
        return connection != null;
    }

    @Override
    public void disconnectDevice() {
        history.push(TAG_CONFIRM_DISCONNECT);
    }

    @Nullable
    private StartFragment startFragment() {
        return (StartFragment) getSupportFragmentManager().findFragmentByTag(TAG_START);
    }

    /**
     * The score is reset and the game marked as running before the entry changes. replace swaps
     * the difficulty entry for a game entry that carries the drawn seed and colors, so the
     * difficulty screen is not left beneath the game.
     */
    @Override
    public void onDifficultyPicked(@NonNull final Difficulty difficulty) {
        state.difficulty(difficulty).inGame(true).score(0);
        history.replace(TAG_GAME, gameState(difficulty));
    }

    /**
     * A new connection attempt clears the old reference until onConnectionOpened supplies the open
     * one.
     */
    @Override
    public void onConnectionStarted(@NonNull final CtrlConnection ctrlConnection) {
        connection = null;
    }

    /**
     * If the device screen is on top, the new connection plays a sound and pops that screen. A
     * start screen that is present in the fragment manager is told that a device is available.
     */
    @Override
    public void onConnectionOpened(@NonNull final CtrlConnection connection) {

        this.connection = connection;

        final History.Entry current = history.head();
        if (current != null && TAG_DEVICE.equals(current.tag)) {
            audioFx.play(AudioFx.Type.DEVICE_CONNECTED);
            history.pop();
        }

        ObjectUtils.with(startFragment(), startFragment -> startFragment.setHasDevice(true));
    }

    @Override
    public void onConnectionClosed(@NonNull final CtrlConnection connection) {
        this.connection = null;
        ObjectUtils.with(startFragment(), startFragment -> startFragment.setHasDevice(false));
    }

    @Override
    public void onConnectionError(@NonNull final CtrlConnection connection, @NonNull final CtrlConnectionError error) {
        Toast.makeText(this, error.name(), Toast.LENGTH_LONG).show();
    }

    /**
     * Each call overwrites the stored requirements, so only the latest instance receives the
     * forwarded results.
     */
    @NonNull
    @Override
    public CtrlRequirements create(@NonNull final CtrlRequirements.Callbacks callbacks) {
        requirements = CtrlRequirements.create(this, callbacks);
        return requirements;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results that the requirements do not claim fall through to the default handling.
        if (requirements == null || !requirements.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if (requirements == null || !requirements.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Resuming needs a device. With no connection, the device screen is pushed on top of the pause
     * screen; otherwise pause is popped, which uncovers the game.
     */
    @Override
    public void onPauseDialogResume() {
        if (connection == null) {
            history.push(TAG_DEVICE);
        } else {
            history.pop();
        }
    }

    @Override
    public void onPauseDialogQuit() {
        history.push(TAG_CONFIRM_QUIT);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private <F extends Fragment> F findFragment(@NonNull final String tag) {
        return (F) getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onGameDisplayPause() {
        history.push(TAG_PAUSE);
    }

    /**
     * Ends the game without sending a report and unwinds the history back to the start screen.
     */
    @Override
    public void onGameStateLost() {
        state.inGame(false);
        disposeLibgdx();

        history.popTo(TAG_START);
    }

    @Override
    public void registerOnBackPressedListener(@NonNull final OnBackPressedListener listener) {
        onBackPressedStore.registerOnBackPressedListener(listener);
    }

    @Override
    public void unregisterOnBackPressedListener(@NonNull final OnBackPressedListener listener) {
        onBackPressedStore.unregisterOnBackPressedListener(listener);
    }

    @NonNull
    @Override
    public SpinController provide() {
        return spinController;
    }

    /**
     * onGameQuit must run before disposeLibgdx, because it reads the score from the game instance
     * that is still held.
     */
    @Override
    public void onQuitGameConfirmed() {
        onGameQuit();

        state.inGame(false);

        disposeLibgdx();

        history.popTo(TAG_START);
    }

    @Nullable
    @Override
    public Libgdx provideLibgdx() {
        return libgdx;
    }

    @Override
    public void setLibgdx(@NonNull final Libgdx libgdx) {
        this.libgdx = libgdx;
    }

    /**
     * replace keeps the splash out of the history, so back from the start screen never returns to
     * it.
     */
    @Override
    public void onSplashFinished() {
        history.replace(TAG_START);
    }

    /**
     * As with a confirmed quit, the report is sent before the game instance is dropped.
     */
    @Override
    public void onGameOverQuit() {
        onGameQuit();

        disposeLibgdx();
        state.inGame(false);

        history.popTo(TAG_START);
    }

    /**
     * Same difficulty with a seed freshly drawn by gameState. Replacing the game-over entry keeps
     * the stack depth unchanged.
     */
    @Override
    public void onGameOverTryAgain() {
        disposeLibgdx();
        state.score(0).inGame(true);
        history.replace(TAG_GAME, gameState(state.difficulty()));
    }

    @Override
    public void onGameOverShowLeaderBoard() {
        history.push(TAG_LEADER_BOARD);
    }

    /**
     * Reports a loss, then replaces the game entry with the game-over screen. The in-game flag
     * stays set until the player quits or retries.
     */
    @Override
    public void onGameOver(@NonNull final Score score) {

        gameReport(GameResult.LOSE, score);

        history.replace(TAG_GAME_OVER);
    }

    @Override
    public void onWin(@NonNull final Score score) {

        gameReport(GameResult.WIN, score);

        state.inGame(false);

        // Adds the level total to the running total; for example, a stored 500 and a level total
        // of 120 give 620.
        state.totalScore(state.totalScore() + score.totalScore());

        Debug.i("score: %s", score);
        // The Score becomes the state of the win entry and is handed to GameWinFragment when that
        // fragment is built.
        history.replace(TAG_GAME_WIN, score);
    }

    /**
     * A QUIT is reported only when a game instance exists and its level screen has produced a
     * score. The cast requires the Libgdx application listener to be a PopOffGame.
     */
    private void onGameQuit() {
        Score score = null;

        if (libgdx != null) {
            score = ((PopOffGame) libgdx.applicationListener()).currentScore();
        }

        if (score != null) {
            gameReport(GameResult.QUIT, score);
        }
    }

    @Override
    public void onScoreUpdated(final int score) {
        state.score(score);
    }

    /**
     * onWin has already cleared the in-game flag, so only the game instance is dropped here.
     */
    @Override
    public void onGameWinQuit() {
        disposeLibgdx();
        history.popTo(TAG_START);
    }

    /**
     * Starts another level at the stored difficulty. gameState draws a new seed for it, and the
     * win entry is replaced by the game entry.
     */
    @Override
    public void onGameWinNext() {
        disposeLibgdx();
        state.score(0).inGame(true);
        history.replace(TAG_GAME, gameState(state.difficulty()));
    }

    @Override
    public void onGameWinShowLeaderBoard() {
        history.push(TAG_LEADER_BOARD);
    }

    @Override
    public void onBubblesPopped(int count) {
        Debug.i(count);
        bubblePopFx.append(count);
    }

    @Override
    public void play(@NonNull AudioFx.Type type) {
        audioFx.play(type);
    }

    /**
     * Closing is expected to end in onConnectionClosed, which clears the reference. The
     * confirmation screen is popped either way.
     */
    @Override
    public void onConfirmDisconnectConfirmed() {
        if (connection != null) {
            connection.close();
        }

        history.pop();
    }

    @Override
    public void onConfirmDisconnectCancelled() {
        history.pop();
    }

    /**
     * Calls pause(true) on the held instance and forgets it, so provideLibgdx returns null until a
     * new instance is set.
     */
    private void disposeLibgdx() {
        if (libgdx != null) {
            libgdx.pause(true);
            libgdx = null;
        }
    }

    /**
     * Each call draws from levelConfiguration.next and records the raw seed for later reports.
     * Starting, retrying and going to the next level all pass through here.
     */
    @NonNull
    private GameState gameState(@NonNull Difficulty difficulty) {
        final LevelSeed levelSeed = levelConfiguration.next(difficulty);
        Debug.i(levelSeed);
        rawLevelSeed = levelSeed.raw();
        return new GameState(levelSeed.seed(), levelSeed.colors());
    }

    /**
     * For a win or a loss, the reported score folds the difficulty bonus into the first field and
     * zeroes the fourth. For example, a score of 300 with a bonus of 50 is sent as 350, 300, 50, 0
     * with the same duration. A quit is sent as recorded.
     */
    private void gameReport(@NonNull GameResult gameResult, @NonNull Score score) {
        // nothing to report without a level seed
        if (TextUtils.isEmpty(rawLevelSeed)) {
            return;
        }

        if (GameResult.QUIT != gameResult) {
            score = new Score(
                    score.score() + score.difficultyBonus(),
                    score.score(),
                    score.difficultyBonus(),
                    0,
                    score.gameDuration()
            );
        }

        final GameReport gameReport = new GameReport(rawLevelSeed, gameResult, score, state.difficulty());
        // The sync outcome is ignored, because NO_OP is passed as the callback.
        Playfab.sync(getApplicationContext(), gameReport, Playfab.NO_OP);
    }

    /**
     * Seed and colors carried as the state of a game entry. They are read back when the game
     * fragment is built.
     */
    private static class GameState {

        final long seed;
        final BubbleColor[] colors;

        private GameState(long seed, @NonNull BubbleColor[] colors) {
            this.seed = seed;
            this.colors = colors;
        }
    }

    /**
     * Turns each history change into a fragment transaction on the content view and then switches
     * the soundtrack for the new head.
     */
    private class HistoryListener implements History.Listener {

        private final int containerId = android.R.id.content;

        @Override
        public void onEntryPushed(@Nullable History.Entry previous, @NonNull History.Entry current) {

            Debug.i("previous: %s, current: %s", previous, current);

            int in;
            int out;

            // The very first entry appears without animation. Later pushes and replaces use the
            // screen in and out animations.
            if (previous == null) {
                in = 0;
                out = 0;
            } else {
                in = R.anim.screen_in;
                out = R.anim.screen_out;
            }

            // commitAllowingStateLoss lets screens change after the state has been saved, as with
            // the pause push made from onStop, where a plain commit would throw.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(in, out)
                    .replace(containerId, fragment(current), current.tag)
                    .commitAllowingStateLoss();

            onActiveChanged(current.tag);
        }

        @Override
        public void onEntryReplaced(@Nullable History.Entry replaced, @NonNull History.Entry current) {

            Debug.i("replaced: %s, current: %s", replaced, current);

            // A replacement takes the push path, so the same animation and soundtrack rules apply.
            onEntryPushed(replaced, current);
        }

        @Override
        public void onEntryPopped(@Nullable History.Entry popped, @Nullable History.Entry current) {

            Debug.i("popped: %s, current: %s", popped, current);

            // When the stack becomes empty, nothing is shown; onBackPressed then hands the press
            // to the system.
            if (current != null) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.screen_pop_in, R.anim.screen_pop_out)
                        .replace(containerId, fragment(current), current.tag)
                        .commitAllowingStateLoss();

                onActiveChanged(current.tag);
            }
        }

        @Override
        public void onEntriesPopped(@NonNull List<History.Entry> popped, @Nullable History.Entry current) {

            Debug.i("popped: %s, current: %s", popped, current);

            // Popping several entries at once is shown like a single pop to the new head.
            onEntryPopped(null, current);
        }

        @Override
        public void onEntryRemoved(@NonNull History.Entry removed) {

            Debug.i("removed: %s", removed);

            // Removing an entry drops its fragment only if that fragment is present in the
            // manager.
            final Fragment fragment = findFragment(removed.tag);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

        /**
         * A fresh fragment is built each time, so a screen reached by popping is recreated rather
         * than restored. Game entries must carry a GameState, and win entries must carry a Score.
         */
        @NonNull
        private Fragment fragment(@NonNull final History.Entry entry) {

            final Fragment fragment;

            switch (entry.tag) {

                case TAG_START:
                    fragment = StartFragment.newInstance();
                    break;

                case TAG_DEVICE:
                    fragment = DeviceFragment.newInstance();
                    break;

                case TAG_LEADER_BOARD:
                    fragment = LeaderBoardFragment.newInstance();
                    break;

                case TAG_PAUSE:
                    fragment = PauseFragment.newInstance();
                    break;

                case TAG_PICK_DIFFICULTY:
                    fragment = PickDifficultyFragment.newInstance();
                    break;

                case TAG_GAME: {
                    GameState gameState = (GameState) entry.state;
                    fragment = GameFragment.newInstance(gameState.seed, gameState.colors);
                }
                break;

                case TAG_CONFIRM_QUIT:
                    fragment = ConfirmQuitFragment.newInstance();
                    break;

                case TAG_SPLASH:
                    fragment = SplashFragment.newInstance();
                    break;

                case TAG_GAME_OVER:
                    fragment = GameOverFragment.newInstance();
                    break;

                case TAG_GAME_WIN:
                    fragment = GameWinFragment.newInstance((Score) entry.state);
                    break;

                case TAG_CONFIRM_DISCONNECT:
                    fragment = ConfirmDisconnectFragment.newInstance();
                    break;

                default:
                    throw new RuntimeException("Unknown tag");
            }

            return fragment;
        }

        /**
         * Start and splash have no case, so showing them leaves the current soundtrack playing.
         * The confirm-disconnect screen reuses the confirm-quit track.
         */
        private void onActiveChanged(@NonNull final String tag) {
            final Soundtrack.Type type;

            switch (tag) {
                case TAG_GAME: {
                    type = Soundtrack.Type.LEVEL;
                }
                break;

                case TAG_PAUSE: {
                    type = Soundtrack.Type.LEVEL_PAUSE;
                }
                break;

                case TAG_CONFIRM_QUIT: {
                    type = Soundtrack.Type.LEVEL_CONFIRM_QUIT;
                }
                break;

                case TAG_DEVICE: {
                    type = Soundtrack.Type.DEVICE_SELECT;
                }
                break;

                case TAG_PICK_DIFFICULTY: {
                    type = Soundtrack.Type.DIFFICULTY_SELECT;
                }
                break;

                case TAG_GAME_OVER: {
                    type = Soundtrack.Type.LEVEL_LOSE;
                }
                break;

                case TAG_LEADER_BOARD: {
                    type = Soundtrack.Type.LEADER_BOARD;
                }
                break;

                case TAG_GAME_WIN: {
                    type = Soundtrack.Type.LEVEL_WIN;
                }
                break;

                case TAG_CONFIRM_DISCONNECT: {
                    type = Soundtrack.Type.LEVEL_CONFIRM_QUIT;
                }
                break;

                default:
                    type = null;
            }

            Debug.i("active: %s, type: %s", tag, type);

            if (type != null) {
                soundtrack.play(type);
            }
        }
    }

    /**
     * Subscribes to the controller data of the current connection and turns the gyroscope z value
     * into a spin direction and a magnitude.
     */
    private class SpinControllerImpl implements SpinController {

        private SpinController.Listener listener;
        private CtrlDisposable disposable;

        @Override
        public void listen(@Nonnull Listener listener) {
            // Swapping the listener is enough to redirect an existing subscription, because the
            // data lambda reads this field on every event.
            this.listener = listener;
            listen();
        }

        private void listen() {

            // Subscribes only when there is no live subscription, so repeated listen calls from
            // game resumes do not stack observers.
            if (disposable == null || disposable.isDisposed()) {

                disposable = CtrlDataService.observe(
                        connection,
                        ctrlData -> {
                            final int z = ctrlData.gyroscopeData().z();
                            // The sign of z gives the direction and its absolute value the
                            // magnitude. For example, z = -12 gives counter-clockwise with 12;
                            // zero counts as not clockwise.
                            final boolean clockWise = z > 0;
                            listener.onSpin(clockWise, Math.abs(z));
                        });
            }
        }
    }
}
