/*
 * A serializable record of an environment's two names and its base URLs that converts to
 * EnvInfo.Env, adding NTP servers picked by name. Equality and hashing use all three fields.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
class OldEnv(
    private val name_en: String,
    private val name_cn: String,
    private val base_url: List<String>,
) {

    fun toEnv(): EnvInfo.Env {
        return EnvInfo.Env(
            this.name_en,
            this.name_cn,
            this.base_url,
            this.ntpServers(),
        )
    }

    fun ntpServers(): List<String> {
        // Only an exact match on name_en picks the first server pair. Every other name, including
        // an empty one, gets the three-entry list.
        return if (name_en == "wanda") {
            listOf("10.0.5.55", "10.0.5.56")
        } else {
            listOf("ts.timesource.example", "cn.pool.ntp.org", "pool.ntp.org")
        }
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OldEnv) return false

        if (this.name_en != other.name_en) return false
        if (this.name_cn != other.name_cn) return false
        if (this.base_url != other.base_url) return false

        return true
    }

    /**
     * Combines the three field hashes with multiplier 31, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = name_en.hashCode()
        result = 31 * result + name_cn.hashCode()
        result = 31 * result + base_url.hashCode()
        return result
    }

    override fun toString(): String {
        return "OldEnv(name_en=$name_en, name_cn=$name_cn, base_url=$base_url)"
    }
}
