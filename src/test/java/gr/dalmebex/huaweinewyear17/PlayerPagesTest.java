/*
 * Drives the pages between launch and the game. The terms page shows its HTML EULA as plain text,
 * and the user data page takes a selfie through the camera intent and a FileProvider URI. That
 * page checks the fields and the photo before sending a registration, and the instructions page
 * fills in the first level's time. The camera is faked by registering a component for
 * ACTION_IMAGE_CAPTURE and writing a JPEG to the URI the app passed. Registration is checked both
 * on what ContestServer received and on each failure dialog the app shows.
 */
package gr.dalmebex.huaweinewyear17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import gr.dalmebex.huaweinewyear17.pages.GamePage;
import gr.dalmebex.huaweinewyear17.pages.InstructionsPage;
import gr.dalmebex.huaweinewyear17.pages.UserDataPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Terms, selfie, registration and instructions. */
public class PlayerPagesTest extends AppTestBase {

    @Test
    public void termsShowTheEulaAndAcceptOpensUserData() {
        openTerms();
        TextView eula = activity.findViewById(R.id.page_terms_eula);
        // The view shows the HTML as rendered text with its tags removed, so it is compared with
        // Html.fromHtml's text.
        assertEquals(Html.fromHtml(activity.getString(R.string.page_terms_eula)).toString(), eula.getText().toString());
        tap(R.id.page_terms_button);
        assertEquals(UserDataPage.class, page().getClass());
    }

    @Test
    public void selfieFromTheCameraShowsTurnedByItsExifOrientation() throws Exception {
        // FileProvider keeps its roots in a static cache, which would still hold an earlier test's
        // folders; a device has one set of folders for the life of the process.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        openUserData();
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        // The component and a DEFAULT-category filter are both needed for the capture intent to
        // resolve; noCameraAppShowsAnErrorWithRetry adds neither.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        tap(R.id.page_user_image);
        // Robolectric only records the started activity, so the test plays the camera itself.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The authority must match the app's FileProvider, or the content resolver cannot open the
        // URI.
        assertEquals("gr.dalmebex.huaweinewyear17.fileprovider", output.getAuthority());

        // The camera's part: a 40x20 JPEG taken sideways, written to the file behind the URI.
        File shot = File.createTempFile("shot", ".jpg");
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(shot.getPath());
        // ROTATE_90 turns the 40 by 20 shot into 20 wide and 40 tall, as asserted below.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Rewrites the file with the new orientation tag before its bytes are copied.
        exif.saveAttributes();
        // Writes through the app's own provider, into the file that the app will read back.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // The result carries no data Intent, since the picture went to the EXTRA_OUTPUT file.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        step();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.page_user_image)).getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    @Test
    public void noCameraAppShowsAnErrorWithRetry() {
        openUserData();
        // No camera component is registered here, so the capture intent resolves to nothing.
        tap(R.id.page_user_image);
        Dialog dialog = dialog();
        assertEquals(activity.getString(R.string.page_user_error_no_intent), text(dialog, R.id.dialog_message));
        assertEquals(activity.getString(R.string.answer_retry), text(dialog, R.id.dialog_button_positive));
    }

    @Test
    public void registrationSendsNameCompanyAndPhotoThenShowsInstructions() {
        openUserData();
        // A blank first name counts as missing, like an empty one.
        fillUserData("Doe", "  ", "Acme");
        tap(R.id.page_user_continue);
        assertEquals(activity.getString(R.string.page_user_complete_all_fields), text(dialog(), R.id.dialog_message));

        fillUserData("Doe", "Jane", "Acme");
        tap(R.id.page_user_continue);
        // All fields are set, but the photo is still null from startServer.
        assertEquals(activity.getString(R.string.page_user_take_selfie), text(dialog(), R.id.dialog_message));

        // A photo that JPEG cannot take: OK closes the error and the button shows again.
        UserDataPage.photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ALPHA_8);
        tap(R.id.page_user_continue);
        Dialog unencoded = dialog();
        assertEquals(activity.getString(R.string.page_user_error_image_serialize), text(unencoded, R.id.dialog_message));
        assertEquals(activity.getString(R.string.answer_ok), text(unencoded, R.id.dialog_button_positive));
        // OK dismisses the error.
        unencoded.findViewById(R.id.dialog_button_positive).performClick();
        step();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_user_continue).getVisibility());

        // An ARGB_8888 bitmap encodes, so this attempt gets past the photo check.
        UserDataPage.photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ((TextView) activity.findViewById(R.id.page_user_company)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // One task at a time: the overlay shows before the answer's page change can hide it.
        View overlay = activity.findViewById(R.id.main_communicating);
        // Fails after 100 tasks if the overlay never shows.
        runTasksUntil("the overlay did not show", () -> overlay.getVisibility() == View.VISIBLE);
        waitFor(FRAME, () -> page() instanceof InstructionsPage);

        Map<String, String> user = server.received("user").get(0);
        // The server gets the last name, a space, then the first name.
        assertEquals("Doe Jane", user.get("name"));
        assertEquals("Acme", user.get("company"));
        // ContestServer reports the decoded image's size, which must be above zero.
        assertTrue(Integer.parseInt(user.get("imageBytes")) > 0);
    }

    @Test
    public void registrationConnectionErrorRetriesAndContestErrorShowsTheMessage() throws Exception {
        openUserData();
        fillUserData("Doe", "Jane", "Acme");
        UserDataPage.photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Stopped before the tap, so the registration request finds nothing listening.
        server.stop();
        tap(R.id.page_user_continue);
        Dialog dialog = dialog();
        assertEquals(activity.getString(R.string.error_internet_down), text(dialog, R.id.dialog_message));

        serve();
        server.refuse("Registrations are closed");
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        // Waits for a dialog other than the connection error, that is, the refusal.
        Dialog refusal = dialog(dialog, FRAME);
        assertEquals("Registrations are closed", text(refusal, R.id.dialog_message));
        // One request on the new server: the first attempt went to the stopped one.
        assertEquals(1, server.received("user").size());
        // Close after a refusal ends the app with status 2, as at launch.
        assertEquals(Integer.valueOf(2), tapExpectingExit(refusal.findViewById(R.id.dialog_button_positive)));
    }

    @Test
    public void instructionsShowTheFirstLevelTimeAndStartOpensTheGame() {
        openInstructions();
        String text = ((TextView) activity.findViewById(R.id.page_instructions_text)).getText().toString();
        // The placeholder must be replaced by the first level's 20000 ms.
        assertTrue(text, text.contains("20000"));
        assertTrue(text, !text.contains("#MAX_LEVEL_TIME#"));
        tap(R.id.page_instructions_button);
        assertNotNull((GamePage) page());
    }
}
