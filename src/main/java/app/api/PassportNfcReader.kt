/*
 * Reads an ePassport chip over NFC. It opens a card service on the IsoDep tag, selects the applet,
 * authenticates with the BAC key, then reads data groups 1, 2, 4, 6, 10, 11 and 13 in that order.
 * Each raw result is stored in SessionData, and progress from 5 to 85 is posted to NfcViewModel. A
 * missing DG1 or DG2 ends the read with null, while the later groups only post an error and store
 * whatever came back. The face from DG2 is decoded to a bitmap and kept in ImageStore.shared; the
 * returned PassportReadResult carries no data itself.
 */
package app.api

import android.content.Context
import android.graphics.BitmapFactory
import android.nfc.tech.IsoDep
import android.util.Base64
import org.jmrtd.BACKey
import app.common.ImageStore
import app.model.NfcViewModel
import app.nfc.PassportImageParser
import app.nfc.PassportReader
import app.passport.PassportData
import app.passport.SessionData
import io.reactivex.disposables.CompositeDisposable
import net.sf.scuba.smartcards.CardService
import rentabex.verify.sdkNew.R

class PassportNfcReader(
    val nfcLiveData: NfcViewModel,
    private val context: Context
) {
    val passportData = PassportData()
    private val compositeDisposable = CompositeDisposable() // For managing RxJava subscriptions
    /**
     * These expose the same disposable set and view model under other names; this class adds
     * nothing to the set.
     */
    val disposables: CompositeDisposable get() = compositeDisposable
    val scanCallback: NfcViewModel get() = nfcLiveData

    fun readPassport(isoDep: IsoDep, bacKey: BACKey): PassportReadResult? {
        try {
            val cardService = CardService.getInstance(isoDep)
            cardService.open()

            val passportReader = PassportReader(cardService)
            passportReader.open()
            passportReader.selectApplet()
            // BAC has to succeed before any data group is read; a failure throws into the outer
            // catch, which posts the message and returns null.
            passportReader.performBac(bacKey)
            nfcLiveData.postProgress(5)

            val dg1Data = passportReader.readDataGroup(1)
            if (dg1Data == null) {
                nfcLiveData.postError(context.resources.getString(R.string.error_dg1_is_null))
                return null
            }
            SessionData.getInstance().personData = dg1Data

            nfcLiveData.postProgress(20)

            val dg2Data = passportReader.readDataGroup(2)

            if (dg2Data == null) {
                nfcLiveData.postError(context.resources.getString(R.string.error_dg2_is_null))
                return null
            }
            SessionData.getInstance().faceData = dg2Data
            val faceBase64 = PassportImageParser(SessionData.getInstance().faceData).parse()
            // Invalid Base64 throws into the outer catch; bytes that BitmapFactory cannot decode
            // give a null bitmap, which is still passed to store.
            var byteArray = Base64.decode(faceBase64, Base64.DEFAULT)
            var faceImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            ImageStore.shared.store(faceImage)
            nfcLiveData.postProgress(35)

            val dg4EncodedData = passportReader.readDataGroup(4)
            if (dg4EncodedData == null) {
                // Unlike DG1 and DG2, a missing DG4 or DG6 does not stop the read; the null is
                // stored and reading goes on.
                nfcLiveData.postError(context.resources.getString(R.string.error_dg4_is_null))
            }
            SessionData.getInstance().fingerprint = dg4EncodedData
            nfcLiveData.postProgress(50)

            val dg6EncodedData = passportReader.readDataGroup(6)
            if (dg6EncodedData == null) {
                nfcLiveData.postError(context.resources.getString(R.string.error_dg6_is_null))
            }
            SessionData.getInstance().nameData = dg6EncodedData
            nfcLiveData.postProgress(65)

            // DG10, DG11 and DG13 each get their own try, so an exception there skips only that
            // group and the read still returns a result.
            try {
                val dg10EncodedData = passportReader.readDataGroup(10)
                if (dg10EncodedData == null) {
                    nfcLiveData.postError(context.resources.getString(R.string.error_dg10_is_null))
                }
                SessionData.getInstance().addressData = dg10EncodedData
            } catch (e: Exception) {
                e.printStackTrace()
            }
            nfcLiveData.postProgress(75)
            try {
                val dg11EncodedData = passportReader.readDataGroup(11)
                if (dg11EncodedData == null) {
                    nfcLiveData.postError(context.resources.getString(R.string.error_dg11_is_null))
                }
                SessionData.getInstance().dg11 = dg11EncodedData
            } catch (e: Exception) {
                e.printStackTrace()
            }
            nfcLiveData.postProgress(85)
            try {
                val dg13EncodedData = passportReader.readDataGroup(13)
                if (dg13EncodedData == null) {
                    nfcLiveData.postError(context.resources.getString(R.string.error_dg13_is_null))
                }
                SessionData.getInstance().dg13 = dg13EncodedData
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            nfcLiveData.postError("An error occurred: ${e.message}")
            return null
        }

        return PassportReadResult()
    }
}
