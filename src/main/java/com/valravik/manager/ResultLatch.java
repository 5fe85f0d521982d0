/*
 * A CountDownLatch that also carries a status and a result code, so a released waiter can tell why
 * it was woken. Both setters return the latch for chaining; the defaults are LATCH_OK and 0.
 */
package com.valravik.manager;

import java.util.concurrent.CountDownLatch;

class ResultLatch extends CountDownLatch {
    private LatchStatus status = LatchStatus.LATCH_OK;
    private int resultCode = 0;

    enum LatchStatus {
        LATCH_OK, SCAN_RESUMED, SCAN_PAUSED, SCAN_TERMINATED
    }

    ResultLatch(int count) {
        super(count);
    }

    int getResultCode() {
        return resultCode;
    }

    LatchStatus getStatus() {
        return status;
    }

    ResultLatch setResultCode(int code) {
        resultCode = code;
        return this;
    }

    ResultLatch setStatus(LatchStatus newStatus) {
        status = newStatus;
        return this;
    }
}
