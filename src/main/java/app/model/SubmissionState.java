/*
 * Groups the LiveData values a screen observes while work runs, each starting at false, null or an
 * empty string. The two outcome fields are subclasses whose true value also stops the loader and
 * sets isSuccess, so one write updates three observers. reset returns every field to its starting
 * value, and resetState simply calls it.
 */
package app.model;

import androidx.lifecycle.MutableLiveData;

/** Observable UI state that can be reset to its defaults. */
public final class SubmissionState {

    public final MutableLiveData isLoading;
    public final MutableLiveData errorMessage;
    public final MutableLiveData result;
    public final MutableLiveData hasPermission;
    public final MutableLiveData isScanning;
    public final MutableLiveData isConnected;
    public final MutableLiveData isPaused;
    public final MutableLiveData isSuccess;
    public final MutableLiveData<String> statusText;
    public final MutableLiveData detailText;
    /** Set by the liveness check; no screen of this SDK runs one, so it stays false. */
    public final MutableLiveData<Boolean> livenessCompleted = new MutableLiveData<>(Boolean.FALSE);
    /** The submission's outcome: either one stops the loader; a failure clears isSuccess, which offers a retry. */
    public final MutableLiveData<Boolean> success = new Outcome(true);
    public final MutableLiveData<Boolean> failure = new Outcome(false);

    /**
     * Field initializers for livenessCompleted, success and failure run before this body, so
     * isLoading and isSuccess stay null until these lines finish; no outcome may be set to true
     * before construction ends.
     */
    public SubmissionState() {
        Boolean initial = Boolean.FALSE;
        this.isLoading = new MutableLiveData(initial);
        this.errorMessage = new MutableLiveData(null);
        this.result = new MutableLiveData(null);
        this.hasPermission = new MutableLiveData(initial);
        this.isScanning = new MutableLiveData(initial);
        this.isConnected = new MutableLiveData(initial);
        this.isPaused = new MutableLiveData(initial);
        this.isSuccess = new MutableLiveData(initial);
        this.statusText = new MutableLiveData("");
        this.detailText = new MutableLiveData("");
    }

    /**
     * Uses setValue, which LiveData accepts only on the main thread. success and failure are
     * cleared last and with false, so their extra writes to isLoading and isSuccess do not fire.
     */
    public final void reset() {
        this.isLoading.setValue(Boolean.FALSE);
        this.errorMessage.setValue(null);
        this.result.setValue(null);
        this.hasPermission.setValue(Boolean.FALSE);
        this.isScanning.setValue(Boolean.FALSE);
        this.isConnected.setValue(Boolean.FALSE);
        this.isPaused.setValue(Boolean.FALSE);
        this.isSuccess.setValue(Boolean.FALSE);
        this.statusText.setValue("");
        this.detailText.setValue("");
        this.livenessCompleted.setValue(Boolean.FALSE);
        this.success.setValue(Boolean.FALSE);
        this.failure.setValue(Boolean.FALSE);
    }

    public final void resetState() { reset(); }

    public final MutableLiveData<Boolean> getIsLoading() { return isLoading; }
    public final MutableLiveData<String> getErrorMessage() { return errorMessage; }
    public final MutableLiveData<String> getResult() { return result; }
    public final MutableLiveData<Boolean> getHasPermission() { return hasPermission; }
    public final MutableLiveData<Boolean> getIsScanning() { return isScanning; }
    public final MutableLiveData<Boolean> getIsConnected() { return isConnected; }
    public final MutableLiveData<Boolean> getIsPaused() { return isPaused; }
    public final MutableLiveData<Boolean> getIsSuccess() { return isSuccess; }
    public final MutableLiveData<String> getDetailText() { return detailText; }
    /**
     * Returns isPaused itself, so skip and pause share one observable value.
     */
    public final MutableLiveData<Boolean> getSkipState() { return isPaused; }
    /**
     * Exposes failure, which reads true only after a failed outcome is posted.
     */
    public final MutableLiveData<Boolean> getErrorOccurred() { return failure; }
    public final void setStatusText(String text) { statusText.setValue(text); }

    /**
     * On true it clears isLoading and copies its fixed flag into isSuccess: failure.setValue(true)
     * leaves both false, while success.setValue(true) makes isSuccess true.
     */
    private final class Outcome extends MutableLiveData<Boolean> {
        private final boolean succeeded;

        Outcome(boolean succeeded) {
            super(Boolean.FALSE);
            this.succeeded = succeeded;
        }

        @Override
        public void setValue(Boolean value) {
            super.setValue(value);
            // Only true has side effects; false, as in reset, and null change just this value.
            if (Boolean.TRUE.equals(value)) {
                SubmissionState.this.isLoading.setValue(Boolean.FALSE);
                SubmissionState.this.isSuccess.setValue(succeeded);
            }
        }
    }
}
