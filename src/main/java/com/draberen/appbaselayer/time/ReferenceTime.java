/*
 * Pairs a server wall time (baseTime) with the elapsedRealtime at which it held (referenceTime),
 * so now is base plus time elapsed since the reference. -1 in either field marks it invalid, as
 * the no-argument constructor makes it. For base 1,000,200, reference 50,000 and elapsed 53,000,
 * getCurrentTime gives 1,003,200.
 */
package com.draberen.appbaselayer.time;

import android.os.SystemClock;

class ReferenceTime {
    private final long baseTime;
    private final long referenceTime;

    public ReferenceTime() {
        this(-1L, -1L);
    }

    public ReferenceTime(long baseTime, long referenceTime) {
        this.baseTime = baseTime;
        this.referenceTime = referenceTime;
    }

    public long getBaseTime() {
        return this.baseTime;
    }

    public long getCurrentTime() {
        if (isValid()) {
            return (getBaseTime() + SystemClock.elapsedRealtime()) - getReferenceTime();
        }
        return -1L;
    }

    public long getReferenceTime() {
        return this.referenceTime;
    }

    public boolean isValid() {
        return !(this.baseTime == -1 || this.referenceTime == -1);
    }

    public String toString() {
        return "ReferenceTime{mBaseTime=" + this.baseTime + ", mRefrenceTime=" + this.referenceTime + '}';
    }
}
