/*
 * Decodes a JSON "data" object that maps each key to a list of LookupNode entries.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class LookupRst(
    @SerialName("data") val map: Map<String, List<LookupNode>>
)
