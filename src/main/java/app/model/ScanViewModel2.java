package app.model;

import androidx.lifecycle.MutableLiveData;

/** Observable UI state that can be reset to its defaults. */
public final class ScanViewModel2 {

    public final MutableLiveData isLoading;
    public final MutableLiveData errorMessage;
    public final MutableLiveData result;
    public final MutableLiveData hasPermission;
    public final MutableLiveData isScanning;
    public final MutableLiveData isConnected;
    public final MutableLiveData isPaused;
    public final MutableLiveData isSuccess;
    public final MutableLiveData statusText;
    public final MutableLiveData detailText;

    public ScanViewModel2() {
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
    }
}
