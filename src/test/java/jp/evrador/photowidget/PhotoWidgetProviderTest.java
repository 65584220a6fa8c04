/*
 * Robolectric tests for PhotoWidgetProvider that send it the system update, alarm-tick and disable
 * broadcasts. Pictures are written into a TemporaryFolder whose path is saved as C.FOLDER. After
 * each broadcast, the tests inflate the RemoteViews the provider kept in its mRemoteViews field
 * and check the picture and text the widget shows, together with the alarms recorded by
 * ShadowAlarmManager. setUp clears the provider's static slideshow state, so each test starts from
 * an empty list and index 0.
 */
package jp.evrador.photowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoWidgetProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast is made explicit with this component, so only the provider receives it.
     */
    private final ComponentName provider = new ComponentName(app, PhotoWidgetProvider.class);
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // The provider keeps the slideshow in static fields, which outlive a test.
        ReflectionHelpers.setStaticField(PhotoWidgetProvider.class, "mPictureList", null);
        ReflectionHelpers.setStaticField(PhotoWidgetProvider.class, "mIndex", 0);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * commit() writes synchronously, so the provider sees the folder as soon as the next broadcast
     * arrives.
     */
    private void saveFolder() {
        app.getSharedPreferences(C.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(C.FOLDER, folder.getRoot().getPath()).commit();
    }

    /**
     * The last three letters of the name pick the image format, e.g. "a.png" gives "png" and
     * "big.jpg" gives "jpg", so each name needs a three-letter extension.
     */
    private File picture(String name, int width, int height) throws Exception {
        File file = new File(folder.getRoot(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
                name.substring(name.length() - 3), file);
        return file;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent.setComponent(provider));
        // Idling delivers the broadcast and runs the provider before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the update that the widget host sends when a widget is placed. */
    private void systemUpdate() {
        // Carries a single widget id, 1, as the host sends when one widget has been placed.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
    }

    /** The widget as the home screen shows it, from the views that the provider handed on. */
    private View widget() {
        // The first receiver Robolectric finds for the update action is taken to be the provider
        // instance, and its stored views are read back by reflection.
        PhotoWidgetProvider receiver = (PhotoWidgetProvider) shadowOf(app)
                .getReceiversForIntent(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)).get(0);
        RemoteViews views = ReflectionHelpers.getField(receiver, "mRemoteViews");
        // apply inflates the RemoteViews into real views under a throwaway parent, so text and
        // drawables can be inspected.
        return views.apply(app, new FrameLayout(app));
    }

    private String widgetText() {
        return ((TextView) widget().findViewById(R.id.text)).getText().toString();
    }

    private Bitmap widgetImage() {
        // The cast relies on the provider having set the image as a bitmap.
        return ((BitmapDrawable) ((ImageView) widget().findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Requiring exactly one alarm means each reschedule must replace the earlier alarm, not
        // add a second one.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    @Test
    public void systemUpdateShowsFirstPictureAndSetsAlarm() throws Exception {
        picture("a.png", 30, 40);
        saveFolder();
        systemUpdate();
        assertEquals(30, widgetImage().getWidth());
        assertEquals(40, widgetImage().getHeight());
        assertEquals("", widgetText());
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // No interval has been saved, so the repeating RTC alarm uses the one-minute default.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(C.ONE_MINUTE_LONG, alarm.interval);
        // The alarm's PendingIntent must broadcast the app's own update action to the provider
        // itself.
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(C.ACTION_APPWIDGET_UPDATE, tick.getAction());
        assertEquals(provider, tick.getComponent());
    }

    @Test
    public void systemUpdateWithoutFolderAsksForConfig() {
        systemUpdate();
        assertEquals("Set config, and restart widget!", widgetText());
        // When no folder is saved, no alarm is scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void systemUpdateWithoutPicturesSaysSo() throws Exception {
        // A file that is not a picture is ignored, so the folder counts as empty.
        folder.newFile("note.txt");
        saveFolder();
        systemUpdate();
        assertEquals("No picture in selected folder!", widgetText());
    }

    @Test
    public void alarmTickShowsNextPictureCyclingAndResetsAlarm() throws Exception {
        picture("a.png", 10, 10);
        picture("b.jpg", 20, 20);
        // The upper-case extension must still count as a picture.
        picture("c.PNG", 30, 30);
        saveFolder();
        systemUpdate();
        int[] widths = new int[4];
        widths[0] = widgetImage().getWidth();
        // Three ticks step through three pictures: the first three widths must be 10, 20 and 30 in
        // some order, and the fourth wraps back to the first.
        for (int i = 1; i < 4; i++) {
            alarms.fireAlarm(onlyAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            widths[i] = widgetImage().getWidth();
        }
        assertEquals(new HashSet<>(Arrays.asList(10, 20, 30)),
                new HashSet<>(Arrays.asList(widths[0], widths[1], widths[2])));
        assertEquals(widths[0], widths[3]);

        // The interval is changed between ticks; the next tick must reschedule with the new value.
        app.getSharedPreferences(C.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(C.INTERVAL, C.THREE_MINUTES_LONG).commit();
        alarms.fireAlarm(onlyAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(C.THREE_MINUTES_LONG, onlyAlarm().interval);
    }

    @Test
    public void largePictureIsDownsampledAndTurnedByExif() throws Exception {
        // The display is 320x470: rates 1000/320 = 3 and 1500*2/470 = 6 give inSampleSize 4.
        File file = picture("big.jpg", 1000, 1500);
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF orientation tag changes; the stored pixels stay 1000 wide and 1500 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        saveFolder();
        systemUpdate();
        // Sampling by 4 gives 1000/4 = 250 by 1500/4 = 375, and the 90-degree turn swaps these to
        // 375 wide by 250 high.
        assertEquals(375, widgetImage().getWidth());
        assertEquals(250, widgetImage().getHeight());
    }

    @Test
    public void pictureSmallerThanDisplayInOneDirectionIsNotDownsampled() throws Exception {
        // The width of 319 is just under the display's 320, so the picture is kept at full size
        // even though 2000 is far above 470.
        picture("tall.png", 319, 2000);
        saveFolder();
        systemUpdate();
        assertEquals(319, widgetImage().getWidth());
        assertEquals(2000, widgetImage().getHeight());
    }

    @Test
    public void undecodablePictureLeavesWidgetRunning() throws Exception {
        // Makes BitmapFactory answer undecodable data with null, as a device does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Three arbitrary bytes that cannot be decoded as an image.
        Files.write(new File(folder.getRoot(), "broken.jpg").toPath(), new byte[] {1, 2, 3});
        saveFolder();
        systemUpdate();
        // The alarm is still scheduled at the default interval, so a failed decode does not stop
        // the slideshow.
        assertEquals(C.ONE_MINUTE_LONG, onlyAlarm().interval);
    }

    @Test
    public void removingLastWidgetCancelsAlarm() throws Exception {
        picture("a.png", 10, 10);
        saveFolder();
        systemUpdate();
        // Checks that an alarm exists before the disable broadcast, so an empty list afterwards
        // shows it was cancelled.
        onlyAlarm();
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void logsUnderAppTag() {
        systemUpdate();
        // Passes if any DEBUG entry under C.TAG carries exactly the message "onReceive()".
        assertTrue(ShadowLog.getLogsForTag(C.TAG).stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("onReceive()")));
    }
}
