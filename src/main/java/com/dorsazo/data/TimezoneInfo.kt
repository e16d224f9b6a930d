/*
 * Pairs a network token with zone entries that get looks up by source.
 */
package com.dorsazo.data

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class TimezoneInfo(
    val networkToken: String = "",
    val zoneInfos: List<ZoneInfo> = emptyList()
) {
    companion object {
        private val EMPTY = TimezoneInfo()
    }

    /**
     * The first match wins, and the result is null when none matches.
     */
    fun get(source: String) = zoneInfos.find { source == it.source }
}
