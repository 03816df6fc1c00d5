/*
 * Base class for the UI tests. Before each test it starts a fresh ContestServer, installs a
 * SecurityManager that records System.exit and pauses the Choreographer. The navigation helpers
 * build on each other (launch, openTerms, openUserData, openInstructions, openGame) and drive the
 * real pages through clicks. step and idleFor move the shadow main looper's clock. waitFor
 * alternates that with real sleeps, so that the app's executor threads, which do real network
 * work, can finish.
 */
package gr.dalmebex.huaweinewyear17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import contest.ContestServer;
import gr.dalmebex.huaweinewyear17.activities.MainActivity;
import gr.dalmebex.huaweinewyear17.pages.GamePage;
import gr.dalmebex.huaweinewyear17.pages.InstructionsPage;
import gr.dalmebex.huaweinewyear17.pages.TermsPage;
import gr.dalmebex.huaweinewyear17.pages.UserDataPage;
import gr.dalmebex.huaweinewyear17.structures.ApplicationClass;
import gr.dalmebex.huaweinewyear17.structures.StateBox;

import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the app as the host does: ApplicationClass and MainActivity made by Robolectric, the
 * contest server stand-in on the port of the app's server setting, pages reached by taps.
 * ApplicationClass.exitApp is caught, so a test sees the exit status without ending the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("removal")
public abstract class AppTestBase {

    /**
     * One step moves the main looper's clock by this many milliseconds.
     */
    protected static final long FRAME = 20;

    protected ContestServer server;
    protected MainActivity activity;
    private ExitCatcher exitCatcher;

    @Before
    public void startServer() throws Exception {
        // The server listens before any activity exists, so the first init request finds it.
        serve();
        exitCatcher = new ExitCatcher();
        // Installed before launch, so that a System.exit anywhere in the test is caught and its
        // status kept.
        System.setSecurityManager(exitCatcher);
        // The photo is static and outlives a test, so each test starts with no selfie.
        UserDataPage.photo = null;
        // Frames (layout, animations) run only as a test moves the clock, so the clock is the
        // tests' own: each step moves it by a frame or more.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopServer() {
        // Cleared so that code after the test can exit normally again.
        System.setSecurityManager(null);
        // Stopping frees the port for the next test's server.
        server.stop();
    }

    /** Starts a new contest server stand-in on the port of the app's server setting. */
    protected void serve() throws Exception {
        server = new ContestServer(serverPort());
        server.start();
    }

    protected static int serverPort() throws Exception {
        // URL.getPort gives -1 when the URL names no port, so the setting must carry one.
        return new URL(ApplicationClass.appContext.getString(R.string.contest_server_url)).getPort();
    }

    /** Creates MainActivity as the launcher does and waits for the init request's answer. */
    protected void launch() {
        // setup takes the activity through create, start, resume and visible, as a launch does.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        step();
        // 1 ms a turn, so the 3 s splash is still running when the answer comes.
        waitFor(1, () -> activity.findViewById(R.id.main_communicating).getVisibility() != View.VISIBLE);
    }

    /** Launches and waits out the splash, up to the terms page. */
    protected void openTerms() {
        launch();
        // Steps of 100 ms take about 30 turns to cover the 3 s splash.
        waitFor(100, () -> page() instanceof TermsPage);
    }

    protected void openUserData() {
        openTerms();
        tap(R.id.page_terms_button);
        assertEquals(UserDataPage.class, page().getClass());
    }

    protected void fillUserData(String lastName, String firstName, String company) {
        ((EditText) activity.findViewById(R.id.page_user_last_name)).setText(lastName);
        ((EditText) activity.findViewById(R.id.page_user_first_name)).setText(firstName);
        ((EditText) activity.findViewById(R.id.page_user_company)).setText(company);
    }

    /** Registers a player with a photo, up to the instructions page. */
    protected void openInstructions() {
        openUserData();
        fillUserData("Doe", "Jane", "Acme");
        // A 40 by 30 ARGB_8888 bitmap encodes as JPEG, so registration passes its photo check
        // without the camera.
        UserDataPage.photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        tap(R.id.page_user_continue);
        waitFor(FRAME, () -> page() instanceof InstructionsPage);
    }

