/*
 * Decodes a serialized reply carrying "rst" plus optional "error_code" and "error_msg", which
 * default to 0 and empty when absent.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Rst(
        val rst: String,
        @SerialName("error_code")
        val errorCode: Int = 0,
        @SerialName("error_msg")
        val errorMsg: String = "",

        @SerialName("req_method")
        private val method: String = "",
)
