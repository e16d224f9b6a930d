package com.dorsazo.server.base

import android.os.Parcel
import android.os.Parcelable

import ashy.earl.common.safeparcel.SafeParcelWriter
import ashy.earl.common.safeparcel.SafeParcelable

/**
 * Base class whose subclasses write each field inside a single writeTo block, tagged with a field
 * id.
 */
abstract class KSafeParcelable :  SafeParcelable {

    fun writeTo(parcel: Parcel, writer: Parcel.() -> Any?) {
        // writeEnd closes the block started at pos, so every field must be written inside writer
        // to fall between the two calls.
        val pos = SafeParcelWriter.writeStart(parcel)
        writer.invoke(parcel)
        SafeParcelWriter.writeEnd(parcel, pos)
    }

    fun Parcel.writeSafeString(fieldId: Int, value: String?) {
        SafeParcelWriter.writeString(this, fieldId, value)
    }

    fun Parcel.writeSafeStringList(fieldId: Int, value: List<String>?) {
        SafeParcelWriter.writeStringList(this, fieldId, value)
    }

    /**
     * A null list is passed straight through to SafeParcelWriter.
     */
    fun <T : Parcelable> Parcel.writeSafeParcelableList(
        fieldId: Int,
        value: List<T>?,
        parcelableFlag: Int = 0
    ) {
        SafeParcelWriter.writeParcelableList(this, fieldId, value, parcelableFlag)
    }

    fun Parcel.writeSafeInt(fieldId: Int, value: Int) {
        SafeParcelWriter.writeInt(this, fieldId, value)
    }

    fun Parcel.writeSafeLong(fieldId: Int, value: Long) {
        SafeParcelWriter.writeLong(this, fieldId, value)
    }

    fun Parcel.writeSafeBoolean(fieldId: Int, value: Boolean) {
        SafeParcelWriter.writeBoolean(this, fieldId, value)
    }

    fun Parcel.writeSafeDouble(fieldId: Int, value: Double) {
        SafeParcelWriter.writeDouble(this, fieldId, value)
    }

    fun <T: Parcelable> Parcel.writeParcelable(fieldId: Int, value: T?, parcelableFlag: Int = 0) {
        SafeParcelWriter.writeParcelable(this, fieldId, value, parcelableFlag)
    }

    fun Parcel.writeSafeStringStringMap(fieldId: Int, value: Map<String, String>) {
        SafeParcelWriter.writeStringStringMap(this, fieldId, value)
    }

    /**
     * 0 means no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object
}
