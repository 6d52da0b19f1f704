package com.gardenor.soundrecorder;

import android.widget.Toast;

/**
 * Posted by CertCheckThread when a certification check fails: tells the user and closes the
 * activity.
 */
class CertFailureTask implements Runnable {
    final CertCheckThread mThread;

    CertFailureTask(CertCheckThread thread) {
        mThread = thread;
    }

    @Override
    public void run() {
        Toast.makeText(mThread.mContext, R.string.not_certified, Toast.LENGTH_LONG).show();
        mThread.mRecorder.finish();
    }
}
