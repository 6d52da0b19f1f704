/*
 * Performs the certification check on its own thread; unless both the device check and the app
 * check pass, run posts a CertFailureTask built from this thread to the recorder's handler.
 */
package com.gardenor.soundrecorder;

import android.content.Context;

import com.gardenor.cwappcert.CWAppCert;

class CertCheckThread extends Thread {
    final SoundRecorder mRecorder;
    final Context mContext;

    CertCheckThread(SoundRecorder recorder, String name, Context context) {
        super(name);
        mRecorder  = recorder;
        mContext = context;
    }

    @Override
    public void run() {
        if (CWAppCert.isCertifiedDevice() && SoundRecorder.isAppCertified())
            return;
        mRecorder.mHandler.post(new CertFailureTask(this));
    }
}