    protected GamePage openGame() {
        openInstructions();
        tap(R.id.page_instructions_button);
        // The cast fails when the instructions button did not bring up a GamePage.
        return (GamePage) page();
    }

    /**
     * Runs the countdown up to the round's start and no further, so that the round's ticker is
     * queued but has not run.
     */
    protected void startRound() {
        // Idles most of the countdown. It then moves only the system clock, without running tasks,
        // so that single tasks can be run up to the moment the grid shows.
        idleFor(7100);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        View grid = activity.findViewById(R.id.page_game_grid);
        runTasksUntil("the round did not start", () -> grid.getVisibility() == View.VISIBLE);
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    protected static void runTasksUntil(String failure, BooleanSupplier condition) {
        // Fails after 100 tasks, so a condition that never holds cannot loop forever.
        for (int task = 0; !condition.getAsBoolean(); task++) {
            assertTrue(failure, task < 100);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    protected static void touch(View tile) {
        // Only ACTION_DOWN is sent, at (0,0) with times 0; the tests rely on the tile reacting to
        // the down event alone.
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    protected StateBox[] tiles() {
        ViewGroup grid = activity.findViewById(R.id.page_game_grid);
        // The grid holds rows of exactly four tiles. Index i is row i/4 and column i%4, so i=6 is
        // row 1, column 2.
        StateBox[] tiles = new StateBox[grid.getChildCount() * 4];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = (StateBox) ((ViewGroup) grid.getChildAt(i / 4)).getChildAt(i % 4);
        }
        return tiles;
    }

    protected StateBox tile(StateBox.BoxState state) {
        // Returns the first match in row-major order.
        for (StateBox tile : tiles()) {
            if (tile.state == state) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + state);
    }

    protected void tap(int id) {
        // The id must belong to a view that is showing, or findViewById gives null and the click
        // throws.
        activity.findViewById(id).performClick();
        step();
    }

    protected View page() {
        // Steps first, so that a queued page change is in place before the container's first child
        // is read.
        step();
        return ((ViewGroup) activity.findViewById(R.id.main_page_container)).getChildAt(0);
    }

    /** Runs the main looper for one frame's time. */
    protected static void step() {
        idleFor(FRAME);
    }

    protected static void idleFor(long ms) {
        // Runs every main-looper task that falls due within the time, moving the looper's clock by
        // that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper until the condition holds, moving its clock by stepMs a turn, while the
     * app's background threads do their real work.
     */
    protected static void waitFor(long stepMs, BooleanSupplier condition) {
        // The 30 s limit is real time, not looper time, since it waits on real network threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idleFor(stepMs);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The real sleep gives background threads time to run, while the looper's clock
                // moves only by stepMs a turn.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog shown last, once it shows. */
    protected static Dialog dialog() {
        return dialog(null, FRAME);
    }

    /** The dialog shown last other than before, once it shows, moving the clock by stepMs a turn. */
    protected static Dialog dialog(Dialog before, long stepMs) {
        waitFor(stepMs, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Skipping the given dialog lets a caller wait for the one that replaces it, for
            // example a refusal that follows a retry dialog.
            return latest != null && latest != before && latest.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a hidden view, so a test can assert that a button is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Taps a dialog button and returns the exit status it asked for, or null. */
    protected Integer tapExpectingExit(View button) {
        try {
            button.performClick();
            step();
        } catch (SecurityException exit) {
            // ApplicationClass.exitApp, stopped by the ExitCatcher.
        }
        // Null when nothing called exit. The catcher is new for each test, so no status carries
        // over from an earlier test.
        return exitStatus();
    }

    protected Integer exitStatus() {
        return exitCatcher.status;
    }

    /** Lets everything run but System.exit, whose status it keeps. */
    private static final class ExitCatcher extends SecurityManager {
        /**
         * Volatile because exit may be called on another thread, such as a crashing one, and is
         * read on the test thread.
         */
        volatile Integer status;

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // The SecurityException propagates out of System.exit on the calling thread, so the
            // code after exit never runs.
            throw new SecurityException("exit " + status);
        }
    }
}
