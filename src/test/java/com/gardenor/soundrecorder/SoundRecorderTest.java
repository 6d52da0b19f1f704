/*
 * Robolectric tests that drive the activity through its buttons, then check the Recorder's state,
 * the files it writes, the timer text and the toasts. Each test builds a fresh activity after
 * HostStandIns installs an in-memory media store and a speaker that plays any existing file for
 * one second. Time moves forward by idling the main looper, which runs the timer ticks and
 * playback completion. Recordings land under the nand.dir system property, which the tests read
 * rather than set.
 */
package com.gardenor.soundrecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.gardenor.soundrecorder.host.HostStandIns;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    ActivityController<SoundRecorder> mController;
    SoundRecorder mActivity;

    @Before
    public void setUp() {
        HostStandIns.install();
        // setup() takes the activity through creation to resumed, so onCreate has already started
        // the certification thread.
        mController = Robolectric.buildActivity(SoundRecorder.class).setup();
        mActivity = mController.get();
    }

    void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    void idle(long millis) {
        // Advances the main looper's clock and runs each task due within that span, such as timer
        // ticks and playback completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String timerText() {
        return ((TextView) mActivity.findViewById(R.id.timerView)).getText().toString();
    }

    /** Records for the given seconds and a half, then stops; returns the sample file. */
    File recordFor(int seconds) {
        click(R.id.recordButton);
        // The extra half second lets the tick at the last whole second run. For example,
        // recordFor(3) idles 3500 ms, so ticks run at 1, 2 and 3 s.
        idle(seconds * 1000 + 500);
        click(R.id.stopButton);
        return mActivity.mRecorder.getSampleFile();
    }

    /** Adds rows, as the media scanner would, named after this second and the next. */
    void insertRows(String... numbers) {
        Calendar cal = Calendar.getInstance();
        // Each name is added for the current second and then the next (cal advances after each
        // pass), so a recording that begins just after a second boundary still meets rows of its
        // own second.
        for (int second = 0; second < 2; ++second, cal.add(Calendar.SECOND, 1)) {
            for (String number : numbers) {
                ContentValues row = new ContentValues();
                // An empty number leaves a space before .m4a, which is the form of an unnumbered
                // recording.
                row.put(MediaStore.Audio.Media.DATA, String.format("%s/Recordings/Mic/VOR %tF %<tH-%<tM-%<tS %s.m4a",
                        System.getProperty("nand.dir"), cal, number));
                mActivity.getContentResolver().insert(Recorder.EXTERNAL_AUDIO_URI, row);
            }
        }
    }

    @Test
    public void launchShowsScreenThenUncertifiedDeviceIsRefused() throws InterruptedException {
        assertTrue(mActivity.findViewById(R.id.timerView).isShown());
        assertEquals("00:00", timerText());
        assertTrue(mActivity.findViewById(R.id.recordButton).isEnabled());
        assertFalse(mActivity.findViewById(R.id.playButton).isEnabled());

        // getAllStackTraces lists only live threads, so a check that has already ended is simply
        // not waited on; joining first ensures any failure task is already posted.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("CertCheckThread"))
                thread.join();
        // Runs the posted failure task, which toasts and finishes the activity.
        shadowOf(getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.not_certified), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void recordWritesNewFileUnderNandAndCountsTime() {
        click(R.id.recordButton);
        File file = mActivity.mRecorder.getSampleFile();
        assertEquals(1, mActivity.mRecorder.getState());
        assertTrue(file.exists());
        assertEquals(new File(System.getProperty("nand.dir"), "Recordings/Mic"), file.getParentFile());
        // The name is VOR, the date, the time with dashes, then a space and the extension when no
        // number is needed.
        assertTrue(file.getName(), file.getName().matches("VOR \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d \\.m4a"));
        idle(2500);
        // Idling 2500 ms runs the ticks at 1 s and 2 s, so the timer reads 00:02.
        assertEquals("00:02", timerText());
    }

    @Test
    public void stopKeepsLengthInWholeSeconds() {
        recordFor(3);
        assertEquals(0, mActivity.mRecorder.getState());
        // 3.5 s of recording is kept as 3 whole seconds.
        assertEquals(3, mActivity.mRecorder.getSampleLength());
        assertEquals("00:03", timerText());
        assertTrue(mActivity.findViewById(R.id.playButton).isEnabled());
    }

    @Test
    public void playReturnsToIdleOnCompletion() {
        recordFor(1);
        click(R.id.playButton);
        assertEquals(2, mActivity.mRecorder.getState());
        idle(1500);
        assertEquals(0, mActivity.mRecorder.getState());
    }

    @Test
    public void doneKeepsFileAndNextRecordGetsNewName() {
        File first = recordFor(1);
        click(R.id.doneButton);
        assertTrue(first.exists());
        // A row for the first file's second stands in for the scanner, so the next recording must
        // pick another name even when it starts in that same second.
        insertRows("");
        click(R.id.recordButton);
        assertNotEquals(first, mActivity.mRecorder.getSampleFile());
    }

    @Test
    public void deleteRemovesFile() {
        File file = recordFor(1);
        click(R.id.deleteButton);
        assertFalse(file.exists());
        assertFalse(mActivity.findViewById(R.id.playButton).isEnabled());
    }

    @Test
    public void sampleSurvivesRecreation() {
        File file = recordFor(2);
        // recreate() saves and restores the instance state, so the new activity reopens the same
        // file and shows its 2-second length.
        mActivity = mController.recreate().get();
        assertEquals(file, mActivity.mRecorder.getSampleFile());
        assertEquals("00:02", timerText());
    }

    @Test
    public void errorsShowTheirOwnMessages() {
        File file = recordFor(1);
        click(R.id.playButton);
        // Fires the player's error listener with what = 1 and extra = 0; the test expects the
        // playback message and a return to idle.
        shadowOf(mActivity.mRecorder.mPlayer).invokeErrorListener(1, 0);
        assertEquals(mActivity.getString(R.string.error_playback), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mActivity.mRecorder.getState());

        file.delete();
        click(R.id.playButton);
        assertEquals(mActivity.getString(R.string.error_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newRecordingIsNumberedAboveRowsOfTheSameSecond() {
        Recorder recorder = mActivity.mRecorder;
        insertRows("");
        recorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".m4a");
        // A single unnumbered row for this second makes the new name take number 1.
        assertTrue(recorder.getSampleFile().getName().endsWith(" 1.m4a"));
        recorder.discard(true);

        insertRows("2", "10");
        recorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".m4a");
        // Rows numbered 2 and 10 give 11, so the highest number is found by value; compared as
        // text, 2 would rank above 10.
        assertTrue(recorder.getSampleFile().getName().endsWith(" 11.m4a"));
    }

    @Test
    public void restoreStateIgnoresMissingKeyMissingFileAndCurrentFile() {
        Recorder recorder = mActivity.mRecorder;
        File file = recordFor(1);
        Bundle state = new Bundle();
        // Three restores in turn: an empty bundle, the current file's own path, and a path whose
        // file does not exist.
        recorder.restoreState(state);
        recorder.saveState(state);
        recorder.restoreState(state);
        state.putString("sample_path", file.getPath() + ".gone");
        recorder.restoreState(state);
        // None of the restores replaced the sample or removed its file.
        assertEquals(file, recorder.getSampleFile());
        assertTrue(file.exists());
    }
}
