/*
 * Resolves Build.MODEL once to an EinkDevice constant, falling back to ELSE, and adds a
 * window-invalidate helper.
 */
package app.eink

import android.app.Activity
import android.os.Build

// 型号无法对应到已知设备时归为 ELSE
private val deviceType = try {
    enumValueOf<EinkDevice>(Build.MODEL.uppercase())
} catch (e: Exception) {
    EinkDevice.ELSE
}

fun Activity.invalidate(value: Int) =
    window?.decorView?.invalidate(value, value, value, value)

fun getDeviceType(): EinkDevice {
    return deviceType
}
