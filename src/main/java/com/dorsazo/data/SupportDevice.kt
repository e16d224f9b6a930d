/*
 * Holds a serializable device-support entry, with empty strings and false as defaults, and turns
 * it into an EnvInfo.Device match pattern.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportDevice(
    val device_model: String = "", // 设备名称，可以为 normal_device，此时匹配任意设备
    val did_obtain_method: String = "", // 设备获取方式 enum_value
    val support_rotate: Boolean = false, // 是否支持旋转
    val hardware_type: String = "" // 硬件类型
) {


    // 任一字符串字段为空即视为默认 Device
    val isDefault: Boolean
        get() = device_model == "" || did_obtain_method == "" || hardware_type == ""

    /**
     * Puts "*" in four fixed slots and maps "normal_device" to "*"; support_rotate and
     * hardware_type are not passed on.
     */
    fun toDevice(): EnvInfo.Device {
        return EnvInfo.Device(
            "*",
            if (device_model == "normal_device") "*" else device_model,
            "*",
            "*",
            "*",
            did_obtain_method
        )
    }
}
