/*
 * Decodes a serialized object whose "data" field maps string keys to lists of RedCodeNode.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedCodeRst(
        @SerialName("data")
        val map: Map<String, List<RedCodeNode>>,
)
