/*
 * A serializable node holding red_code, inter_tm and inter_range. Every field has a default, so
 * missing keys decode to zero or an empty array.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
class RedCodeNode(
    val red_code: Int = 0,
    val inter_tm: Int = 0,
    val inter_range: IntArray = IntArray(0),
) {
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RedCodeNode

        if (red_code != other.red_code) return false
        if (inter_tm != other.inter_tm) return false
        // IntArray equality is by identity, so the contents are compared element by element.
        // hashCode and toString follow the same contents-based rule.
        if (!inter_range.contentEquals(other.inter_range)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = red_code
        result = 31 * result + inter_tm
        result = 31 * result + inter_range.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "RedCodeNode(red_code=$red_code, inter_tm=$inter_tm, inter_range=${inter_range.contentToString()})"
    }
}
