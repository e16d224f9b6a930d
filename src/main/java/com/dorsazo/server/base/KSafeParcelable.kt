/*
 * A base for Parcelables stored in the SafeParcel layout, where an object's fields sit inside a
 * start/end envelope and each field carries an id. Writing goes through writeTo or safeWrite: they
 * open the envelope, let a block write id-tagged fields with the Parcel extensions, then close it
 * at the saved position. Reading goes through a CREATOR from createParcelable. It builds a Reader
 * that consumes the envelope start, then lets the block pull field headers and values until the
 * end position.
 */
package com.dorsazo.server.base

import android.os.Parcel
import android.os.Parcelable

import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import ashy.earl.common.safeparcel.SafeParcelable

abstract class KSafeParcelable :  SafeParcelable {

    fun writeTo(parcel: Parcel, writer: Parcel.() -> Any?) {
        // writeEnd must get the position that writeStart returned, so that every field the block
        // writes falls inside this envelope.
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

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel helpers in the SafeParcel format: readers for `with(KSafeParcelable.Companion)`
     * blocks, writers for `with(parcel)` blocks, and createParcelable for CREATORs built on Reader.
     */
    companion object {
        fun Parcel.readStart(): Int = SafeParcelReader.readStart(this)

        fun Parcel.readSingleInt(): Int = SafeParcelReader.readSingleInt(this)

        fun Parcel.readString(header: Int): String? = SafeParcelReader.readString(this, header)

        fun Parcel.readInt(header: Int): Int = SafeParcelReader.readInt(this, header)

        fun Parcel.skip(header: Int) = SafeParcelReader.skip(this, header)

        fun Parcel.writeStart(): Int = SafeParcelWriter.writeStart(this)

        fun Parcel.writeString(fieldId: Int, value: String?) = SafeParcelWriter.writeString(this, fieldId, value)

        fun Parcel.writeInt(fieldId: Int, value: Int) = SafeParcelWriter.writeInt(this, fieldId, value)

        /**
         * Writes exactly as writeInt does, so the two names are interchangeable.
         */
        fun Parcel.writeInt32(fieldId: Int, value: Int) = SafeParcelWriter.writeInt(this, fieldId, value)

        fun Parcel.writeEnd(start: Int) = SafeParcelWriter.writeEnd(this, start)

        /**
         * Builds the same envelope as writeTo but needs no instance.
         */
        fun Parcel.safeWrite(block: Parcel.() -> Unit) {
            val start = writeStart()
            block()
            writeEnd(start)
        }

        /**
         * The block reads fields until dataPosition reaches endPosition; ending anywhere else
         * means the data is corrupt.
         */
        inline fun <reified T> createParcelable(crossinline read: Reader.() -> T): Parcelable.Creator<T> {
            return object : Parcelable.Creator<T> {
                override fun createFromParcel(parcel: Parcel): T {
                    val reader = Reader(parcel)
                    val ret = reader.read()
                    // Stopping short of endPosition, or going past it, throws a ReadException
                    // carrying that end position.
                    if (reader.dataPosition != reader.endPosition) {
                        throw SafeParcelReader.ReadException(reader.endPosition, parcel)
                    }
                    return ret
                }

                override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads one object: halfOfInt32 reads the next field header and gives its id, and int32,
     * string or skip() then consume that field.
     */
    class Reader(private val parcel: Parcel) {
        /**
         * Read in the constructor, so creating a Reader consumes the envelope start and must
         * happen with the parcel at the object's start.
         */
        val endPosition: Int = SafeParcelReader.readStart(parcel)
        /**
         * Holds the header of the most recent field. int32, string and skip all decode against it,
         * so halfOfInt32 must be read first for each field.
         */
        private var mHeader = 0

        val dataPosition: Int
            get() = parcel.dataPosition()

        val halfOfInt32: Int
            get() {
                mHeader = SafeParcelReader.readSingleInt(parcel)
                return SafeParcelReader.halfOf(mHeader)
            }

        val int32: Int
            get() = SafeParcelReader.readInt(parcel, mHeader)

        val string: String?
            get() = SafeParcelReader.readString(parcel, mHeader)

        fun skip() = SafeParcelReader.skip(parcel, mHeader)
    }
}
