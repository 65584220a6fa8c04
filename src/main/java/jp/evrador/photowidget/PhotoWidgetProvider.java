/*
 * Home-screen widget provider that shows one picture at a time from the configured folder and
 * moves to the next one on a repeating alarm. Both the system widget update and the custom alarm
 * action run the same sequence. initObject builds the view and manager handles, configWidget loads
 * the folder and interval, and checkConfig stops with a hint if no folder is set. parseWidget then
 * lists the folder, decodes the current picture scaled to the display and pushes it, and setAlarm
 * schedules the next custom broadcast. The picture list, index, interval and folder are static, so
 * they outlive each receiver instance, while the views and the decoded bitmap belong to the
 * instance.
 */
package jp.evrador.photowidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class PhotoWidgetProvider extends AppWidgetProvider {

    private static String[] mPictureList = null;
    private static int mIndex = 0;
    private static long mReloadInterval = C.ONE_MINUTE_LONG;
    private static String mPictureFolder = null;
    private Bitmap mPicture = null;
    private RemoteViews mRemoteViews = null;
    private ComponentName mComponentName = null;
    private AppWidgetManager mAppWidgetManager = null;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Util.log("onEnabled()");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A system update restarts the slideshow from the first listed picture. super.onReceive
        // dispatches here before the onReceive branch below draws that picture.
        mIndex = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Util.log("onReceive()");
        Util.log("getAction():" + intent.getAction());
        // The custom alarm action lands here, also when the host keeps this instance between
        // broadcasts. The old alarm is cancelled and a new one is set from the saved interval.
        if (C.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())){
            Util.log("C.ACTION_APPWIDGET_UPDATE");
            cancelAlarm(context);
            initObject(context);
            configWidget(context);
            // If no folder is set, the alarm cancelled above is not set again, so slides stop
            // until a later system update finds a folder.
            if (checkConfig()){
                parseWidget(context);
                setAlarm(context);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())){
            Util.log("mAppWidgetManager.ACTION_APPWIDGET_UPDATE");
            initObject(context);
            configWidget(context);
            if (checkConfig()){
                parseWidget(context);
                // In this branch the old alarm is cancelled only after the folder check passes.
                // With no folder, a running alarm survives, and its next tick cancels it when the
                // check fails there.
                cancelAlarm(context);
                setAlarm(context);
            }
        }
    }

    /**
     * This must run before checkConfig, parseWidget and refreshPictureFolder, which all draw
     * through these three fields.
     */
    private void initObject(Context context){
        mComponentName = new ComponentName(context, PhotoWidgetProvider.class);
        mRemoteViews = getRemoteViewsSingleton(context);
        mAppWidgetManager = getAppWidgetManagerSingleton(context);
    }

    private void parseWidget(Context context){
        if (refreshPictureFolder()){
            // An index left over from a longer list is reset to 0, for example index 5 after the
            // folder shrank to 3 pictures.
            if (mIndex > mPictureList.length -1){
                mIndex = 0;
            }
            // ディスプレイの縦横を取得
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point size = new Point();
            disp.getSize(size);
            Util.log("window width: " + size.x);
            Util.log("window height: " + size.y);
            // This recycles only a bitmap that this same instance decoded earlier, because a new
            // receiver instance starts with null.
            if (mPicture != null){
                mPicture.recycle();
                mPicture = null;
            }
            // A picture that can't be decoded gives null, and the widget shows no image this tick.
            mPicture = createBitmap(mPictureList[mIndex], size.x, size.y);
            if (mPicture != null){
                Util.log("mPicture width: " + mPicture.getWidth());
                Util.log("mPicture height: " + mPicture.getHeight());
            }
            mRemoteViews.setImageViewBitmap(R.id.image, mPicture);

            // The index advances after showing and wraps around: with 3 pictures, showing index 2
            // sets mIndex back to 0.
            if (mIndex >= mPictureList.length -1){
                mIndex = 0;
            } else {
                mIndex++;
            }

            // Updating through the component name pushes to every placed widget of this provider,
            // so all of them show the same picture.
            mAppWidgetManager.updateAppWidget(mComponentName, mRemoteViews);
        }
    }

    private void configWidget(Context context){
        // 前回値の取得
        SharedPreferences sp = context.getSharedPreferences(C.PREFERENCES, Context.MODE_PRIVATE);
        mPictureFolder = sp.getString(C.FOLDER, null);
        // MainActivity stores this value in milliseconds, and a missing key means one minute.
        mReloadInterval = sp.getInt(C.INTERVAL, C.ONE_MINUTE_LONG);
    }

    @Override
    public void onDisabled(Context context) {
        Util.log("onDisabled()");
        // The last widget has been removed, so the repeating alarm is stopped and no longer wakes
        // the provider.
        cancelAlarm(context);
        super.onDisabled(context);
    }

    private void setAlarm(Context context){
        Util.log("setAlarm()");
        Util.log("mReloadInterval:" + mReloadInterval);
        // AlarmManager
        AlarmManager alarmManager = ( AlarmManager )context.getSystemService( Context.ALARM_SERVICE );
        // 次回実行時刻
        long triggerAtTime = System.currentTimeMillis() + mReloadInterval + 1;
        // 起動インテント
        PendingIntent pendingIntent = getAppWidgetIntent(context);
        // アラームマネージャーにセット
        alarmManager.setInexactRepeating( AlarmManager.RTC, triggerAtTime, mReloadInterval, pendingIntent );
    }

    // インテントの生成
    private PendingIntent getAppWidgetIntent( Context context ){
        Util.log("getAppWidgetIntent()");
        Intent intent = new Intent(context , PhotoWidgetProvider.class);
        intent.setAction(C.ACTION_APPWIDGET_UPDATE);
        // PendingIntent
        return PendingIntent.getBroadcast(context , 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelAlarm(Context context){
        AlarmManager alarmManager = ( AlarmManager )context.getSystemService( Context.ALARM_SERVICE );
        PendingIntent pendingIntent = getAppWidgetIntent(context);
        // Once the PendingIntent is cancelled, the next getAppWidgetIntent call creates a new one
        // for setAlarm to register.
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
    }

    private AppWidgetManager getAppWidgetManagerSingleton(Context context){
        Util.log("getAppWidgetManagerSingleton()");
        if (mAppWidgetManager==null){
            Util.log("mAppWidgetManager==null");
            mAppWidgetManager = AppWidgetManager.getInstance(context);
        }
        return mAppWidgetManager;
    }

    private RemoteViews getRemoteViewsSingleton(Context context){
        Util.log("getRemoteViewsSingleton()");
        // Reusing one RemoteViews lets the text set by checkConfig and refreshPictureFolder go out
        // with the image in the same updateAppWidget call.
        if (mRemoteViews==null){
            Util.log("mRemoteViews==null");
            mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        }
        return mRemoteViews;
    }

    private boolean checkConfig(){
        boolean result = true;
        // A null folder draws the hint and returns false. Otherwise the text is cleared but not
        // pushed, and parseWidget pushes it later.
        if (mPictureFolder == null){
            mRemoteViews.setTextViewText(R.id.text, "Set config, and restart widget!");
            mAppWidgetManager.updateAppWidget(mComponentName, mRemoteViews);
            Util.log("mPictureFolder is null!");
            result = false;
        } else {
            mRemoteViews.setTextViewText(R.id.text, "");
        }
        return result;
    }

    private boolean refreshPictureFolder(){
        // listFiles returns null when the path is not a readable directory and gives no fixed
        // order, so the slide order follows the file system listing.
        File[] pictureList = new File(mPictureFolder).listFiles(new FileFilter(){
            @Override
            public boolean accept(File file) {
                boolean result = false;
                if (file.isFile()){
                    // The match is on exact suffixes, so names ending in jpg, JPG, png or PNG
                    // pass, while photo.Jpg or photo.jpeg do not.
                    if (file.getName().endsWith("jpg") || file.getName().endsWith("png")){
                        result = true;
                    } else if (file.getName().endsWith("JPG") || file.getName().endsWith("PNG")){
                        result = true;
                    }
                }
                return result;
            }
        });
        boolean result = true;
        if (pictureList == null || pictureList.length==0){
            mRemoteViews.setTextViewText(R.id.text, "No picture in selected folder!");
            mAppWidgetManager.updateAppWidget(mComponentName, mRemoteViews);
            Util.log("Picture list is null!");
            result = false;
        } else {
            mRemoteViews.setTextViewText(R.id.text, "");
            mPictureList = new String[pictureList.length];
            for (int i=0;i<pictureList.length;i++){
                Util.log("picture name: " + pictureList[i].getAbsolutePath());
                mPictureList[i] = pictureList[i].getAbsolutePath();
            }
        }
        return result;
    }

    private Bitmap createBitmap(String path, int maxWidth, int maxHeight) {

        Util.log("createBitmap()");

        // BitmapFactory
        BitmapFactory.Options option = new BitmapFactory.Options();

        // まず画像サイズだけを取得
        option.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. For a file
        // that can't be decoded they stay -1, which sends it to the plain decode below, and that
        // decode returns null.
        BitmapFactory.decodeFile( path , option);

        Bitmap bitmap = null;

        // A full-size decode runs when either side is smaller than the display, and only the
        // scaled branch reads the EXIF orientation.
        if (option.outWidth < maxWidth || option.outHeight < maxHeight) {
            Util.log("縮小なし");
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            // On a 1080x1920 display with a 4000x3000 picture, rateWidth = 4000/1080 = 3 and
            // rateHeight = 6000/1920 = 3, so rate = 3, inSampleSize = 2 and the decoded bitmap is
            // 2000x1500.
            int rateWidth = option.outWidth / maxWidth;
            int rateHeight = option.outHeight*2 / maxHeight;
            int rate = 1;
            if (rateWidth > rateHeight){
                rate = rateWidth;
            } else {
                rate = rateHeight;
            }
            Util.log("rateWidth: " + rateWidth);
            Util.log("rateHeight: " + rateHeight);
            Util.log("rate: " + rate);
            int inSampleSize = 1; // 1/n
            // The rate is rounded down to a power of two capped at 16, for example rate 5 gives 4
            // and rate 20 gives 16. BitmapFactory itself rounds other sample sizes down to a power
            // of two.
            if (rate < 2 ){
                inSampleSize = 1; //1/1
            } else if (rate < 4){
                inSampleSize = 2; // 1/2
            } else if (rate < 8 ){
                inSampleSize = 4; // 1/4
            } else if (rate < 16){
                inSampleSize = 8; // 1/8
            } else {
                inSampleSize = 16; // 1/16
            }
            Util.log("inSampleSize: " + inSampleSize);
            option.inJustDecodeBounds = false;
            option.inSampleSize = inSampleSize;
            //読み込むサイズを1/nにして画像のデコード
            bitmap = BitmapFactory.decodeFile( path , option);
            try {
                //  Exifの読み取り
                ExifInterface exif = new ExifInterface( path );
                if( exif != null ) {
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Util.log("orientation: " + orientation);
                    if (bitmap != null && orientation != ExifInterface.ORIENTATION_NORMAL) {
                        int h = bitmap.getHeight();
                        int w = bitmap.getWidth();
                        //回転させた画像を作成。(Matrixを操作して回転させる。)
                        Matrix matrix = getRotatedMatrix(orientation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w,  h ,  matrix, true );
                    }
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private Matrix getRotatedMatrix(int orientation){
        //回転させた画像を作成。(Matrixを操作して回転させる。)
        Matrix matrix = new Matrix();
        // Each EXIF orientation maps to the transform that brings the stored pixels upright, and
        // NORMAL or unknown values give the identity matrix.
        switch( orientation ) {
            //  正像
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            //  左右反転
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            //  180度回転
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            //  上下反転
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale( 1, -1 );
                break;
            //  時計回りに90度回転して左右反転
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // postRotate followed by postScale applies the rotation first and the mirror
                // second, so swapping these two calls would give a different image.
                matrix.postRotate(90);
                matrix.postScale( -1, 1 );
                break;
            //  時計回りに90度回転
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            //  反時計周りに90度回転して左右反転
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(-90);
                matrix.postScale( -1, 1 );
                break;
            //  反時計周りに90度回転
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                break;
            default:
                break;
        }
        return matrix;
    }
}
