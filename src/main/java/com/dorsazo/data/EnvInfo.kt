/*
 * Holds the server-supplied runtime configuration: named environments with server and NTP address
 * lists, plus device match rules. It is read from JSON through kotlinx.serialization and passed
 * between processes as tagged parcels. Each of the three classes writes its fields under numeric
 * ids between writeStart and writeEnd, and its CREATOR reads them back by id in any order,
 * skipping unknown ids and using empty values for absent or null ones. pullEnv returns a copy with
 * one environment moved to the front, and myDevice picks the rule that best matches the running
 * device's Build values.
 */
package com.dorsazo.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemProperties

import androidx.annotation.Keep

import ashy.earl.common.safeparcel.SafeParcelReader
import ashy.earl.common.safeparcel.SafeParcelWriter
import ashy.earl.common.util.L

import com.dorsazo.server.base.KSafeParcelable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 运行环境信息：服务器、NTP等
 *
 * @property envList 环境列表
 * @property supportDevices 支持的设备
 */
@Keep
@Serializable
data class EnvInfo(
        /**
         * 环境列表
         */
        @SerialName("env_list")
        @JvmField val envList: List<Env>,
        /**
         * 支持的设备
         */
        @SerialName("supported_devices")
        val supportDevices: List<Device>,
) : KSafeParcelable() {

    /**
     * One named environment; as a data class its equality covers all four fields, while envToken
     * below ignores nameCn.
     */
    @Keep
    @Serializable
    data class Env(
            /**
             * 环境名称：英文
             */
            @SerialName("name_en")
            @JvmField val nameEn: String,
            /**
             * 环境名称：中文
             */
            @SerialName("name_cn")
            val nameCn: String,
            /**
             * 服务器地址列表
             */
            @SerialName("base_urls")
            @JvmField val baseUrls: List<String>,
            /**
             * NTP服务器地址列表
             */
            @SerialName("ntp_servers")
            val ntpServers: List<String>,
    ) : KSafeParcelable() {

        /**
         * 通过环境名称、服务器列表、NTP列表唯一确认的环境token
         */
        val envToken: String by lazy {
            // Computed once per instance on first access; because nameCn is not an input, two
            // environments that differ only in their Chinese name get the same token.
            token(nameEn, baseUrls, ntpServers)
        }

        /**
         * Field ids 1 to 4 must stay in step with the ids read by CREATOR below, or values land in
         * the wrong field or are skipped.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val writeStart = SafeParcelWriter.writeStart(dest)
            SafeParcelWriter.writeString(dest, 1, nameEn)
            SafeParcelWriter.writeString(dest, 2, nameCn)
            SafeParcelWriter.writeStringList(dest, 3, baseUrls)
            SafeParcelWriter.writeStringList(dest, 4, ntpServers)
            SafeParcelWriter.writeEnd(dest, writeStart)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Env> = object : Parcelable.Creator<Env> {
                override fun createFromParcel(from: Parcel): Env {
                    // Defaults apply when a field id never appears in the parcel; a parcel without
                    // id 4, for example, yields an empty ntpServers list.
                    var baseUrls: List<String> = emptyList()
                    var ntpServers: List<String> = emptyList()
                    val end = SafeParcelReader.readStart(from)
                    var nameEn = ""
                    var nameCn = ""
                    while (from.dataPosition() < end) {
                        val header = SafeParcelReader.readSingleInt(from)
                        // halfOf(header) yields the field id the writer used; any id not listed is
                        // skipped with the header, so a parcel carrying extra fields still reads.
                        when (SafeParcelReader.halfOf(header)) {
                            1 -> nameEn = SafeParcelReader.readString(from, header) ?: ""
                            2 -> nameCn = SafeParcelReader.readString(from, header) ?: ""
                            3 -> baseUrls = SafeParcelReader.readStringList(from, header) ?: emptyList()
                            4 -> ntpServers = SafeParcelReader.readStringList(from, header) ?: emptyList()
                            else -> SafeParcelReader.skip(from, header)
                        }
                    }
                    // The loop must stop exactly on the block end recorded by readStart; a field
                    // that runs past it leaves the position beyond end and raises ReadException.
                    if (from.dataPosition() != end) {
                        throw SafeParcelReader.ReadException(end, from)
                    }
                    return Env(nameEn, nameCn, baseUrls, ntpServers)
                }

                override fun newArray(size: Int): Array<Env?> = arrayOfNulls(size)
            }

            @JvmStatic
            fun token(nameEn: String, baseUrls: List<String>, ntpServers: List<String>): String {
                // The hash covers the concatenated toString forms of both lists, so URL order
                // matters; for nameEn "prod" the result has the form "prod-" followed by the
                // signed Int hash, for example "prod--12345".
                return "${nameEn}-${"$baseUrls$ntpServers".hashCode()}"
            }
        }
    }

    /**
     * One match rule for a device: each of the five Build fields must equal the device value or be
     * the wildcard "*"; didFrom is not used when matching.
     */
    @Keep
    @Serializable
    data class Device(
            /**
             * 设备制造商名称
             * 规则是 `Build.MANUFACTURER`，或者使用`*`表示对任意设备无条件有效
             *
             * Build.MANUFACTURER
             */
            val manufacturer: String,
            /**
             * 设备型号
             * 规则是 `Build.MODEL`，或者使用`*`表示对任意设备无条件有效
             *
             * Build.MODEL
             */
            val model: String,
            /**
             * 使用"品牌"名称表示设备
             * 规则是 `Build.BRAND`，或者使用`*`表示对任意设备无条件有效
             *
             * Build.BRAND
             */
            val brand: String,
            /**
             * 使用"工业设备名称"表示设备
             * 规则是 `Build.DEVICE`，或者使用`*`表示对任意设备无条件有效
             *
             * Build.DEVICE
             */
            val device: String,
            /**
             * 使用"产品名称"表示设备
             * 规则是 `Build.PRODUCT`，或者使用`*`表示对任意设备无条件有效
             *
             * Build.PRODUCT
             */
            val name: String,
            /**
             * 设备DeviceID信息的来源
             */
            @SerialName("did_from")
            val didFrom: String,
    ) : KSafeParcelable() {

        /**
         * Ids 1 to 6 follow constructor order and must match the reader in CREATOR.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val writeStart = SafeParcelWriter.writeStart(dest)
            SafeParcelWriter.writeString(dest, 1, manufacturer)
            SafeParcelWriter.writeString(dest, 2, model)
            SafeParcelWriter.writeString(dest, 3, brand)
            SafeParcelWriter.writeString(dest, 4, device)
            SafeParcelWriter.writeString(dest, 5, name)
            SafeParcelWriter.writeString(dest, 6, didFrom)
            SafeParcelWriter.writeEnd(dest, writeStart)
        }

        companion object {
            /**
             * 对特定的属性使用"*"作为值时，表示对任何设备都适用，相当于默认值
             */
            const val ALL = "*"

            @JvmField
            val CREATOR: Parcelable.Creator<Device> = object : Parcelable.Creator<Device> {
                override fun createFromParcel(from: Parcel): Device {
                    // Every field defaults to an empty string, so a parcel missing an id still
                    // builds a Device.
                    val end = SafeParcelReader.readStart(from)
                    var manufacturer = ""
                    var model = ""
                    var brand = ""
                    var device = ""
                    var name = ""
                    var didFrom = ""
                    while (from.dataPosition() < end) {
                        val header = SafeParcelReader.readSingleInt(from)
                        when (SafeParcelReader.halfOf(header)) {
                            1 -> manufacturer = SafeParcelReader.readString(from, header) ?: ""
                            2 -> model = SafeParcelReader.readString(from, header) ?: ""
                            3 -> brand = SafeParcelReader.readString(from, header) ?: ""
                            4 -> device = SafeParcelReader.readString(from, header) ?: ""
                            5 -> name = SafeParcelReader.readString(from, header) ?: ""
                            6 -> didFrom = SafeParcelReader.readString(from, header) ?: ""
                            else -> SafeParcelReader.skip(from, header)
                        }
                    }
                    if (from.dataPosition() != end) {
                        throw SafeParcelReader.ReadException(end, from)
                    }
                    return Device(manufacturer, model, brand, device, name, didFrom)
                }

                override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EnvInfo> = object : Parcelable.Creator<EnvInfo> {
            override fun createFromParcel(from: Parcel): EnvInfo {
                var envList: List<Env> = emptyList()
                var supportDevices: List<Device> = emptyList()
                val end = SafeParcelReader.readStart(from)
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readSingleInt(from)
                    when (SafeParcelReader.halfOf(header)) {
                        // Nested lists are decoded with each element's own CREATOR and must mirror
                        // writeParcelableList in writeToParcel.
                        1 -> envList = SafeParcelReader.readParcelableList(from, header, Env.CREATOR) ?: emptyList()
                        2 -> supportDevices = SafeParcelReader.readParcelableList(from, header, Device.CREATOR) ?: emptyList()
                        else -> SafeParcelReader.skip(from, header)
                    }
                }
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ReadException(end, from)
                }
                return EnvInfo(envList, supportDevices)
            }

            override fun newArray(size: Int): Array<EnvInfo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val writeStart = SafeParcelWriter.writeStart(dest)
        // Elements are written with flags 0, so each Env and Device goes through its own
        // writeToParcel as a nested block under id 1 or 2.
        SafeParcelWriter.writeParcelableList(dest, 1, envList, 0)
        SafeParcelWriter.writeParcelableList(dest, 2, supportDevices, 0)
        SafeParcelWriter.writeEnd(dest, writeStart)
    }

    /**
     * 针对特定的环境"推送"顶部
     *
     * @param env 目标环境的名称[Env.nameEn]
     *
     * @return 修改环境顺序后的新对象，无需修改时返回自身
     */
    fun pullEnv(env: String): EnvInfo {
        // Matches on nameEn only; if names repeat, the first occurrence is the one moved.
        val findEnvIndex = envList.indexOfFirst { it.nameEn == env }
        // Not found (-1) or already first (0) returns this same instance, so callers cannot rely
        // on getting a fresh object.
        if (findEnvIndex == -1 || findEnvIndex == 0) {
            return this
        }
        // Capacity equals the original size, since the result holds the same environments, only
        // reordered.
        val newEnvList = ArrayList<Env>(envList.size)
        var targetEnv = envList[findEnvIndex]
        // Only the environment named "k8slocal" gets this adjustment, and only when it is being
        // moved forward, not when it is already first.
        if (targetEnv.nameEn == "k8slocal") {
            // 系统属性中设置了本地k8s的lookup地址时，清空服务器地址列表
            val lookupUrl = SystemProperties.get("persist.sys.k8s_lookup")!!
            if (lookupUrl.isNotEmpty() && lookupUrl.startsWith("http://")) {
                targetEnv = targetEnv.copy(baseUrls = emptyList())
                val message = "k8s use lookup: " + targetEnv
                // The message is logged at error level under the tag NetCore, and only when that
                // tag and level are loggable.
                if (L.loggable("NetCore", L.ERROR)) {
                    L.e("NetCore", null, message)
                }
            }
        }
        newEnvList.add(0, targetEnv)
        // The other environments keep their relative order: pullEnv("c") on [a, b, c] gives [c, a,
        // b].
        envList.forEachIndexed { index, it ->
            if (index != findEnvIndex) {
                newEnvList.add(it)
            }
        }
        // supportDevices is passed through as is, so the new object shares that list with this
        // one.
        return EnvInfo(newEnvList, supportDevices)
    }

    /**
     * 测试硬件匹配，选择匹配度最高的
     */
    fun myDevice(): Device {
        // The Build values are read once here, then compared against every rule below.
        val systemManufacturer = Build.MANUFACTURER
        val systemModel = Build.MODEL
        val systemBrand = Build.BRAND
        val systemDevice = Build.DEVICE
        val systemName = Build.PRODUCT
        // Each exact field match adds one hit, and a mismatching field that is not "*" drops the
        // rule. On a device with manufacturer X and model M, a rule with X and four wildcards
        // scores 1, X and M score 2, and X with model N is dropped. Ties go to the earlier rule in
        // the list, and if no rule survives, the !! throws NullPointerException.
        return supportDevices.mapNotNull {
            var countHit = 0
            if (systemManufacturer == it.manufacturer) countHit++ else if (it.manufacturer != "*") return@mapNotNull null
            if (systemModel == it.model) countHit++ else if (it.model != "*") return@mapNotNull null
            if (systemBrand == it.brand) countHit++ else if (it.brand != "*") return@mapNotNull null
            if (systemDevice == it.device) countHit++ else if (it.device != "*") return@mapNotNull null
            if (systemName == it.name) countHit++ else if (it.name != "*") return@mapNotNull null
            // Surviving rules are paired with their hit count so the highest count can be chosen.
            countHit to it
        }.maxByOrNull { (countHit, _) ->
            countHit
        }!!.second
    }
}
