/*
 * onHandleIntent reads the item, its asset folder and the sound type, then store copies the audio
 * and registers it with the media store. Once setActualDefaultRingtoneUri accepts the returned
 * uri, the reply becomes RINGTONE_SET. The reply goes out through LocalBroadcastManager with the
 * default category, so only receivers in this process see it.
 */
package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE): the track (an asset
 * in AUDIO_FOLDER, its cached file, else a download) is copied to the shared Ringtones,
 * Notifications or Alarms directory, registered with the media store and made the default.
 * Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev130378.app278986.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the sound is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // result stays ERROR unless every step succeeds. Exceptions other than IOException and
        // SecurityException propagate, and then no reply is sent.
        String result = "ERROR";
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result = "RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies the track into the shared directory of the sound type and registers it; returns its
     * media store uri. From Android 10 on the media store places the file itself.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Alarm maps to Alarms and notification to Notifications. Any other type, including
        // unknown values, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the item's uri path; for example "sounds/bell.mp3"
        // gives "bell.mp3".
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three sound flags is true, and IS_MUSIC is false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        // From Android 10 on, only the name and relative path are given, and the bytes are written
        // after the insert. Below that, the file is copied first and its absolute path registered
        // as DATA.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            copy(open(item, folder), new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException, so the reply is ERROR.
        if (uri == null)
            throw new IOException("Unable to register " + name);
        if (file == null)
            copy(open(item, folder), getContentResolver().openOutputStream(uri));
        return uri;
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // try-with-resources closes both streams, even when a read or write fails.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are opened under folder/uri, or as uri alone when the folder is null or empty.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        File cached = new File(AudioCacheMap.getDownloadPath(item.uri));
        // A cached file is used only when it has bytes; a missing file reports length 0 and falls
        // through to the download.
        if (cached.length() > 0)
            return new FileInputStream(cached);
        return HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }
}
