/*
 * Holds a hash read from storage next to one computed locally, with value equality over the
 * contents of both byte arrays; toString leads with whether they match, then shows both as hex.
 */
package app.passport

import java.io.Serializable
import java.util.Arrays
import net.sf.scuba.util.Hex

class HashResult(val storedHash: ByteArray, val computedHash: ByteArray?) :
    Serializable {
    override fun toString(): String {
        return "HashResult [" + Arrays.equals(
            storedHash,
            computedHash
        ) + ", stored: " + Hex.bytesToHexString(storedHash) + ", computed: " + Hex.bytesToHexString(
            computedHash
        )
    }

    /**
     * Content-based to match equals, so two results whose arrays hold the same bytes give the same
     * code.
     */
    override fun hashCode(): Int {
        var result = 11
        result += 3 * Arrays.hashCode(storedHash)
        result += 5 * Arrays.hashCode(computedHash)
        return result
    }

    override fun equals(obj: Any?): Boolean {
        if (obj == null) {
            return false
        }
        if (obj === this) {
            return true
        }
        // An exact class match rather than an is-check, so a subclass instance never equals a
        // HashResult.
        if (obj.javaClass != this::class.java) {
            return false
        }
        val other = obj as HashResult
        return Arrays.equals(other.computedHash, computedHash) && Arrays.equals(
            other.storedHash,
            storedHash
        )
    }
}
