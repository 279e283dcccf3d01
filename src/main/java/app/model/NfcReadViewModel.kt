/*
 * Reads a document's chip from a tag's IsoDep. readTag drops any running read and builds a BAC key
 * from the document number, birth date and expiry date held in the NFC store. readDocument then
 * runs the reader's readPassport on the io scheduler. A non-null result posts the face image from
 * ImageStore, marks the store complete and opens the next screen. A thrown error posts its message
 * instead.
 */
package app.model

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.nfc.tech.IsoDep
import app.api.PassportNfcReader
import app.common.ImageStore
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.jmrtd.BACKey
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R

/** The chip reading screen's view model: runs the reader off the main thread and moves on. */
class NfcReadViewModel(
    private val nfcStore: NfcViewModel,
    private val context: Context,
    private val reader: PassportNfcReader,
) {
    val state: NfcViewModel get() = nfcStore
    val repository: PassportNfcReader get() = reader

    fun getScanState(): NfcViewModel = nfcStore

    /** Reads a passport's chip with the scanned MRZ's BAC key. */
    fun readTag(tag: Tag?) {
        // IsoDep.get gives null for a tag without IsoDep support, and then nothing is read.
        val isoDep = IsoDep.get(tag) ?: return
        stopReading()
        readDocument(isoDep, BACKey(state.documentNumber.value, state.birthDate.value, state.expiryDate.value))
    }

    fun readDocument(isoDep: IsoDep?, mrzInfo: BACKey) {
        // Keeping the read in the reader's disposables lets stopReading and cancelVerification end
        // it by clearing them; a null from readPassport counts as no read and nothing follows.
        reader.disposables.add(
            Single.fromCallable { reader.readPassport(isoDep!!, mrzInfo) != null }
                .subscribeOn(Schedulers.io())
                .subscribe({ read -> if (read) onRead() }, { e -> state.postError(e.message) })
        )
    }

    private fun onRead() {
        // With no observeOn, this callback runs on the io thread, so the photo is posted rather
        // than set.
        state.photo.postValue(ImageStore.shared.image)
        state.markComplete()
        openNextScreen()
    }

    /** Drops a running read; the next tag may be read. */
    fun stopReading() {
        reader.disposables.clear()
        state.readEnabled.value = true
    }

    fun skipNfc() {
        openNextScreen()
    }

    fun cancelVerification() {
        reader.disposables.clear()
        state.readEnabled.value = false
    }

    private fun openNextScreen() {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK; the
        // document type goes along under the doc_key string.
        val intent = Intent(context, SkipNfcLiveNessActivity::class.java)
            .putExtra(context.getString(R.string.doc_key), state.documentType.value)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
