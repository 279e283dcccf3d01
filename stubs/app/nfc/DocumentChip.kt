// Stand-in for the contactless chip of an identity document (ICAO 9303 LDS application): it holds
// the document's data groups and answers SELECT, GET CHALLENGE, MUTUAL AUTHENTICATE (Basic Access
// Control with the key of its MRZ) and secure-messaging SELECT FILE / READ BINARY, the APDUs a
// reader sends through the IsoDep of the tag.
package app.nfc

import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVInputStream
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.params.KeyParameter
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.lds.LDSFileUtil
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class DocumentChip(
    documentNumber: String,
    dateOfBirth: String,
    dateOfExpiry: String,
    private val dataGroups: Map<Int, ByteArray>,
) {
    private val bacSeed = BACKey(documentNumber, dateOfBirth, dateOfExpiry).key
    private val random = SecureRandom()
    private var challenge: ByteArray? = null
    private var sessionEnc: SecretKey? = null
    private var sessionMac: SecretKey? = null
    private var ssc = 0L
    private var selected: ByteArray? = null

    /**
     * Any instruction other than SELECT, GET CHALLENGE and MUTUAL AUTHENTICATE that arrives
     * without secure messaging gets 6982. A chip that also offers PACE would instead accept its
     * MSE:Set AT command.
     */
    fun transceive(apdu: ByteArray): ByteArray {
        val command = CommandAPDU(apdu)
        if ((command.cla and 0x0C) == 0x0C) return secured(apdu, command)
        return when (command.ins) {
            0xA4 -> if (command.data.contentEquals(AID)) OK else NOT_FOUND
            0x84 -> ByteArray(8).also { random.nextBytes(it); challenge = it } + OK
            0x82 -> mutualAuthenticate(command.data)
            else -> SECURITY_NOT_SATISFIED
        }
    }

    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val enc = Util.deriveKey(bacSeed, Util.ENC_MODE)
        val mac = Util.deriveKey(bacSeed, Util.MAC_MODE)
        val eIfd = data.copyOfRange(0, 32)
        if (!mac(mac, eIfd).contentEquals(data.copyOfRange(32, 40))) return SECURITY_NOT_SATISFIED
        val s = crypt(Cipher.DECRYPT_MODE, enc, eIfd)
        val rndIfd = s.copyOfRange(0, 8)
        val rndIcc = challenge ?: return SECURITY_NOT_SATISFIED
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return SECURITY_NOT_SATISFIED
        val kIcc = ByteArray(16).also { random.nextBytes(it) }
        val eIcc = crypt(Cipher.ENCRYPT_MODE, enc, rndIcc + rndIfd + kIcc)
        val seed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        sessionEnc = Util.deriveKey(seed, Util.ENC_MODE)
        sessionMac = Util.deriveKey(seed, Util.MAC_MODE)
        ssc = (rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        return eIcc + mac(mac, eIcc) + OK
    }

    private fun secured(apdu: ByteArray, command: CommandAPDU): ByteArray {
        val enc = sessionEnc ?: return SECURITY_NOT_SATISFIED
        val mac = sessionMac!!
        val data = command.data
        val objects = HashMap<Int, ByteArray>()
        val tlv = TLVInputStream(data.inputStream())
        var macStart = 0
        while (tlv.available() > 0) {
            val tag = tlv.readTag()
            tlv.readLength()
            if (tag == 0x8E) macStart = data.size - tlv.available() - 2
            objects[tag] = tlv.readValue()
        }
        ssc++
        val macInput = Util.pad(apdu.copyOfRange(0, 4), 8) + data.copyOfRange(0, macStart)
        // On a wrong MAC this chip answers a bare 6982 and keeps its session keys and counter.
        // ICAO 9303 has the chip abort secure messaging when it detects such an error.
        if (!mac(mac, sscBytes() + macInput).contentEquals(objects[0x8E])) return SECURITY_NOT_SATISFIED
        val input = objects[0x87]?.let { Util.unpad(crypt(Cipher.DECRYPT_MODE, enc, it.copyOfRange(1, it.size))) }
        var answer: ByteArray? = null
        var status = OK
        when (command.ins) {
            0xA4 -> {
                val fid = ((input!![0].toInt() and 0xFF) shl 8) or (input[1].toInt() and 0xFF)
                selected = dataGroups[runCatching { LDSFileUtil.lookupDataGroupNumberByFID(fid.toShort()) }.getOrDefault(-1)]
                if (selected == null) status = NOT_FOUND
            }
            0xB0 -> {
                val file = selected ?: return NOT_FOUND
                val offset = (command.p1 shl 8) or command.p2
                val le = objects[0x97]?.let { b -> b.fold(0) { acc, x -> (acc shl 8) or (x.toInt() and 0xFF) } } ?: 0
                if (offset >= file.size) status = WRONG_OFFSET
                else answer = file.copyOfRange(offset, minOf(file.size, offset + if (le == 0) 256 else le))
            }
            else -> status = SECURITY_NOT_SATISFIED
        }
        if (status !== OK) return status
        val body = ByteArrayOutputStream()
        answer?.let {
            val encrypted = byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, enc, Util.pad(it, 8))
            body.write(0x87)
            body.write(length(encrypted.size))
            body.write(encrypted)
        }
        body.write(byteArrayOf(0x99.toByte(), 2) + OK)
        ssc++
        val responseMac = mac(mac, sscBytes() + body.toByteArray())
        return body.toByteArray() + byteArrayOf(0x8E.toByte(), 8) + responseMac + OK
    }

    private fun sscBytes() = ByteArray(8) { (ssc shr (56 - 8 * it)).toByte() }

    private fun length(size: Int) = if (size < 0x80) byteArrayOf(size.toByte()) else byteArrayOf(0x81.toByte(), size.toByte())

    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").run {
            init(mode, key, IvParameterSpec(ByteArray(8)))
            doFinal(data)
        }

    private fun mac(key: SecretKey, data: ByteArray): ByteArray {
        val mac = ISO9797Alg3Mac(DESEngine())
        mac.init(KeyParameter(key.encoded))
        val padded = Util.pad(data, 8)
        mac.update(padded, 0, padded.size)
        return ByteArray(8).also { mac.doFinal(it, 0) }
    }

    private companion object {
        val AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        val OK = byteArrayOf(0x90.toByte(), 0)
        val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        val WRONG_OFFSET = byteArrayOf(0x6B, 0)
        val SECURITY_NOT_SATISFIED = byteArrayOf(0x69, 0x82.toByte())
    }
}
