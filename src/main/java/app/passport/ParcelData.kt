/*
 * Parcelable that carries one byte array.
 */
package app.passport

import android.os.Parcel
import android.os.Parcelable

/** Bytes carried through a Parcel. */
class ParcelData(parcel: Parcel) : Parcelable {
    /**
     * Read in the constructor, and written back unchanged, so the bytes survive a round trip.
     */
    val data: ByteArray? = parcel.createByteArray()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(data)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }
}
