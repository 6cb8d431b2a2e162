/*
 * Tests FeedbackFragment, opened through the third bottom button of MainActivity (child index 2,
 * page 2). openFeedback starts the activity, taps that button and waits until the type spinner has
 * StandIn's categories. It sets main, feedback and form, which every helper reads, so each test
 * calls it first unless it opens the page itself. The helpers read spinners and fields, tap
 * submit, lay out the photo list and feed picked photos to onActivityResult. Tests cover the
 * client checks that stop a send, a form used before its categories arrive, picks that attach
 * nothing, a send with a photo read back from StandIn.state(), a denied permission and a server
 * refusal.
 */
package com.galterio.cagtaxi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.galterio.cagtaxi.AppTest;
import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.StandIn;
import com.galterio.cagtaxi.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class FeedbackFragmentTest extends AppTest {

    /**
     * Granted and passed back to onRequestPermissionsResult in the photo tests. The results arrays
     * follow this order, so the denied test denies WRITE_EXTERNAL_STORAGE and grants CAMERA.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private MainActivity main;
    private FeedbackFragment feedback;
    private View form;

    private void openFeedback() throws Exception {
        // The driver answered the notification permission before, so no request is still open
        // when the photo permission is asked for (Android takes one request at a time).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = startMain();
        ((ViewGroup) main.findViewById(R.id.linButtons)).getChildAt(2).performClick();
        // Page index 2 matches the bottom button tapped on the line above.
        feedback = page(main, 2);
        form = feedback.getView();
        // The categories arrive after the page opens; until then the type spinner has no adapter,
        // which is the case the second test covers.
        StandIn.waitFor(() -> spinner(R.id.sp_type).getAdapter() != null);
    }

    private Spinner spinner(int id) {
        return form.findViewById(id);
    }

    private EditText field(int id) {
        return form.findViewById(id);
    }

    private void submit() {
        // In this form the view with id edit is the submit button.
        form.findViewById(R.id.edit).performClick();
    }

    private RecyclerView thumbnails() {
        RecyclerView media = form.findViewById(R.id.pgr_media);
        // A RecyclerView creates its rows only when measured and laid out; this fixed 600 by 200
        // pass makes holders available to findViewHolderForAdapterPosition and settles the item
        // count read by the tests.
        media.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        media.layout(0, 0, 600, 200);
        return media;
    }

    /** Answers the gallery pick with a photo file the test makes. */
    private void pickPhoto() throws Exception {
        // A real 64 by 48 JPEG is written, so the picked file decodes as a picture. Both calls
        // reuse the same file name, and each call still adds a thumbnail.
        File photo = new File(main.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        feedback.onActivityResult(FeedbackFragment.PICTURE_LIBRARY, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void serverCategoriesFillTheSpinnerAndEachCheckStopsTheSend() throws Exception {
        openFeedback();
        Spinner type = spinner(R.id.sp_type);
        // Four items, with the selection starting at position 4, one past the last counted item.
        // This is the state that fails the type check below.
        assertEquals(4, type.getAdapter().getCount());
        assertEquals(4, type.getSelectedItemPosition());
        assertEquals("Taxi queue", ((FeedbackFragment.FeedbackCategory) type.getAdapter().getItem(0)).getName());

        // The checks run in a fixed order: terminal, then type, then description. Each step fixes
        // one field and expects the alert for the next.
        submit();
        assertEquals(main.getString(R.string.alert_invalid_terminal), alertMessage());
        dismissAlert();
        spinner(R.id.sp_terminal).setSelection(0);
        submit();
        assertEquals(main.getString(R.string.alert_invalid_type), alertMessage());
        dismissAlert();
        type.setSelection(2);
        // An empty description is refused even when terminal and type are both set.
        field(R.id.txt_description).setText("");
        submit();
        assertEquals(main.getString(R.string.alert_invalid_description), alertMessage());

        // settle lets queued work finish before the check that no POST /api/feedback was ever
        // recorded.
        StandIn.settle();
        assertEquals(0, StandIn.count("POST /api/feedback"));
    }

    @Test
    public void submitAndClearBeforeTheCategoriesArriveKeepTheForm() throws Exception {
        // Held for the whole block so no categories arrive. The finally releases the hold, and the
        // last wait shows the categories still load afterwards.
        StandIn.hold(true);
        try {
            main = startMain();
            ((ViewGroup) main.findViewById(R.id.linButtons)).getChildAt(2).performClick();
            form = page(main, 2).getView();
            // With no adapter yet, submit must report an invalid type instead of failing, and
            // cancel must put the pretextfeedback text back in the description.
            assertNull(spinner(R.id.sp_type).getAdapter());
            submit();
            assertEquals(main.getString(R.string.alert_invalid_type), alertMessage());
            form.findViewById(R.id.cancel).performClick();
            assertEquals(main.getString(R.string.pretextfeedback), field(R.id.txt_description).getText().toString());
        } finally {
            StandIn.hold(false);
        }
        StandIn.waitFor(() -> spinner(R.id.sp_type).getAdapter() != null);
    }

    /** A gallery app's provider that names the picked photo but gives no file path. */
    public static class NoPathProvider extends ContentProvider {
        /**
         * query returns an empty cursor with only a _display_name column, so the picked Uri yields
         * no row and no file path.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return new MatrixCursor(new String[]{"_display_name"});
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickWithNoFilePathOrNoPictureAttachesNothing() throws Exception {
        openFeedback();
        // Registers the provider under the photos.example authority, so the content Uri passed
        // below is answered by NoPathProvider.
        Robolectric.setupContentProvider(NoPathProvider.class, "photos.example");
        feedback.onActivityResult(FeedbackFragment.PICTURE_LIBRARY, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos.example/photo/1")));

        File notAPicture = new File(main.getCacheDir(), "notes.jpg");
        // A .jpg file holding plain text, so it cannot be decoded as a picture.
        Files.write(notAPicture.toPath(), "not a picture".getBytes());
        // The pick runs on a daemon thread joined for at most 10 seconds. A pick that hangs then
        // fails assertFalse instead of blocking the run.
        Thread pick = new Thread(() -> feedback.onActivityResult(FeedbackFragment.PICTURE_LIBRARY,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture))));
        pick.setDaemon(true);
        pick.start();
        pick.join(10000);
        assertFalse(pick.isAlive());
        // Neither pick may add a thumbnail.
        assertEquals(0, thumbnails().getAdapter().getItemCount());
    }

    @Test
    public void photoAttachedAfterPermissionIsRemovableAndSentWithTheForm() throws Exception {
        openFeedback();
        form.findViewById(R.id.btn_attach_photo).performClick();
        // Without the permissions, attach first asks for them; in Robolectric that request shows
        // up as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // No dialog answers in the test, so the grant is made and then its result is delivered by
        // hand. A full grant then opens the ACTION_PICK picker.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        feedback.onRequestPermissionsResult(FeedbackFragment.MEDIA_PERMISSION_REQUEST_CODE, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        pickPhoto();
        pickPhoto();
        RecyclerView media = thumbnails();
        assertEquals(2, media.getAdapter().getItemCount());
        // Tapping the minus icon on row 1 removes that photo, leaving one of the two.
        media.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ic_minus).performClick();
        assertEquals(1, media.getAdapter().getItemCount());

        field(R.id.txt_email).setText("driver@example.com");
        // Terminal position 2 is sent as terminal "3" and type position 1 as category "2", as the
        // asserts on the stored feedback show.
        spinner(R.id.sp_terminal).setSelection(2);
        spinner(R.id.sp_type).setSelection(1);
        field(R.id.txt_description).setText("Queue lane closed");
        submit();
        StandIn.waitFor(() -> main.getString(R.string.feedback_success).equals(alertMessage()));

        // The last stored feedback is the one just sent; files holds one entry for the one photo
        // left.
        JSONArray stored = StandIn.state().getJSONArray("feedback");
        JSONObject sent = stored.getJSONObject(stored.length() - 1);
        assertEquals("driver@example.com", sent.getString("email"));
        assertEquals("3", sent.getString("terminal"));
        assertEquals("2", sent.getString("category"));
        assertEquals("Queue lane closed", sent.getString("description"));
        assertEquals(1, sent.getJSONArray("files").length());
        // After success the form is reset: the email is empty and the photo list is empty.
        assertEquals("", field(R.id.txt_email).getText().toString());
        assertEquals(0, thumbnails().getAdapter().getItemCount());
    }

    @Test
    public void deniedPermissionShowsItsToast() throws Exception {
        openFeedback();
        // One denied result out of two is enough to show the toast.
        feedback.onRequestPermissionsResult(FeedbackFragment.MEDIA_PERMISSION_REQUEST_CODE, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.access_media_permission_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusalIsShownAsItIsAndClearResetsTheForm() throws Exception {
        openFeedback();
        // The server refuses this email; the alert shows the server's message word for word, and
        // the entered email is kept.
        field(R.id.txt_email).setText("not-an-email");
        spinner(R.id.sp_terminal).setSelection(4);
        spinner(R.id.sp_type).setSelection(0);
        field(R.id.txt_description).setText("Lost property");
        submit();
        StandIn.waitFor(() -> alertMessage() != null);
        assertEquals("Please enter a valid email address.", alertMessage());
        assertEquals("not-an-email", field(R.id.txt_email).getText().toString());

        form.findViewById(R.id.cancel).performClick();
        assertEquals("", field(R.id.txt_email).getText().toString());
        // Cancel puts the terminal back at position 5 and the type at 4, the same type position
        // the form starts with in the first test.
        assertEquals(5, spinner(R.id.sp_terminal).getSelectedItemPosition());
        assertEquals(4, spinner(R.id.sp_type).getSelectedItemPosition());
    }
}
