/*
 * Holds one wallpaper record from the database and moves it between Android components as a
 * Parcelable. writeToParcel and createFromParcel must handle the fields in exactly the same order,
 * because a Parcel stores values by position only. The four image paths are stored relative and
 * become absolute URLs through computed properties on a fixed media host.
 */
package com.torrezo.livewallpaperbyha

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class DatabaseWallpaper(
    val wallpaperIdNr: Int,
    val wallpaperName: String,
    val category: String?,
    val wallpaperPreview: String, // Wird als relativer Pfad behandelt
    val wallpaperF: String,      // Wird als relativer Pfad behandelt
    val wallpaperT: String,      // Wird als relativer Pfad behandelt
    val wallpaperVt: String,     // Wird als relativer Pfad behandelt
    val dateColor: String?,
    val datePosX: Float?,
    val datePosY: Float?,
    val dateSize: Float?,
    val clockColor: String?,
    val clockPosX: Float?,
    val clockPosY: Float?,
    val clockSize: Float?,
    val layout: String?,
    val premium: Boolean = false,
    val tokenCost: Int = 0,
    val createdDate: Date?,
    val modificationDate: Date?,
    val viewed: Int = 0,
    val downloads: Int = 0,
    val dummy1: String? = null,
    val dummy2: String? = null,
    val dummy3: String? = null,
    val dummy4: String? = null
) : Parcelable {

    /**
     * Field order here is the wire format, so adding, removing or reordering a field needs the
     * same change in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(wallpaperIdNr)
        parcel.writeString(wallpaperName)
        parcel.writeString(category)
        parcel.writeString(wallpaperPreview)
        parcel.writeString(wallpaperF)
        parcel.writeString(wallpaperT)
        parcel.writeString(wallpaperVt)
        parcel.writeString(dateColor)
        // Parcel has no nullable float, so null is written as NaN and read back as null; a real
        // NaN position would also come back as null.
        parcel.writeFloat(datePosX ?: Float.NaN)
        parcel.writeFloat(datePosY ?: Float.NaN)
        parcel.writeFloat(dateSize ?: Float.NaN)
        parcel.writeString(clockColor)
        parcel.writeFloat(clockPosX ?: Float.NaN)
        parcel.writeFloat(clockPosY ?: Float.NaN)
        parcel.writeFloat(clockSize ?: Float.NaN)
        parcel.writeString(layout)
        // The boolean goes out as one byte (1 or 0), and the reader treats any non-zero byte as
        // true.
        parcel.writeByte(if (premium) 1 else 0)
        parcel.writeInt(tokenCost)
        // Dates travel through Java serialization, and a null date stays null.
        parcel.writeSerializable(createdDate)
        parcel.writeSerializable(modificationDate)
        parcel.writeInt(viewed)
        parcel.writeInt(downloads)
        parcel.writeString(dummy1)
        parcel.writeString(dummy2)
        parcel.writeString(dummy3)
        parcel.writeString(dummy4)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion object is named CREATOR because Android looks up a static field with that name
     * to rebuild Parcelables.
     */
    companion object CREATOR : Parcelable.Creator<DatabaseWallpaper> {
        override fun createFromParcel(parcel: Parcel): DatabaseWallpaper {
            // Arguments are matched to constructor parameters by position, and a null string for a
            // non-null field turns into an empty string.
            return DatabaseWallpaper(
                parcel.readInt(),
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readNullableFloat(),
                parcel.readNullableFloat(),
                parcel.readNullableFloat(),
                parcel.readString(),
                parcel.readNullableFloat(),
                parcel.readNullableFloat(),
                parcel.readNullableFloat(),
                parcel.readString(),
                parcel.readByte() != 0.toByte(),
                parcel.readInt(),
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<DatabaseWallpaper?> {
            return arrayOfNulls(size)
        }

        /**
         * Reverses the NaN sentinel written for the optional date and clock floats.
         */
        private fun Parcel.readNullableFloat(): Float? {
            val value = readFloat()
            return if (value.isNaN()) null else value
        }
    }

    // Hilfsmethoden für die Bild-URLs
    val previewUrl: String get() {
        return "https://wallpaper-media.example/$wallpaperPreview".replace("//", "/").replaceFirst("https:/", "https://")
    }

    /**
     * Builds the URL in the same way as previewUrl, from wallpaperF.
     */
    val wallpaperFUrl: String get() {
        return "https://wallpaper-media.example/$wallpaperF".replace("//", "/").replaceFirst("https:/", "https://")
    }

    /**
     * Builds the URL in the same way as previewUrl, from wallpaperT.
     */
    val wallpaperTUrl: String get() {
        return "https://wallpaper-media.example/$wallpaperT".replace("//", "/").replaceFirst("https:/", "https://")
    }

    /**
     * Builds the URL in the same way as previewUrl, from wallpaperVt.
     */
    val wallpaperVtUrl: String get() {
        return "https://wallpaper-media.example/$wallpaperVt".replace("//", "/").replaceFirst("https:/", "https://")
    }
}
