package com.valravik.health.at.home;

/**
 * Callback that receives a patient.
 */
public interface PcdResultListener {

    /**
     * @param result the patient
     */
    void onResult(final Contact result);
}
