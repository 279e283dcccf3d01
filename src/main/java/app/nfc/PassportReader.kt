package app.nfc

import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFileUtil

/** Talks to the document's chip through jmrtd: applet selection, BAC, data group reads. */
class PassportReader(cardService: CardService) {
    private val service = PassportService(
        cardService,
        PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
        PassportService.DEFAULT_MAX_BLOCKSIZE,
        false,
        false
    )

    fun open() {
        service.open()
    }

    fun selectApplet() {
        service.sendSelectApplet(false)
    }

    fun performBac(bacKey: BACKey) {
        service.doBAC(bacKey)
    }

    /** The encoded bytes of data group [number], read over secure messaging. */
    fun readDataGroup(number: Int): ByteArray? =
        service.getInputStream(LDSFileUtil.lookupFIDByDataGroupNumber(number)).use { it.readBytes() }
}
