/*
 * Tests that losing a game posts the score and that each server outcome leads to its own dialog:
 * success, a timeout with a retry, a refusal from the contest carrying its message, and any other
 * failure. Every test opens the game, starts a round and then loses, so that the submission
 * happens.
 */
package gr.dalmebex.huaweinewyear17;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import gr.dalmebex.huaweinewyear17.structures.StateBox;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

/** The score's submission at the end of a game, and its result dialogs. */
public class ScoreTest extends AppTestBase {

    // The result dialog shows 5 s after the submission, so the waits move the clock 100 ms a turn.

    /** Plays one tile, then a wrong one, which ends the game and submits the score. */
    private void lose() {
        touch(tile(StateBox.BoxState.OPENED));
        touch(tile(StateBox.BoxState.CLOSED));
    }

    @Test
    public void scoreIsSentAndSuccessDialogClosesTheApp() {
        openGame();
        startRound();
        lose();
        // The score request arrives on another thread, so the test polls until exactly one has
        // come; reading at once could find an empty list, and get(0) would throw.
        waitFor(FRAME, () -> server.received("score").size() == 1);
        Map<String, String> score = server.received("score").get(0);
        assertEquals("100", score.get("score"));
        assertEquals("1", score.get("level"));
        // The answer has arrived, but the result dialog waits, so for now the communicating label
        // stays on screen.
        step();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_communicating).getVisibility());

        Dialog dialog = dialog(null, 100);
        assertEquals(activity.getString(R.string.page_game_success_title), text(dialog, R.id.dialog_title));
        // Once the dialog is up, the label is hidden again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_communicating).getVisibility());
        assertEquals(Integer.valueOf(2), tapExpectingExit(dialog.findViewById(R.id.dialog_button_positive)));
    }

    @Test
    public void timeoutOffersRetryWhoseResultShows() throws Exception {
        openGame();
        startRound();
        Dialog timeout;
        // With the server stopped, a bare socket on the same port accepts the connection but never
        // answers, so the request times out instead of being refused; the try block closes it
        // after the timeout dialog appears, which frees the port for serve().
        server.stop();
        try (ServerSocket silent = new ServerSocket(serverPort())) {
            lose();
            timeout = dialog(null, 100);
        }
        assertEquals(activity.getString(R.string.error_internet_down), text(timeout, R.id.dialog_message));
        assertEquals(activity.getString(R.string.answer_retry), text(timeout, R.id.dialog_button_positive));

        // The player reads the message while the label behind it fades out, then retries.
        idleFor(5000 + FRAME);
        serve();
        timeout.findViewById(R.id.dialog_button_positive).performClick();
        Dialog result = dialog(timeout, 100);
        assertEquals(activity.getString(R.string.page_game_success_title), text(result, R.id.dialog_title));
        // The silent socket took the first request, so the only score request the server holds is
        // the retry's.
        assertEquals("100", server.received("score").get(0).get("score"));
    }

    @Test
    public void contestErrorShowsTheServersMessage() {
        openGame();
        startRound();
        // Every request from now on gets an error result carrying this text, and the dialog must
        // show that text unchanged.
        server.refuse("Scores are closed");
        lose();
        Dialog dialog = dialog(null, 100);
        assertEquals("Scores are closed", text(dialog, R.id.dialog_message));
        assertEquals(Integer.valueOf(2), tapExpectingExit(dialog.findViewById(R.id.dialog_button_positive)));
    }

    @Test
    public void otherFailureShowsTheUnknownError() {
        openGame();
        startRound();
        // With nothing listening on the port, the connection fails outright. That is neither a
        // timeout nor a contest error, so the generic message shows.
        server.stop();
        lose();
        Dialog dialog = dialog(null, 100);
        assertEquals(activity.getString(R.string.error_unknown), text(dialog, R.id.dialog_message));
    }
}
