package app.passport

import android.os.Parcel
import android.os.Parcelable

class ParcelCreator : Parcelable.Creator<ParcelData?> {
    override fun createFromParcel(pc: Parcel): ParcelData {
        return ParcelData(pc)
    }

    override fun newArray(size: Int): Array<ParcelData?> {
        // Per the Parcelable contract, the array is filled with nulls for the caller to populate.
        return arrayOfNulls(size)
    }
}
