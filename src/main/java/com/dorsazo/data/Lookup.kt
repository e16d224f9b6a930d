/*
 * Holds name-resolution settings: a list of nodes plus delay values, serializable with kotlinx and
 * writable to an Android Parcel as numbered safe-parcel fields. `sortNodeOf` picks the nodes with
 * a given name, points each one's `sortStatus` at its per-method error counters, and orders them
 * fewest errors first with `NODE_SORTER`. The `report*Error` methods increment those counters
 * while holding the same `NODE_SORTER` lock, so counting never interleaves with a sort. Each
 * `CREATOR` reader skips unknown field ids and keeps defaults for absent fields.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import com.dorsazo.net.NetCoreException
import com.dorsazo.server.base.KSafeParcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 域名解析配置
 */
@Keep
@Serializable
data class Lookup(
    val nodes: List<Node>,
    val delay: Delay = Delay()
) : KSafeParcelable() {
    /**
     * Field ids 1 and 2 must match the ids that `CREATOR.createFromParcel` switches on, or the
     * fields are skipped on read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.writeStart(dest)
        SafeParcelWriter.writeParcelableList(dest, 1, nodes, 0)
        SafeParcelWriter.writeParcelable(dest, 2, delay, 0)
        SafeParcelWriter.writeEnd(dest, start)
    }

    /**
     * The lock stops counters changing between assigning `sortStatus` and sorting, and stops two
     * concurrent calls overwriting each other's `sortStatus`. Api errors are compared first: node
     * A (api 0, server 2) sorts before node B (api 1, server 0). Returns a new list, which is
     * empty when no node has the name.
     */
    fun sortNodeOf(name: String, method: String): List<Node> = synchronized(NODE_SORTER) {
        nodes.filter { it.name == name }
            .onEach { it.sortStatus = it.status(method) }
            .sortedWith(NODE_SORTER)
    }

    /**
     * Unlike `sortNodeOf`, this takes no lock, sets no `sortStatus` and keeps the list order.
     */
    fun nodeOf(name: String): List<Node> = nodes.filter { it.name == name }

    @Keep
    @Serializable
    data class Node(
        val name: String = "",
        val id: String = "",
        val ip: String = "",
        val port: Int = 0,
        @SerialName("base_url") @JvmField val baseUrl: String = "",
        @SerialName("c_domain") val cDomain: String = "",
        @SerialName("c_host") val cHost: String = "",
        @SerialName("c_port") val cPort: Int = 0
    ) : KSafeParcelable() {
        @Transient
        private val mStatus = HashMap<String, StatusOfMethod>()

        /**
         * `sortStatus` is replaced only by `sortNodeOf`; until then it is an instance with an
         * empty method name and zero counts.
         */
        @Transient
        internal var sortStatus = StatusOfMethod("")

        /**
         * Creates the counter entry for a method on first use. `HashMap` is not thread-safe; every
         * caller in this file runs it while holding the `NODE_SORTER` lock.
         */
        internal fun status(method: String) = mStatus.getOrPut(method) { StatusOfMethod(method) }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            val start = SafeParcelWriter.writeStart(dest)
            SafeParcelWriter.writeString(dest, 1, name)
            SafeParcelWriter.writeString(dest, 2, id)
            SafeParcelWriter.writeString(dest, 3, ip)
            SafeParcelWriter.writeInt(dest, 4, port)
            SafeParcelWriter.writeString(dest, 5, baseUrl)
            SafeParcelWriter.writeString(dest, 6, cDomain)
            SafeParcelWriter.writeString(dest, 7, cHost)
            SafeParcelWriter.writeInt(dest, 8, cPort)
            SafeParcelWriter.writeEnd(dest, start)
        }

        /**
         * Types 1–4 count as http errors, 5 as a server error and 6 as an api error. Any other
         * type changes no counter.
         */
        fun reportError(method: String, error: NetCoreException) {
            when (error.type) {
                1,
                2,
                3,
                4 -> reportHttpError(method)
                5 -> reportServerError(method)
                6 -> reportApiError(method)
            }
        }

        fun reportHttpError(method: String) {
            synchronized(NODE_SORTER) { status(method).httpError++ }
        }

        fun reportServerError(method: String) {
            synchronized(NODE_SORTER) { status(method).serverError++ }
        }

        fun reportApiError(method: String) {
            synchronized(NODE_SORTER) { status(method).apiError++ }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Node> = object : Parcelable.Creator<Node> {
                // Reads header after header until the block end. The id in each header chooses the
                // field, unknown ids are skipped, and absent fields stay `""` or `0`. Null strings
                // also become `""`.
                override fun createFromParcel(from: Parcel): Node {
                    var name = ""
                    var id = ""
                    var ip = ""
                    var port = 0
                    var baseUrl = ""
                    var cDomain = ""
                    var cHost = ""
                    var cPort = 0
                    val end = SafeParcelReader.readStart(from)
                    while (from.dataPosition() < end) {
                        val header = SafeParcelReader.readSingleInt(from)
                        when (SafeParcelReader.halfOf(header)) {
                            1 -> name = SafeParcelReader.readString(from, header) ?: ""
                            2 -> id = SafeParcelReader.readString(from, header) ?: ""
                            3 -> ip = SafeParcelReader.readString(from, header) ?: ""
                            4 -> port = SafeParcelReader.readInt(from, header)
                            5 -> baseUrl = SafeParcelReader.readString(from, header) ?: ""
                            6 -> cDomain = SafeParcelReader.readString(from, header) ?: ""
                            7 -> cHost = SafeParcelReader.readString(from, header) ?: ""
                            8 -> cPort = SafeParcelReader.readInt(from, header)
                            else -> SafeParcelReader.skip(from, header)
                        }
                    }
                    // The loop stops once the position reaches or passes `end`, so this check
                    // throws only when the last field ran past the block.
                    if (from.dataPosition() != end) throw SafeParcelReader.ReadException(end, from)
                    return Node(name, id, ip, port, baseUrl, cDomain, cHost, cPort)
                }

                override fun newArray(size: Int): Array<Node?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * `equals` and `hashCode` use only `method`, so two instances for the same method are equal
     * whatever their counts.
     */
    internal class StatusOfMethod(private val method: String) {
        var httpError = 0
        var serverError = 0
        var apiError = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StatusOfMethod) return false

            if (method != other.method) return false

            return true
        }

        override fun hashCode(): Int {
            return method.hashCode()
        }

        override fun toString(): String {
            return "StatusOfMethod(method=$method)"
        }
    }

    /**
     * All four values default to 0 when missing from JSON or from the parcel.
     */
    @Keep
    @Serializable
    data class Delay(
        val redCode: Int = 0,
        val inter: Int = 0,
        val recoveryMin: Int = 0,
        val recoveryMax: Int = 0
    ) : KSafeParcelable() {
        /**
         * Ids 1–4 must match the ids read in `Delay.CREATOR`.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val start = SafeParcelWriter.writeStart(dest)
            SafeParcelWriter.writeInt(dest, 1, redCode)
            SafeParcelWriter.writeInt(dest, 2, inter)
            SafeParcelWriter.writeInt(dest, 3, recoveryMin)
            SafeParcelWriter.writeInt(dest, 4, recoveryMax)
            SafeParcelWriter.writeEnd(dest, start)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Delay> = object : Parcelable.Creator<Delay> {
                // Follows the same skip-unknown, keep-default pattern as `Node.CREATOR`.
                override fun createFromParcel(from: Parcel): Delay {
                    var redCode = 0
                    var inter = 0
                    var recoveryMin = 0
                    var recoveryMax = 0
                    val end = SafeParcelReader.readStart(from)
                    while (from.dataPosition() < end) {
                        val header = SafeParcelReader.readSingleInt(from)
                        when (SafeParcelReader.halfOf(header)) {
                            1 -> redCode = SafeParcelReader.readInt(from, header)
                            2 -> inter = SafeParcelReader.readInt(from, header)
                            3 -> recoveryMin = SafeParcelReader.readInt(from, header)
                            4 -> recoveryMax = SafeParcelReader.readInt(from, header)
                            else -> SafeParcelReader.skip(from, header)
                        }
                    }
                    if (from.dataPosition() != end) throw SafeParcelReader.ReadException(end, from)
                    return Delay(redCode, inter, recoveryMin, recoveryMax)
                }

                override fun newArray(size: Int): Array<Delay?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        // 错误越少越靠前：依次比较 api、server、http 错误数
        val NODE_SORTER = Comparator<Node> { node1, node2 ->
            val status1 = node1.sortStatus
            val status2 = node2.sortStatus
            when {
                status1.apiError != status2.apiError -> status1.apiError - status2.apiError
                status1.serverError != status2.serverError -> status1.serverError - status2.serverError
                else -> status1.httpError - status2.httpError
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Lookup> = object : Parcelable.Creator<Lookup> {
            // A missing or null node list becomes an empty list, and a missing or null delay
            // becomes `Delay()`. Each node is read through `Node.CREATOR`.
            override fun createFromParcel(from: Parcel): Lookup {
                var nodes: List<Node> = emptyList()
                var delay = Delay()
                val end = SafeParcelReader.readStart(from)
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        1 -> nodes = SafeParcelReader.readParcelableList(from, header, Node.CREATOR) ?: emptyList()
                        2 -> delay = SafeParcelReader.readParcelable(from, header, Delay.CREATOR) ?: Delay()
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                // Reaching this with the position past `end` means a nested field overran the
                // block, and reading fails.
                if (from.dataPosition() != end) throw SafeParcelReader.ReadException(end, from)
                return Lookup(nodes, delay)
            }

            override fun newArray(size: Int): Array<Lookup?> = arrayOfNulls(size)
        }
    }
}
