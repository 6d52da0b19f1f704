// Stand-ins for the parts of the maker's players that Robolectric lacks: the media store (external
// audio, authority "media"), the microphone and the speaker. install() sets up the media store and
// the speaker; the microphone shadow is listed in src/test/resources/robolectric.properties.
package com.gardenor.soundrecorder.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import com.gardenor.soundrecorder.Recorder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public class HostStandIns {
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The speaker plays any file that exists, for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new File((String) ReflectionHelpers.getField(source, "dataSource")).exists()
                        ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
    }

    /**
     * The media store: one in-memory SQLite table with the columns of Recorder.AUDIO_PROJECTION.
     */
    public static class MediaStoreProvider extends ContentProvider {
        SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            mDatabase = SQLiteDatabase.create(null);
            mDatabase.execSQL("CREATE TABLE audio (" + String.join(", ", Recorder.AUDIO_PROJECTION) + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return mDatabase.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }

        /**
         * The media scanner's part: adds the row of a file.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDatabase.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The microphone: prepare() creates the output file, as a device's recorder does.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            super.prepare();
            try {
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
