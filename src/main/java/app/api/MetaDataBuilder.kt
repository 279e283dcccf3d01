/*
 * Builds the metadata record sent with a verification and hands it to the
 * SubmitVerificationAction. As a VerifyCallback it runs on each call with the IPv4 and IPv6
 * addresses, either of which may be null. It adds the current GMT time, the stored coordinates,
 * platform and device details, and values from SessionData.
 */
package app.api

import android.os.Build
import app.model.SubmitVerificationAction
import app.passport.SdkConfig
import app.passport.SessionData
import rentabex.verify.sdk.model.Location
import rentabex.verify.sdk.model.MetaDataModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

typealias VerifyCallback = (String?, String?) -> Unit

class MetaDataBuilder(
    val latitude: Double,
    val longitude: Double,
    val onMetaData: SubmitVerificationAction
) : VerifyCallback {

    override fun invoke(ipv4Address: String?, ipv6Address: String?) {
        val time = Calendar.getInstance().time
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        formatter.timeZone = TimeZone.getTimeZone("GMT")
        val formattedDate = formatter.format(time) ?: ""
        val loc = Location(
            latitude = latitude,
            longitude = longitude
        )
        val meta = MetaDataModel(
            formattedDate,
            loc,
            ipv4Address,
            ipv6Address,
            "Android",
            Build.VERSION.RELEASE,
            SessionData.getInstance().deviceName,
            Build.MODEL,
            if (SessionData.getInstance().documentNumber.equals(
                    "f", true
                )
            ) "Female" else "Male",
            SdkConfig.extraData
        )
        onMetaData.invoke(meta)

    }
}
