/*
 * Turns a serialized environment description into an EnvInfo. Each node converts through its own
 * toEnv, and supported devices flagged isDefault are dropped before the rest are converted with
 * toDevice. Equality and hashing compare both lists by content.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
class Environment(private val nodes: List<OldEnv>,
                  private val supported_devices: List<SupportDevice>) {
    fun toEnv(): EnvInfo {
        // The default entries are removed before conversion, and the result is copied into a new
        // ArrayList for EnvInfo.
        val supportedDevices = supported_devices.filterNot { it.isDefault }
                .map { it.toDevice() }
        return EnvInfo(
                nodes.map { it.toEnv() },
                ArrayList(supportedDevices)
        )
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Environment) return false
        if (nodes != other.nodes) return false
        if (supported_devices != other.supported_devices) return false
        return true
    }
    override fun hashCode(): Int {
        var result = nodes.hashCode()
        result = 31 * result + supported_devices.hashCode()
        return result
    }
    override fun toString(): String {
        return "Environment(nodes=$nodes, supported_devices=$supported_devices)"
    }

}
