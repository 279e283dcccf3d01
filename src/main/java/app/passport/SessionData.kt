/*
 * Keeps one shared, mutable record of a document verification session: fields read from the
 * document and its chip, captured images, uploaded artifact keys and the liveness score. The
 * shared instance comes from getInstance. Companion helpers, which read no instance state, save
 * bitmaps to the cache, collect IP addresses and reformat dates, and some instance methods simply
 * delegate to them.
 */
package app.passport

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale

class SessionData {
    var sessionId: String? = null
    var documentNumber: String = ""
    var fullName: String? = null
    var gender: String? = null
    var birthDate: String? = null
    var nationality: String? = null
    var expiryDate: String? = null
    var issuingAuthority: String? = null
    var address: String? = null
    var errorMessage: String? = null
    var thumbnail: ByteArray? = null
    var phone: String? = null
    var email: String? = null

    var faceImage: ByteArray? = null
    var signatureImage: ByteArray? = null
    var fingerprint: ByteArray? = null
    var nameData: ByteArray? = null

    var raw: ByteArray? = null
    var dg1: ByteArray? = null
    var dg11: ByteArray? = null
    var dg13: ByteArray? = null
    var dg10: ByteArray? = null

    // The chip's data groups as the reader stores them: DG1, DG2 (face image), DG10
    var personData: ByteArray?
        get() = dg1
        set(value) { dg1 = value }
    /**
     * Like personData, these properties store nothing themselves: writing faceData replaces
     * faceImage, and writing addressData replaces dg10.
     */
    var faceData: ByteArray?
        get() = faceImage
        set(value) { faceImage = value }
    var addressData: ByteArray?
        get() = dg10
        set(value) { dg10 = value }

    fun saveBitmapToFile(bitmap: Bitmap, context: Context): File = saveBitmapToCache(bitmap, context)

    fun formatDate(dateStr: String): String? = Companion.formatDate(dateStr)

    fun finishActivity(activity: Activity) {
        activity.finish()
    }


    // The scan: the document type, the captured document image and the cropped ID card image
    var selectedDocument: String? = null
    var capturedImage: ByteArray? = null
    var idImageBytes: ByteArray? = null
    fun setFullImage(bytes: ByteArray) { capturedImage = bytes }
    fun setCropImage(bytes: ByteArray) { idImageBytes = bytes }

    var version = 0

    val deviceName: String get() = Companion.deviceName
    val session: String? get() = sessionId
    var livenessScore: Double = 0.0

    /**
     * Insertion-ordered; saving a type again replaces its key but keeps the type's original
     * position.
     */
    val artifacts = LinkedHashMap<ArtifactType, String?>()

    val artifactTypes = listOf(ArtifactType.FRONT_IMAGE, ArtifactType.BACK_IMAGE, ArtifactType.FACE_IMAGE, ArtifactType.NFC_IMAGE, ArtifactType.LIVENESS_IMAGE, ArtifactType.SIGNATURE_IMAGE)

    /**
     * Matches the string against the type strings of artifactTypes; an unknown string is only
     * logged, and a known one overwrites any earlier key for that type.
     */
    fun saveArtifact(fileKey: String, artifactType: String) {
        val type = artifactTypes.firstOrNull { it.type == artifactType }
        type?.let {
            artifacts[it] = fileKey
            println("artifact saved.  type: $artifactType  :: file key ::$fileKey")
        } ?: run {
            println("Invalid artifact type: $artifactType")
        }
    }

    fun getArtifact(artifactType: ArtifactType): String? {
        return artifacts[artifactType]
    }


    companion object {
        @Volatile
        @JvmField var sharedInstance: SessionData? = null

        @JvmStatic
        fun getInstance() : SessionData {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from both creating one.
            return sharedInstance ?: synchronized(this) {
                val instance = sharedInstance ?: SessionData()
                sharedInstance = instance
                instance
            }
        }

        /** The same singleton under the names its callers use. */
        val holder = SessionDataHolder()
        /**
         * JvmName makes Java see this getter as instance(), which avoids a clash with the
         * getInstance function that already holds that JVM name.
         */
        @get:JvmName("instance")
        val instance: SessionData get() = getInstance()

        var customerVerificationSession: CustomerVerificationSession? = null

        // API key for release builds, "staging" otherwise
        val appKey: String get() {
            return if ("release".equals(BuildConfig.BUILD_TYPE, ignoreCase = true)) {
                "YOUR_API_KEY"
            } else {
                "staging"
            }
        }

        val deviceName: String get() = Build.BRAND + "_" + Build.MODEL
        fun saveBitmapToCache(bitmap: Bitmap, context: Context): File {
            // The name carries the current millisecond, so calls made in different milliseconds
            // get distinct files. PNG is lossless, so the quality of 100 is ignored.
            val file = File(context.cacheDir, "upload_image_${System.currentTimeMillis()}.png")
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
            return file
        }

        /**
         * Returns the first IPv4 and the first IPv6 address found on interfaces that are up and
         * not loopback, in the order the platform lists them; either is null when none is found.
         */
        fun getNetworkAddresses(sessionData: SessionData): Pair<String?, String?> {
            var ipv4Address: String? = null
            var ipv6Address: String? = null

            try {
                val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    if (!intf.isUp || intf.isLoopback) continue
                    val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                    for (addr: InetAddress in addrs) {
                        if (!addr.isLoopbackAddress) {
                            val sAddr: String? = addr.hostAddress
                            // A colon marks IPv6; a null host address counts as IPv4 and leaves
                            // ipv4Address null for a later address to fill.
                            val isIPv4: Boolean = sAddr == null || !sAddr.contains(":")
                            if (isIPv4) {
                                if (ipv4Address == null) {
                                    ipv4Address = sAddr
                                }
                            } else {
                                if (ipv6Address == null) {
                                    // Strip the scope ID if it exists (e.g., fe80::1%wlan0 -> fe80::1)
                                    ipv6Address = sAddr!!.split('%')[0]
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                // Any failure while enumerating is printed and swallowed; addresses found before
                // it are still returned.
                ex.printStackTrace()
            }

            return Pair(ipv4Address, ipv6Address)
        }


        /**
         * Turns an eight-digit year-month-day string into the dashed yyyy-MM-dd form; input whose
         * start does not parse makes parse throw ParseException rather than return null.
         */
        fun formatDate(dateStr: String): String? {
            val inputFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
            val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

            val date = inputFormat.parse(dateStr)
            return if (date != null) outputFormat.format(date) else null
        }
    }
}
