/*
 * Robolectric tests drive MainActivity as a user would: opening it with and without saved
 * settings, choosing a picture folder through the document-tree picker, the read-permission
 * request and its rationale dialog, and picking an interval from the spinner. Each test builds a
 * fresh activity with open(), acts on its views, and then checks both the text the screen shows
 * and the values stored in the shared preferences named by C.PREFERENCES. pickFolder clicks the
 * button, checks which picker intent was started, and feeds a chosen result back to the activity.
 */
package jp.evrador.photowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A document-tree URI for the Camera folder under DCIM on primary storage; choosesFolder
     * expects it to be turned into the external storage directory plus "/DCIM/Camera".
     */
    private static final Uri CAMERA_TREE =
            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCamera");

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(C.PREFERENCES, Context.MODE_PRIVATE);
    }

    private MainActivity open() {
        // setup() carries the activity through create, start and resume, and idling the main
        // looper runs any posted work, so the views hold their final text before a test reads
        // them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button and answers the folder picker that it starts. */
    private void pickFolder(MainActivity activity, int resultCode, Intent data) {
        activity.findViewById(R.id.button).performClick();
        // The click must have started an activity for result; its intent and request code are
        // checked before the answer is delivered.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(2, picker.requestCode);
        // Hands resultCode and data to the activity exactly as the returning picker would.
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
    }

    @Test
    public void opensWithNothingSaved() {
        MainActivity activity = open();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Picture Folder: Not selected", text(activity, R.id.text_folder));
        assertEquals("Interval: 1 minute", text(activity, R.id.text_interval));
        // With nothing saved, the one-minute default is both shown and written back to the
        // preferences.
        assertEquals(C.ONE_MINUTE_LONG, prefs().getInt(C.INTERVAL, 0));
    }

    @Test
    public void opensWithSavedSettingsAndKeepsTheInterval() {
        prefs().edit().putString(C.FOLDER, "/sdcard/Pictures").putInt(C.INTERVAL, C.THREE_MINUTES_LONG).commit();
        MainActivity activity = open();
        assertEquals("Picture Folder: /sdcard/Pictures", text(activity, R.id.text_folder));
        assertEquals("Interval: 3 minutes", text(activity, R.id.text_interval));
        assertEquals(C.THREE_MINUTES_LONG, prefs().getInt(C.INTERVAL, 0));
    }

    @Test
    public void choosesFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = open();
        pickFolder(activity, Activity.RESULT_OK, new Intent().setData(CAMERA_TREE));
        String folder = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
        assertEquals(folder, prefs().getString(C.FOLDER, null));
        assertEquals("Picture Folder: " + folder, text(activity, R.id.text_folder));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void cancelledPickerSavesNothing() {
        MainActivity activity = open();
        // A cancelled picker returns no data, so null stands in for the intent here.
        pickFolder(activity, Activity.RESULT_CANCELED, null);
        assertFalse(prefs().contains(C.FOLDER));
        assertEquals("Picture Folder: Not selected", text(activity, R.id.text_folder));
    }

    @Test
    public void requestsReadPermissionWhenNotGranted() {
        MainActivity activity = open();
        pickFolder(activity, Activity.RESULT_OK, new Intent().setData(CAMERA_TREE));
        // Without the rationale flag, the permission request goes out at once and no dialog
        // appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(C.REQUEST_CODE_PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void showsRationaleBeforeRequestingPermission() {
        MainActivity activity = open();
        // The flag is set after opening, so it only affects the permission check that follows the
        // folder pick.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        pickFolder(activity, Activity.RESULT_OK, new Intent().setData(CAMERA_TREE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Caution!", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The request is expected only after the positive button is pressed; idling runs whatever
        // that click posts to the main looper.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(C.REQUEST_CODE_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void choosesInterval() {
        MainActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(C.TWO_MINUTES_LONG, prefs().getInt(C.INTERVAL, 0));
        assertEquals("Interval: 2 minutes", text(activity, R.id.text_interval));
    }
}
