/*
 * Drives one MediaRecorder or one MediaPlayer at a time for a single sample file, tracks state 0,
 * 1 or 2, and reports changes and error codes to an optional listener. Both start methods call
 * stop first, so starting playback ends a recording and the reverse. A new recording's path is
 * built by querying the media store for audio whose path starts with a timestamped prefix, then
 * numbering past the highest match. saveState and restoreState carry the sample path and length
 * through a Bundle.
 */
package com.gardenor.soundrecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class Recorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    final String TAG = "Recorder";
    /**
     * Every query in this class uses this URI with AUDIO_PROJECTION, so column 1 of a result row
     * is DATA, the file path.
     */
    public static final Uri EXTERNAL_AUDIO_URI = MediaStore.Audio.Media.getContentUri("external");
    public static final String[] AUDIO_PROJECTION = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.DURATION
    };

    // 0: idle, 1: recording, 2: playing
    int mState = 0;

    /**
     * Optional; notifyStateChanged and notifyError do nothing while it is null, so changes made
     * before setListener are never reported.
     */
    RecorderListener mListener = null;

    // Start time of the current recording or playback
    long mStartTime = 0;
    // Length in seconds of the last recording
    int mSampleLength = 0;
    // File being recorded/being played
    File mSampleFile = null;
    /**
     * Byte limit handed to MediaRecorder, set in startRecording to the free space of external
     * storage.
     */
    long mMaxFileSize = 0;
    MediaRecorder mRecorder = null;
    // MediaPlayer
    MediaPlayer mPlayer = null;

    // True if the recorder is paused.
    boolean mPaused = false;

    private Context mContext;


    public Recorder(Context context) {
        mContext = context;
    }


    /**
     * Returns null when the context or its resolver is null, when the provider throws
     * UnsupportedOperationException, or when the query itself returns null; a non-null cursor must
     * be closed by the caller.
     */
    private static Cursor queryMediaStore(Context context, Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (context == null) return null;
        Cursor cursor = null;
        try {
            ContentResolver contentresolver = context.getContentResolver();
            if (contentresolver == null) return null;
            cursor = contentresolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
        } catch(UnsupportedOperationException e) {
            // ignore
        }
        return cursor;
    }

    /**
     * Matches rows whose DATA starts with path, using LIKE with a trailing %, and sorts them by
     * DATA; with a null path the selection is the empty string and there are no arguments.
     */
    public static Cursor queryByPath(Context context, String path) {
        final StringBuilder selection = new StringBuilder();
        String[] selectionArgs = null;
        if (path != null) {
            selection.append(MediaStore.Audio.Media.DATA + " LIKE ?");
            selectionArgs = new String[] { path + "%" };
        }
        return queryAudio(context, selection.toString(), selectionArgs, MediaStore.Audio.Media.DATA);
    }

    private static Cursor queryAudio(Context context, String selection, String[] selectionArgs, String sortOrder) {
        return queryMediaStore(context,
                EXTERNAL_AUDIO_URI,
                AUDIO_PROJECTION,
                selection,
                selectionArgs,
                sortOrder);
    }


    /**
     * Builds a name of the form "VOR YYYY-MM-DD HH-MM-SS " plus an optional number plus extension.
     * The number is one more than the highest numeric suffix among existing files with the same
     * prefix, a name without a number counting as 0. Returns null when the media query gives no
     * cursor.
     */
    private String createNewRecordingPath(String extension) {
        String strPrefixRecordingFile = "VOR ";
        // 경로가 포함된 문자열이 있다면 최하단의 이름만 추출
        int nLastSlashIndex = strPrefixRecordingFile.lastIndexOf('/');
        if (nLastSlashIndex != -1)
            strPrefixRecordingFile = strPrefixRecordingFile.substring(nLastSlashIndex + 1, strPrefixRecordingFile.length());

        // Calendar.MONTH counts from 0, hence the + 1; zero padding turns January into 01 and nine
        // o'clock into 09, so names of this form have equal length and sort as text in time order.
        Calendar cal = Calendar.getInstance();
        // YYYY-MM-DD
        strPrefixRecordingFile += String.format("%04d-%02d-%02d ", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        // HH-MM-SS
        strPrefixRecordingFile += String.format("%02d-%02d-%02d ", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        Log2.d("Recorder::getFilePathNewRecording", "strPrefixRecordingFile = " + strPrefixRecordingFile);

        // Recordings go in Recordings/Mic under the nand storage directory; a failed mkdirs is
        // only logged and the method carries on.
        final String strDestFilePath = Environment.getNandStorageDirectory() + "/Recordings/Mic/";
        final File destDir = new File(strDestFilePath);
        if (!destDir.exists()) {
            if (!destDir.mkdirs())
                Log.e("Recorder::getFilePathNewRecording", strDestFilePath + " mkdirs fail");
        }

        // 기존 녹음한 파일리스트를 읽음
        Cursor c = queryByPath(mContext, strDestFilePath + strPrefixRecordingFile);
        // An empty cursor leaves the list empty, so no match is found and the name gets no number.
        if (c != null) {
            Log2.i("Recorder::getFilePathNewRecording", "cursor.getCount() = " + c.getCount());

            // Copies column 1 (DATA) of each row in cursor order, which is path order; the loop
            // also stops early if the cursor leaves its valid rows.
            String[] arrRecordingFileList = new String[c.getCount()];
            c.moveToFirst();
            for(int idx=0; idx < c.getCount() && !c.isBeforeFirst() && !c.isAfterLast(); ++idx) {
                 String strValue = c.getString(1);

                if (arrRecordingFileList.length > idx)
                    arrRecordingFileList[idx] = strValue;
                else
                    Log.e("Recorder::getFilePathNewRecording", "error idx error(beyond array boundary)");

                Log2.i("Recorder::getFilePathNewRecording", "idx = " + idx + " fullPath = " + strValue);
                c.moveToNext();
            }
            // The cursor is closed here, so all later parsing works only on the copied paths.
            c.close();

            if (arrRecordingFileList != null) {
                int nMaxIdx = 0;

                boolean bHit = false;
                int iCurPosition = 0;
                // First pass: find the first name, after dropping the directory, that begins with
                // the prefix; iCurPosition keeps pointing at it after the break, so the second
                // pass starts on that same name.
                for (; iCurPosition < arrRecordingFileList.length; ++iCurPosition) {
                    Log2.d("Recorder::getFilePathNewRecording", "loop1 iCurPosition = " + iCurPosition);

                    String strCurFileName = arrRecordingFileList[iCurPosition]; // 파일 이름만 추출
                    // 경로가 포함된 문자열이 있다면 최하단의 이름만 추출
                    nLastSlashIndex = strCurFileName.lastIndexOf('/');
                    if (nLastSlashIndex != -1)
                        strCurFileName = strCurFileName.substring(nLastSlashIndex + 1, strCurFileName.length());
                    Log2.d("Recorder::getFilePathNewRecording", "strCurFileName = " + strCurFileName);

                    Log2.d("Recorder::getFilePathNewRecording", "strPrefixRecordingFile = " + strPrefixRecordingFile);

                    if (strCurFileName.length() >= strPrefixRecordingFile.length()) { // 파일 명의 길이가 prefix 보다 작을 경우는 비교할 필요도 없음
                        final String strCurFileNamePrefix = strCurFileName.substring(0, strPrefixRecordingFile.length());
                        Log2.d("Recorder::getFilePathNewRecording", "strCurFileNamePrefix = " + strCurFileNamePrefix);
                        int ret = strPrefixRecordingFile.compareTo(strCurFileNamePrefix);
                        Log2.d("Recorder::getFilePathNewRecording", "ret = " + ret);
                        if (ret == 0) {
                            Log2.d("Recorder::getFilePathNewRecording", "finded same prefix");
                            // For "<prefix>3.m4a" the text between the prefix and the last '.' is
                            // "3", which parses to 3; for "<prefix>.m4a" it is "", which parses to 0.
                            int nPostfixPosition = strCurFileName.lastIndexOf('.');
                            // A matching name with no '.' makes substring throw, and one with
                            // non-digits before its last '.' makes parseInt throw
                            // NumberFormatException; neither is caught in this method.
                            final String strCurPostfix = strCurFileName.substring(strPrefixRecordingFile.length(), nPostfixPosition);
                            Log2.d("Recorder::getFilePathNewRecording", "strCurPostfix = " + strCurPostfix);
                            final int iIndex = Integer.parseInt("0" + strCurPostfix);
                            Log2.d("Recorder::getFilePathNewRecording", "iIndex = " + iIndex);

                            if (iIndex > 0) {
                                nMaxIdx = iIndex;
                            }
                            bHit = true;
                            break;
                        }
                    }
                }

                // Second pass: rows are sorted by path, so names with the prefix sit together and
                // the scan stops at the first name that is shorter than the prefix or does not
                // start with it. Text order puts 10 before 2, which is why each match is compared
                // against nMaxIdx instead of taking the last one. Example: .m4a, 1.m4a, 10.m4a,
                // 2.m4a give a maximum of 10, so the new name ends in 11.m4a.
                if (bHit) {
                    for (; iCurPosition < arrRecordingFileList.length; ++iCurPosition) {
                        Log2.d("Recorder::getFilePathNewRecording", "loop2 iCurPosition = " + iCurPosition);

                        String strCurFileName = arrRecordingFileList[iCurPosition]; // 파일 이름만 추출
                        // 경로가 포함된 문자열이 있다면 최하단의 이름만 추출
                        nLastSlashIndex = strCurFileName.lastIndexOf('/');
                        if (nLastSlashIndex != -1)
                            strCurFileName = strCurFileName.substring(nLastSlashIndex + 1, strCurFileName.length());

                        Log2.d("Recorder::getFilePathNewRecording", "loop2 strCurFileName.length() = " + strCurFileName.length() +
                                "strPrefixRecordingFile.length() = " + strPrefixRecordingFile.length());
                        if (strCurFileName.length() < strPrefixRecordingFile.length())
                            break;

                        if (0 != strPrefixRecordingFile.compareTo(strCurFileName.substring(0, strPrefixRecordingFile.length())))
                            break;

                        int nPostfixPosition = strCurFileName.lastIndexOf('.');
                        int iIndex = Integer.parseInt("0" + strCurFileName.substring(strPrefixRecordingFile.length(), nPostfixPosition));
                        if (iIndex > nMaxIdx)
                            nMaxIdx = iIndex;
                    }
                }
                // With no match the result is the directory, "/", the prefix, then the extension;
                // with one, the highest number plus one stands before the extension.
                return strDestFilePath +  "/" + (!bHit ? strPrefixRecordingFile + extension : strPrefixRecordingFile + String.format("%d", nMaxIdx + 1) + extension);
            } else {
                Log.e("Recorder::getFilePathNewRecording", "file list is empty");
                return null;
            }
        } else {
            Log.e("Recorder::getFilePathNewRecording", "cursor is null");
            return null;
        }
    }

    public void setListener(RecorderListener listener) {
        mListener = listener;
    }

    private void notifyStateChanged(int state) {
        if(mListener != null) {
            mListener.onStateChanged(state);
        }
    }
    /**
     * Codes used here: 1 for player errors and IOException while setting up playback; 2 for no
     * recording path, a failed recorder prepare, or IllegalArgumentException from setDataSource.
     */
    private void notifyError(int error) {
        if(mListener != null) {
            mListener.onError(error);
        }
    }

    /**
     * Stores and reports only real changes, so stopping while already idle sends no notification.
     */
    private void setState(int state) {
        if (state == mState)
            return;
        mState = state;
        notifyStateChanged(mState);
    }

    /**
     * stop ends any recording or playback first. A new path is generated only when no sample file
     * is set; otherwise the recording goes to the existing sample file. When no path can be built,
     * error 2 is reported and nothing starts.
     */
    public void startRecording(int outputfileformat, String extension) {
        stop();

        if (mSampleFile == null) {
            File dir = null;
            if (!Environment.getNandStorageDirectory().canWrite()) {
                dir = new File("/nand");
            } else {
                dir = new File(Environment.getNandStorageDirectory() + "/Recordings/Voice/");
            }
            if (!dir.exists()) {
                if (!dir.mkdirs())
                    Log.e("Recorder::startRecording", Environment.getNandStorageDirectory() + "/Recordings/Voice/ fail");
            }

            final String strNewRecordingPath = createNewRecordingPath(extension);
            if (strNewRecordingPath == null) {
                notifyError(2);
                return;
            }
            mSampleFile = new File(strNewRecordingPath);
        }

        mRecorder = new MediaRecorder();
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().toString());

        // getAvailableBlocks returns a long, so the product is computed in long arithmetic:
        // 4096-byte blocks with 1,000,000 free give 4,096,000,000 bytes, beyond int range.
        long availableBlocks = fs.getAvailableBlocks();
        mMaxFileSize = fs.getBlockSize() * availableBlocks;

        Log.d(TAG, "mMaxFileSize = " + mMaxFileSize);

        // MediaRecorder requires this order: audio source, then output format, then encoder and
        // its parameters and the output file, all before prepare; another order throws
        // IllegalStateException. The settings ask for stereo Vorbis at 44.1 kHz and 128 kbit/s.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(outputfileformat);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.VORBIS);
        mRecorder.setAudioChannels(2);
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(128000);

        mRecorder.setOutputFile(mSampleFile.getAbsolutePath());

        mRecorder.setMaxFileSize(mMaxFileSize);

        // Handle IOException
        try {
            // A failed prepare is reported as error 2 and the recorder is released; the state
            // stays idle from the earlier stop, and mSampleFile keeps its path.
            mRecorder.prepare();
        } catch (IOException exception) {
            notifyError(2); // recorder 를 prepare를 하는 과정에서 발생하는 에러는 sdcard access error 된 것으로 간주에버림.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mRecorder.start();
        // mStartTime feeds both getElapsedSeconds and the length stored by stopRecording.
        mStartTime = System.currentTimeMillis();
        setState(1);
    }

    /**
     * Needs a sample file: with mSampleFile null, getAbsolutePath throws NullPointerException.
     */
    public void saveState(Bundle recorderState) {
        recorderState.putString("sample_path", mSampleFile.getAbsolutePath());
        recorderState.putInt("sample_length", mSampleLength);
    }

    /**
     * Notifies state 0 directly instead of through setState, so the listener hears it even when
     * the state was already idle.
     */
    public void discard(boolean deleteFile) {
        stop();

        if (deleteFile && mSampleFile != null)
            mSampleFile.delete();

        mSampleFile = null;
        mSampleLength = 0;

        notifyStateChanged(0);
    }

    /**
     * Returns without change when the path or the length is missing (the length defaults to -1),
     * when the file no longer exists, or when it is already the current sample file.
     */
    public void restoreState(Bundle recorderState) {
        String samplePath = recorderState.getString("sample_path");
        Log2.d("Recorder::restoreState", "samplePath = " + samplePath);
        if (samplePath == null)
            return;
        int sampleLength = recorderState.getInt("sample_length", -1);
        if (sampleLength == -1)
            return;

        File file = new File(samplePath);
        if (!file.exists())
            return;
        if (mSampleFile != null
                && mSampleFile.getAbsolutePath().compareTo(file.getAbsolutePath()) == 0)
            return;

        // discard(true) deletes the current sample file from disk, if there is one, before the
        // restored file replaces it.
        discard(true);
        mSampleFile = file;
        mSampleLength = sampleLength;

        notifyStateChanged(0);
    }

    /**
     * Unlike discard, keeps mSampleFile and the file on disk; only the length is cleared.
     */
    public void clear() {
        stop();
        mSampleLength = 0;
        notifyStateChanged(0);
    }

    public int getState() {
        return mState;
    }

    /**
     * Whole seconds since the last start, truncated, so 2,999 ms gives 2; in the idle state the
     * result is 0.
     */
    public int getElapsedSeconds() {
        if (mState == 1 || mState == 2)
            return (int) ((System.currentTimeMillis() - mStartTime) / 1000);

        return 0;
    }

    public int getSampleLength() {
        return mSampleLength;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        notifyError(1);
        return true;
    }

    public File getSampleFile() {
        return mSampleFile;
    }

    /**
     * Does nothing unless recording. The length is wall-clock time since startRecording in whole
     * seconds, so 10,500 ms gives 10.
     */
    public void stopRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            mPaused = false;

            mSampleLength = (int) ((System.currentTimeMillis() - mStartTime) / 1000);

            Log2.d("Recorder::stopRecording", "call setState(IDLE_STATE);");
            setState(0);
        }
    }

    /**
     * Needs mSampleFile set, because its path is read without a null check. For either caught
     * exception the player is released and the state stays idle.
     */
    public void startPlayback() {
        stop();

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSampleFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IllegalArgumentException exception) {
            notifyError(2);
            mPlayer.release();
            mPlayer = null;
            return;
        } catch (IOException exception) {
            notifyError(1);
            mPlayer.release();
            mPlayer = null;
            return;
        }

        mStartTime = System.currentTimeMillis();
        setState(2);
    }

    /**
     * Each half does nothing when its object is null, so stop can be called in any state;
     * recording is stopped before playback.
     */
    public void stop() {
        stopRecording();
        stopPlayback();
    }

    /**
     * Does nothing unless a player exists; after the player is stopped and released, the state
     * returns to 0.
     */
    public void stopPlayback() {
        if (mPlayer != null) { // we were playing
            mPlayer.stop();
            mPlayer.release();

            mPlayer = null;

            Log2.d("Recorder::stopPlayback", "call setState(IDLE_STATE);");

            setState(0);
        }
    }
}
