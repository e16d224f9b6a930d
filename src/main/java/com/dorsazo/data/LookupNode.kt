/*
 * Holds one node entry decoded from JSON by kotlinx.serialization, with the snake_case keys mapped
 * to properties through SerialName. Every property has a default, so absent keys decode to empty
 * strings or zero ports. toNode converts the entry to a Lookup.Node under a name the caller
 * supplies.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class LookupNode(
    private val name: String = "",
    @SerialName("node_id") private val id: String = "",
    @SerialName("ip_addr") val ip: String = "",
    private val port: Int = 0,
    @SerialName("base_url") val baseUrl: String = "",
    @SerialName("c_domain") private val cDomain: String = "",
    @SerialName("c_host") private val cHost: String = "",
    @SerialName("c_port") private val cPort: Int = 0,
) {

    /**
     * The name argument replaces the stored name, and the other seven values are passed by
     * position, so their order must match the Lookup.Node constructor's parameters.
     */
    fun toNode(name: String): Lookup.Node {
        return Lookup.Node(
            name,
            this.id,
            this.ip,
            this.port,
            this.baseUrl,
            this.cDomain,
            this.cHost,
            this.cPort
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LookupNode) return false

        if (name != other.name) return false
        if (id != other.id) return false
        if (ip != other.ip) return false
        if (port != other.port) return false
        if (baseUrl != other.baseUrl) return false
        if (cDomain != other.cDomain) return false
        if (cHost != other.cHost) return false
        if (cPort != other.cPort) return false

        return true
    }

    /**
     * Combines the same eight fields that equals checks, using a 31 multiplier, so equal nodes
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + ip.hashCode()
        result = 31 * result + port.hashCode()
        result = 31 * result + baseUrl.hashCode()
        result = 31 * result + cDomain.hashCode()
        result = 31 * result + cHost.hashCode()
        result = 31 * result + cPort.hashCode()
        return result
    }

    override fun toString(): String {
        return """LookupNode(name=$name, id=$id, ip=$ip, port=$port, baseUrl=$baseUrl, cDomain=$cDomain, cHost=$cHost, cPort=$cPort)"""
    }
}
