/*
 * Shares one lazily built lenient Json that ignores unknown keys and accepts NaN/Infinity.
 */
package com.dorsazo.server.base.util

import kotlinx.serialization.json.Json

private val nonstrictJson by lazy {
    Json {
        isLenient = true
        ignoreUnknownKeys = true
        allowSpecialFloatingPointValues = true
    }
}

val Json.nonstrict get() = nonstrictJson
