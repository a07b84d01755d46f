/*
 * Detects shakes from the linear-acceleration sensor, counts them, plays a sound and reports the
 * count to a listener on the UI thread. start registers the listener and resets the count, and
 * stop unregisters it. onSensorChanged skips events arriving within 100 ms of the last handled
 * one. For each handled event it sums the absolute per-axis change from the previous sample and
 * scales it by the elapsed time to get a speed. A shake counts when that speed exceeds the
 * threshold and either the dominant axis or its sign changed (tracked by Direction) or the
 * previous speed was below the threshold.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SensorUtil implements SensorEventListener {
    private static final String SOUND = "file:///android_asset/VIP.mp3";
    private static final long INTERVAL = 100; // in millis
    private static final int DIMENS = 3;
    private static final int SHAKE_THRESHOLD = 6;
    private static final float MIN_DIFF = 0.05f;

    private final SensorManager mSensorManager;
    /**
     * Axis values of the last handled sample; the first sample after start only fills it.
     */
    private float[] mPrevAcc = new float[]{0,0,0};
    private float mPrevSpeed;

    private int mCount;
    private Direction mDirect;

    private boolean mIsStart;
    private long mLastUpdate;
    private Ringtone mShakeRingtone;

    private VipSensorListener mListener;

    public interface VipSensorListener {
        void onShakeCountChange(int count);
    }

    public SensorUtil(Context context, VipSensorListener listener) {
        mListener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        new RingtoneManager(context);
        mShakeRingtone = RingtoneManager.getRingtone(context, Uri.parse(SOUND));
    }

    public void start() {
        if (!mIsStart) {
            mIsStart = true;
            mCount = 0;
            // Cleared so the first sample after start seeds a fresh Direction.
            mDirect = null;
            final Sensor linearAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            mSensorManager.registerListener(this, linearAcc, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (mIsStart) {
            mIsStart = false;
            mSensorManager.unregisterListener(this);
            // A zero mLastUpdate marks the next sample as the first one, so no difference is taken
            // against stale values.
            mLastUpdate = 0;
        }
    }

    public void playTone() {
        if (mShakeRingtone != null && !mShakeRingtone.isPlaying()) {
            mShakeRingtone.play();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {

            final long now = System.currentTimeMillis();
            final long elapse = now - mLastUpdate;
            if (elapse > INTERVAL) {

                // On the first sample elapse is huge, but sum stays 0, so speed is 0 and no shake
                // is counted.
                boolean isFirst = mLastUpdate == 0;
                mLastUpdate = now;

                float sum = 0f;
                for (int i = 0; i < DIMENS; i++) {
                    if (!isFirst) {
                        sum += Math.abs(event.values[i] - mPrevAcc[i]);
                    }
                    mPrevAcc[i] = event.values[i];
                }

                // Elapsed time times total change: elapse 200 ms and sum 40 give 8, which exceeds
                // the threshold of 6.
                final float speed = elapse * sum / 1000;

                boolean changeDirect = false;
                if (mDirect == null) {
                    mDirect = new Direction(event.values);
                } else {
                    changeDirect = mDirect.update(event.values);
                }

                // Consecutive fast samples in the same direction count once; a direction change or
                // a slow gap between them allows another count.
                if (speed > SHAKE_THRESHOLD && (changeDirect || mPrevSpeed < SHAKE_THRESHOLD)) {
                    mCount++;
                    playTone();
                    notifyListener();
                }
                mPrevSpeed = speed;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void notifyListener() {
        if (mListener != null) {
            // mCount is read when the runnable runs, so it may already reflect later shakes.
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onShakeCountChange(mCount);
                }
            });
        }
    }

    /**
     * Remembers which axis had the largest magnitude in the last sample and that value with its
     * sign, so a reversal can be detected.
     */
    private static class Direction {

        public int dimension = -1;
        public float acceleration = 0f;

        public Direction(float[] acc) {
            this.dimension = getLargestDimen(acc);
            if (this.dimension >= 0) {
                this.acceleration = acc[this.dimension];
            }
        }

        public boolean update(float[] acc) {
            boolean changed = false;
            final int dimen = getLargestDimen(acc);
            float aacel = 0f;
            if (dimen >= 0) {
                aacel = acc[dimen];
                // A change means a different dominant axis or a sign flip on it; a zero value on
                // either side never counts as a flip.
                if (this.dimension != dimen ||
                        aacel > 0 && this.acceleration < 0 ||
                        aacel < 0 && this.acceleration > 0) {
                    changed = true;
                }
            } else if (this.dimension >= 0) {
                changed = true;
            }

            this.dimension = dimen;
            this.acceleration = aacel;

            return changed;
        }

        private int getLargestDimen(float[] acc) {
            int dimen = -1;
            float len = 0f;
            for (int i = 0; i < acc.length; i ++) {
                // Only magnitudes above 0.05 qualify, and ties keep the earlier axis: {0.03, -2,
                // 1.5} yields axis 1.
                if (Math.abs(acc[i]) > MIN_DIFF && Math.abs(acc[i]) > Math.abs(len)) {
                    dimen = i;
                    len = acc[i];
                }
            }
            return dimen;
        }
    }
}
