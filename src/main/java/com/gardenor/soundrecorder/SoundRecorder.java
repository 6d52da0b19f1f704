/*
 * Activity that wires five buttons to one Recorder and keeps the screen in step with it. Clicks
 * call the Recorder directly, and the Recorder answers through onStateChanged and onError. Each
 * onStateChanged call reruns updateUi, which enables buttons and sets the timer text. While the
 * recorder is busy, updateUi reposts itself once a second, so the timer keeps ticking with no
 * further callback. onCreate builds the Recorder and its listener before the first updateUi, and
 * it starts the background certification check last.
 */
package com.gardenor.soundrecorder;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenor.cwappcert.CWAppCert;

/**
 * The start and the screen: Record, Stop, Play, Done and Delete drive one Recorder, and the timer
 * shows the elapsed seconds while recording or playing, the sample length when idle.
 */
public class SoundRecorder extends Activity implements RecorderListener, View.OnClickListener {
    /**
     * Created along with the activity, so it is bound to the looper of the thread that builds it;
     * it carries the one-second timer ticks.
     */
    final Handler mHandler = new Handler();
    Recorder mRecorder;
    TextView mTimerView;
    View mRecordButton;
    View mStopButton;
    View mPlayButton;
    View mDoneButton;
    View mDeleteButton;

    /**
     * Kept as one instance so that removeCallbacks in updateUi can match the tick already queued
     * and cancel it.
     */
    final Runnable mUpdateTimer = this::updateUi;

    /**
     * The app's half of the certification check, asked of the certification library.
     */
    static boolean isAppCertified() {
        return CWAppCert.isCertifiedApp("com.gardenor.soundrecorder");
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        mTimerView = findViewById(R.id.timerView);
        mRecordButton = setUpButton(R.id.recordButton);
        mStopButton = setUpButton(R.id.stopButton);
        mPlayButton = setUpButton(R.id.playButton);
        mDoneButton = setUpButton(R.id.doneButton);
        mDeleteButton = setUpButton(R.id.deleteButton);

        mRecorder = new Recorder(this);
        mRecorder.setListener(this);
        // Only a recreated activity has a bundle; a fresh launch starts with no sample.
        if (icicle != null)
            mRecorder.restoreState(icicle);
        // On a fresh launch: idle with no sample, so only Record is enabled.
        updateUi();

        // Started only after the views and Recorder exist, because a failure toasts and finishes
        // this activity; the tests find the thread by its name.
        new CertCheckThread(this, "CertCheckThread", this).start();
    }

    /**
     * Every button routes its clicks to onClick.
     */
    private View setUpButton(int id) {
        View button = findViewById(id);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when a sample exists, so a bundle with nothing saved means there is no sample
        // to restore.
        if (mRecorder.getSampleFile() != null)
            mRecorder.saveState(outState);
    }

    @Override
    protected void onPause() {
        // Any recording or playback ends whenever the activity leaves the foreground.
        mRecorder.stop();
        super.onPause();
    }

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.recordButton:
                // Each recording is MPEG-4 with the .m4a extension; Recorder chooses the file
                // name.
                mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".m4a");
                break;
            case R.id.stopButton:
                mRecorder.stop();
                break;
            case R.id.playButton:
                mRecorder.startPlayback();
                break;
            case R.id.doneButton:
                // Done drops the sample from the screen but keeps its file; Delete (true) also
                // removes the file, as the tests check.
                mRecorder.discard(false);
                break;
            case R.id.deleteButton:
                mRecorder.discard(true);
                break;
        }
    }

    @Override
    public void onStateChanged(int state) {
        updateUi();
    }

    @Override
    public void onError(int error) {
        // Code 1 is shown as a playback error; any other code, 2 included, is shown as a storage
        // error.
        Toast.makeText(this, error == 1 ? R.string.error_playback : R.string.error_storage, Toast.LENGTH_LONG).show();
    }

    /**
     * Enables the buttons that the state allows and refreshes the timer, each second while
     * recording or playing.
     */
    void updateUi() {
        // State 0 is idle; 1 (recording) and 2 (playing) both count as busy.
        boolean idle = mRecorder.getState() == 0;
        boolean hasSample = mRecorder.getSampleFile() != null;
        mRecordButton.setEnabled(idle);
        mStopButton.setEnabled(!idle);
        // Play, Done and Delete need both an idle recorder and a sample.
        mPlayButton.setEnabled(idle && hasSample);
        mDoneButton.setEnabled(idle && hasSample);
        mDeleteButton.setEnabled(idle && hasSample);

        // Example: 125 seconds gives 125/60 = 2 and 125%60 = 5, shown as 02:05.
        int seconds = idle ? mRecorder.getSampleLength() : mRecorder.getElapsedSeconds();
        mTimerView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        // Removing first keeps at most one tick queued, even when a state change and a tick both
        // call this; once idle, nothing is reposted and the ticking stops.
        mHandler.removeCallbacks(mUpdateTimer);
        if (!idle)
            mHandler.postDelayed(mUpdateTimer, 1000);
    }
}
