package app.model;

import androidx.lifecycle.MutableLiveData;
import app.passport.SessionData;

/**
 * State of the document scan: what the MRZ parsers read from the frames, what the camera screen
 * shows, and what the NFC step reads back (document type, number, dates). Several names of the
 * callers stand for one value; each getter says which.
 */
public class CameraViewModel {

    // Document and MRZ fields
    private final MutableLiveData<String> selectedDocument = new MutableLiveData<>();
    private final MutableLiveData<String> documentNumber = new MutableLiveData<>();
    private final MutableLiveData<String> birthDate = new MutableLiveData<>();
    private final MutableLiveData<String> expiryDate = new MutableLiveData<>();
    /**
     * Kept apart from expiryDate: setExpiryDate never writes it, and release leaves it as it is.
     */
    private final MutableLiveData<String> passportExpiryDate = new MutableLiveData<>();

    // Parser progress
    private final MutableLiveData<Boolean> cameraReady = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> documentDetected = new MutableLiveData<>(false);
    /**
     * The three needed flags start true and release sets them back to true, so a new scan asks for
     * every field again.
     */
    private final MutableLiveData<Boolean> documentNumberNeeded = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> line2Needed = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> nameNeeded = new MutableLiveData<>(true);
    /**
     * True until an MRZ is seen. onDocumentDetected and onScanFinished clear it, and release sets
     * it back.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(true);
    /**
     * Has no start value, so observers get nothing before the first result; release resets it to
     * null, not to false.
     */
    private final MutableLiveData<Boolean> scanSuccess = new MutableLiveData<>();
    private final MutableLiveData<Boolean> readEnabled = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> verifyEnabled = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> nfcSkipped = new MutableLiveData<>(false);

    // Card type read from the front side
    private final MutableLiveData<Boolean> textMode = new MutableLiveData<>();
    private final MutableLiveData<Boolean> identityCard = new MutableLiveData<>();
    private final MutableLiveData<Boolean> residentCard = new MutableLiveData<>();
    private final MutableLiveData<Boolean> cardKnown = new MutableLiveData<>();
    /**
     * Starts true and release does not reset it, so a card counts as having a back side until
     * something sets this to false.
     */
    private final MutableLiveData<Boolean> omanCard = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> scanPending = new MutableLiveData<>();

    // Screen
    private final MutableLiveData<Object> status = new MutableLiveData<>();
    private final MutableLiveData<String> bottomText = new MutableLiveData<>();
    private final MutableLiveData<String> warningMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> glareWarningVisible = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> capturing = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> processing = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showRetake = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showConfirm = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showLabel = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showPreview = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> showCaptureHint = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> analysisActive = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> backSide = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> flipAnimation = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> flash = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showStepOne = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> showStepTwo = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showStepThree = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showStepFour = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> complete = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> timer = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> dismiss = new MutableLiveData<>(false);
    /**
     * A plain field rather than LiveData: it is 0 until the first startTimer, and release does not
     * clear it.
     */
    private long startTime;

    // ---- Document type (also read as documentType and mrzLiveData) ----
    public MutableLiveData<String> getSelectedDocument() { return selectedDocument; }
    /**
     * All three getters return the same LiveData, so a value set through one reaches observers of
     * all of them.
     */
    public MutableLiveData<String> getDocumentType() { return selectedDocument; }
    public MutableLiveData<String> getMrzLiveData() { return selectedDocument; }

    // ---- Document number (the ID card parser reads it back as fullName) ----
    public MutableLiveData<String> getDocumentNumber() { return documentNumber; }
    public MutableLiveData<String> fullName() { return documentNumber; }
    public MutableLiveData<String> getFullNameData() { return documentNumber; }
    public void setDocumentNumber(String value) { documentNumber.setValue(value); }

    public MutableLiveData<String> getBirthDate() { return birthDate; }
    public MutableLiveData<String> birthDate() { return birthDate; }
    public MutableLiveData<String> getBirthDateData() { return birthDate; }
    public void setBirthDate(String value) { birthDate.setValue(value); }

    public MutableLiveData<String> getExpiryDate() { return expiryDate; }
    public MutableLiveData<String> expiryDate() { return expiryDate; }
    public MutableLiveData<String> getExpiryDateData() { return expiryDate; }
    public void setExpiryDate(String value) { expiryDate.setValue(value); }

    /** The passport parser's working value of the expiry date. */
    public MutableLiveData<String> getPassportExpiryDate() { return passportExpiryDate; }

    // ---- Parser progress ----
    /** The camera delivers frames with a document: the MRZ lines are parsed from then on. */
    public MutableLiveData<Boolean> getCameraReady() { return cameraReady; }
    public MutableLiveData<Boolean> isCameraReady() { return cameraReady; }

