/*
 * Runs one ringtone job per intent on the IntentService worker. onHandleIntent reads the item,
 * folder and type extras and builds the media-store row. open then picks the source stream and
 * copy drains it into the store or into a file, and the resulting URI becomes the default sound.
 * Any IOException or RuntimeException ends in the ERROR broadcast instead of RINGTONE_SET, so a
 * caller listens for both actions with CATEGORY_DEFAULT.
 */
package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (AUDIO_ITEM, bundled ones under AUDIO_FOLDER) into the media store, in the shared sounds folder of
 * its RINGTONE_TYPE, and makes it the device's ringtone, notification or alarm sound. Answers with the
 * local broadcast RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action starts with this full class name and a dot, so callers
     * must use the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app1026522.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone. Any value other than alarm or notification also
        // goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The saved name is the last path segment of the item's URL, so .../a.mp3 is stored as
            // a.mp3. The name also titles the row when the item has no title, and it feeds the
            // MIME guess.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true for the chosen type, and IS_MUSIC is always
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on the media store places the file and the app writes it through the store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // The row is inserted before any bytes are written. A null URI skips the copy and
                // is turned into an IOException below.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(open(item, folder), resolver.openOutputStream(uri));
                }
            } else {
                // Before Android 10 the app writes the file itself in the public folder and then
                // registers its absolute path in DATA. The copy must therefore come before the
                // insert.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                File file = new File(dir, name);
                dir.mkdirs();
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("The media store took no " + name);
            }
            // Writing the default sound needs the system-settings permission. A SecurityException
            // is a RuntimeException, so it also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A missing AUDIO_ITEM also ends here, through the NullPointerException on item.url.
            answer = new Intent(PREFIX + "ERROR");
        }
        // The receiver's IntentFilter must add CATEGORY_DEFAULT too, or this answer will not match
        // it.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies in 8 KiB chunks and closes both streams through try-with-resources, even when a read
     * or write throws. The caller gives up ownership of both streams.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Chooses the source by the item's kind. Assets are read from folder/url, or from url alone
     * when folder is null or empty. Remote items are downloaded with URL.openStream, and anything
     * else is read as a local file from the URL's path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(Uri.parse(item.url).getPath());
    }
}
