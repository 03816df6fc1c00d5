/*
 * Covers MainActivity's start: the init request sends the app version, the splash fades in for 3
 * s, then the terms page shows. Each init failure gets its own dialog. A bound ServerSocket that
 * never answers makes the read time out, a stopped server leaves nothing listening, and a refusal
 * from ContestServer shows the server's message. Close after a refusal asks for exit status 2.
 */
package gr.dalmebex.huaweinewyear17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import gr.dalmebex.huaweinewyear17.pages.TermsPage;

import java.net.ServerSocket;

import org.junit.Test;

/** The splash, the init check and its failures. */
public class LaunchTest extends AppTestBase {

    @Test
    public void initOkShowsTermsOnceThreeSecondsHavePassed() {
        launch();
        // The first init request's parameters, as ContestServer parsed them.
        assertEquals("1.0", server.received("init").get(0).get("version"));
        View splash = activity.findViewById(R.id.main_splash);
        // Below full alpha means the splash is still fading in when the answer arrives.
        assertTrue(splash.getAlpha() < 1);
        assertFalse(page() instanceof TermsPage);

        // The rest of the 3 s splash, after which the terms page replaces it.
        idleFor(3000);
        assertTrue(page() instanceof TermsPage);
        assertEquals(1f, splash.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_communicating).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_logo).getVisibility());
    }

    @Test
    public void timeoutOffersRetryThatChecksAgain() throws Exception {
        server.stop();
        // The socket accepts connections into its backlog but never replies, and
        // try-with-resources frees the port before serve binds it again.
        try (ServerSocket silent = new ServerSocket(serverPort())) {
            launch();
            Dialog dialog = dialog();
            assertEquals(activity.getString(R.string.error_connection_failed), text(dialog, R.id.dialog_title));
            assertEquals(activity.getString(R.string.error_internet_down), text(dialog, R.id.dialog_message));
            assertEquals(activity.getString(R.string.answer_close), text(dialog, R.id.dialog_button_negative));
            assertEquals(activity.getString(R.string.answer_retry), text(dialog, R.id.dialog_button_positive));
        }
        serve();
        dialog().findViewById(R.id.dialog_button_positive).performClick();
        waitFor(100, () -> page() instanceof TermsPage);
        // Only the retry reached this server; the first request went to the silent socket.
        assertEquals(1, server.received("init").size());
    }

    @Test
    public void contestErrorShowsTheServersMessageAndCloseExits() {
        // Makes ContestServer answer the init request with a refusal carrying this message.
        server.refuse("The contest is over");
        launch();
        Dialog dialog = dialog();
        assertEquals(activity.getString(R.string.error_contest_message), text(dialog, R.id.dialog_title));
        assertEquals("The contest is over", text(dialog, R.id.dialog_message));
        // No negative button after a refusal: Close, in the positive slot, is the only choice.
        assertNull(text(dialog, R.id.dialog_button_negative));
        assertEquals(Integer.valueOf(2), tapExpectingExit(dialog.findViewById(R.id.dialog_button_positive)));
    }

    @Test
    public void otherFailureShowsUnknownErrorWithCloseOnly() {
        server.stop();
        launch();
        Dialog dialog = dialog();
        assertEquals(activity.getString(R.string.error_unknown), text(dialog, R.id.dialog_message));
        assertNull(text(dialog, R.id.dialog_button_negative));
        // The only button is Close; an unknown error offers no retry.
        assertEquals(activity.getString(R.string.answer_close), text(dialog, R.id.dialog_button_positive));
    }
}