    /** Document in view (also the frame border's accent). */
    public MutableLiveData<Boolean> documentDetected() { return documentDetected; }
    public MutableLiveData<Boolean> getBorder() { return documentDetected; }

    /** An MRZ was seen: the document is in view and recognition is no longer waiting. */
    public void onDocumentDetected() {
        // These use setValue, so this must be called on the main thread. Observers see
        // documentDetected before the other two change.
        documentDetected.setValue(true);
        cameraReady.setValue(true);
        loading.setValue(false);
    }

    public MutableLiveData<Boolean> documentNumberNeeded() { return documentNumberNeeded; }
    public void setDocumentNumberNeeded(boolean value) { documentNumberNeeded.setValue(value); }
    public MutableLiveData<Boolean> line2Needed() { return line2Needed; }
    public void setLine2Needed(boolean value) { line2Needed.setValue(value); }
    public MutableLiveData<Boolean> nameNeeded() { return nameNeeded; }
    public void setNameNeeded(boolean value) { nameNeeded.setValue(value); }

    /** Waiting for an MRZ (also scanInProgress and the loader animation). */
    public MutableLiveData<Boolean> getLoading() { return loading; }
    public MutableLiveData<Boolean> getScanInProgress() { return loading; }
    public MutableLiveData<Boolean> getLoaderAnimation() { return loading; }

    /** The MRZ was read with all its fields (the screen's scan result). */
    public MutableLiveData<Boolean> getScanSuccess() { return scanSuccess; }
    public MutableLiveData<Boolean> getResult() { return scanSuccess; }
    public void setScanSucceeded(boolean value) { scanSuccess.setValue(value); }

    /** The chip may be read with the scanned MRZ. */
    public MutableLiveData<Boolean> getReadEnabled() { return readEnabled; }
    /**
     * Only sets the flag. Nothing in this class clears it, and release leaves it set.
     */
    public void startNfcScan() { readEnabled.setValue(true); }

    public MutableLiveData<Boolean> getVerifyEnabled() { return verifyEnabled; }
    public void onMrzParsed() { verifyEnabled.setValue(true); }

    /**
     * Clears only loading; documentDetected and cameraReady keep their values.
     */
    public void onScanFinished() { loading.setValue(false); }

    /** Stores the scanned document's type in the session. */
    public void saveSessionData() {
        // Reads the value at call time, so the document type must be set first; if none was set,
        // null is passed on.
        SessionData.Companion.getInstance().setSelectedDocument(selectedDocument.getValue());
    }

    public MutableLiveData<Boolean> getNfcSkipped() { return nfcSkipped; }

    // ---- Card type read from the front side ----
    /** The card type is known: the MRZ lines are parsed instead of the front text. */
    public MutableLiveData<Boolean> getIsTextMode() { return textMode; }
    public MutableLiveData<Boolean> getCardTypeDetectedData() { return textMode; }
    public MutableLiveData<Boolean> getIsIdCard() { return identityCard; }
    public MutableLiveData<Boolean> getIdentityCardData() { return identityCard; }
    public MutableLiveData<Boolean> getResidentCardData() { return residentCard; }
    public MutableLiveData<Boolean> getCardKnownData() { return cardKnown; }
    /** An Omani card (the SDK's card, unless its front text says otherwise): it has a back side to scan. */
    public MutableLiveData<Boolean> getOmanCardData() { return omanCard; }
    public MutableLiveData<Boolean> getHasBackSide() { return omanCard; }
    public MutableLiveData<Boolean> getScanPendingData() { return scanPending; }

    // ---- Screen ----
    /** Network state or the instruction text. */
    public MutableLiveData<Object> getStatus() { return status; }
    /**
     * A String here is shown as text by status observers, not taken as a network state.
     */
    public void setInstructionText(String text) { status.setValue(text); }
    public MutableLiveData<String> getBottomText() { return bottomText; }

    public MutableLiveData<String> getWarningMessage() { return warningMessage; }
    /**
     * Does not show the glare warning on its own; glareWarningVisible is a separate flag.
     */
    public void showMessage(String message) { warningMessage.setValue(message); }
    /** Glare warning shown (the screen's error). */
    public MutableLiveData<Boolean> getGlareWarningVisible() { return glareWarningVisible; }
    public MutableLiveData<Boolean> getError() { return glareWarningVisible; }

    public MutableLiveData<Boolean> getIsCapturing() { return capturing; }
    public MutableLiveData<Boolean> getCapture() { return capturing; }
    public void setCaptureInProgress(boolean value) { capturing.setValue(value); }

