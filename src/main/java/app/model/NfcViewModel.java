/*
 * LiveData holder for the chip reading screen. Reads use the public fields or the matching
 * getters, which return the same objects. The main thread calls disableRead, while the post
 * methods can be called from the reader's thread.
 */
package app.model;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;

/** State of the chip reading screen; the reader posts its progress, errors and results here. */
public final class NfcViewModel {

    /**
     * Text fields start as "", so observers get a non-null value right away.
     */
    public final MutableLiveData<String> documentType = new MutableLiveData<>("");
    public final MutableLiveData<String> documentNumber = new MutableLiveData<>("");
    public final MutableLiveData<String> birthDate = new MutableLiveData<>("");
    public final MutableLiveData<String> expiryDate = new MutableLiveData<>("");
    /**
     * Reading starts enabled; only disableRead turns it off.
     */
    public final MutableLiveData<Boolean> readEnabled = new MutableLiveData<>(Boolean.TRUE);
    public final MutableLiveData<Boolean> isConnected = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<Boolean> isNfcStarted = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<Boolean> isReadCompleted = new MutableLiveData<>(Boolean.FALSE);
    /**
     * Percentage as posted by the reader, from 0.
     */
    public final MutableLiveData<Integer> progress = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> maxRetries = new MutableLiveData<>(0);
    /**
     * error and photo start without a value, so observers see nothing until the first post.
     */
    public final MutableLiveData<String> error = new MutableLiveData<>();
    public final MutableLiveData<Bitmap> photo = new MutableLiveData<>();

    public MutableLiveData<String> getDocumentType() {
        return documentType;
    }

    public MutableLiveData<String> getDocumentNumber() {
        return documentNumber;
    }

    public MutableLiveData<String> getBirthDate() {
        return birthDate;
    }

    public MutableLiveData<String> getExpiryDate() {
        return expiryDate;
    }

    public MutableLiveData<Boolean> getReadEnabled() {
        return readEnabled;
    }

    /**
     * Uses setValue, so it must run on the main thread.
     */
    public void disableRead() {
        readEnabled.setValue(Boolean.FALSE);
    }

    /**
     * postValue works from any thread, but quick successive updates can merge into the last one.
     */
    public void postProgress(int percentage) {
        progress.postValue(percentage);
    }

    public void postError(String message) {
        error.postValue(message);
    }

    /**
     * Only sets the flag to true; nothing in this class resets it.
     */
    public void markComplete() {
        isReadCompleted.postValue(Boolean.TRUE);
    }
}