    public MutableLiveData<Boolean> getIsProcessing() { return processing; }
    public MutableLiveData<Boolean> getProcessing() { return processing; }
    public MutableLiveData<Boolean> getProgress() { return processing; }

    public MutableLiveData<Boolean> getShowRetake() { return showRetake; }
    public MutableLiveData<Boolean> getRetry() { return showRetake; }
    public MutableLiveData<Boolean> getShowConfirm() { return showConfirm; }
    public MutableLiveData<Boolean> getCaptureResult() { return showConfirm; }
    public MutableLiveData<Boolean> getShowLabel() { return showLabel; }
    public MutableLiveData<Boolean> getLabel() { return showLabel; }
    public MutableLiveData<Boolean> getShowPreview() { return showPreview; }
    public MutableLiveData<Boolean> getPreview() { return showPreview; }
    public MutableLiveData<Boolean> getShowCaptureHint() { return showCaptureHint; }
    public MutableLiveData<Boolean> getCaptureAnimation() { return showCaptureHint; }

    /** Frames are analysed. */
    public MutableLiveData<Boolean> getAnalysisActive() { return analysisActive; }
    /**
     * While false, frames are not analysed; release and the rescan button set it back to true.
     */
    public void setScanEnabled(boolean value) { analysisActive.setValue(value); }

    /** The back side is scanned: its MRZ half is cropped. */
    public MutableLiveData<Boolean> getIsBackSide() { return backSide; }
    public MutableLiveData<Boolean> getCropHalfRequired() { return backSide; }
    public MutableLiveData<Boolean> getCrop() { return backSide; }
    /**
     * One flag behind three names: the back-side scan, the half crop, and the back card picture.
     */
    public void setBackSideScan(boolean value) { backSide.setValue(value); }

    public MutableLiveData<Boolean> getOrientation() { return flipAnimation; }
    public void setFlipAnimation(boolean value) { flipAnimation.setValue(value); }

    public MutableLiveData<Boolean> getFlash() { return flash; }

    // Step indicators
    public MutableLiveData<Boolean> getShowStepOne() { return showStepOne; }
    public MutableLiveData<Boolean> getShowStepTwo() { return showStepTwo; }
    public MutableLiveData<Boolean> getShowStepThree() { return showStepThree; }
    public MutableLiveData<Boolean> stepThreeState() { return showStepThree; }
    public MutableLiveData<Boolean> getShowStepFour() { return showStepFour; }
    public void setStepOne(boolean value) { showStepOne.setValue(value); }
    public void setStepTwo(boolean value) { showStepTwo.setValue(value); }
    public void setStepThree(boolean value) { showStepThree.setValue(value); }
    /**
     * Nothing here sets this back to false; release does not touch the step indicators.
     */
    public void markDone() { showStepFour.setValue(true); }

    public MutableLiveData<Boolean> getComplete() { return complete; }
    public void setComplete(boolean value) { complete.setValue(value); }

    /** Started scan timer of the current side. */
    public MutableLiveData<Boolean> getTimer() { return timer; }
    public void startTimer() {
        // The time is stored before the flag goes true, so timer observers can read the new start.
        startTime = System.currentTimeMillis();
        timer.setValue(true);
    }
    public long startTime() { return startTime; }

    public MutableLiveData<Boolean> getDismiss() { return dismiss; }

    /** Clears the warning shown on the screen. */
    public void reset() {
        // The flag goes false before the message is cleared. The glare text reads the message in a
        // posted runnable, so it sees null.
        glareWarningVisible.setValue(false);
        warningMessage.setValue(null);
    }

    /**
     * Ends a scan: parser progress and the screen go back to their start; the document type, the
     * MRZ fields and the chip read flag stay for the NFC step.
     */
    public void release() {
        // Runs on the main thread like every setValue here. Observers are told in this order.
        cameraReady.setValue(false);
        documentDetected.setValue(false);
        documentNumberNeeded.setValue(true);
        line2Needed.setValue(true);
        nameNeeded.setValue(true);
        loading.setValue(true);
        // Null, not false, matches the start value, so a result handler that waits for true
        // ignores it.
        scanSuccess.setValue(null);
        textMode.setValue(null);
        // Also clears the glare warning and its message.
        reset();
        capturing.setValue(false);
        processing.setValue(false);
        showRetake.setValue(false);
        showConfirm.setValue(false);
        showLabel.setValue(false);
        // Frames are analysed again after a scan ends.
        analysisActive.setValue(true);
        backSide.setValue(false);
        flipAnimation.setValue(false);
        complete.setValue(false);
        timer.setValue(false);
    }
}
