/*
 * Sends each e-ink refresh request to a vendor-specific mechanism chosen from the cached value of
 * getDeviceType(). Each Activity or View function matches that constant and runs the vendor's
 * call, which normally returns true. It returns false when the device has no path for that mode.
 * getCurrentRefreshMode reports A2 for a fixed set of devices and otherwise reads a system
 * property through getSystemPropertyInt.
 */
package app.eink

import android.app.Activity
import android.util.Log
import android.view.View
import mode.RefreshMode
import support.EinkSupport

// 根据设备支持返回刷新模式
fun Activity.getCurrentRefreshMode(): RefreshMode {
    val deviceType = getDeviceType()
    return when (deviceType) {
        EinkDevice.INKBOOK -> RefreshMode.A2
        EinkDevice.CALYPSOPLUS,
        EinkDevice.CALYPSO -> RefreshMode.A2
        EinkDevice.FOCUS -> RefreshMode.A2
        else -> {
            // For other devices the mode comes from the system property: a value of 15 gives
            // RAPID, and a missing property reads as -1 and falls to PART.
            when (getSystemPropertyInt("persist.sys.by.refreshmode")) {
                2 -> RefreshMode.A2
                15 -> RefreshMode.RAPID
                else -> RefreshMode.PART
            }
        }
    }
}

// 通过反射读取系统属性，失败时返回 -1
fun getSystemPropertyInt(key: String): Int {
    try {
        // SystemProperties is reached by reflection, so any lookup or invocation failure lands in
        // the catch and yields -1.
        val c: Class<*> = Class.forName("android.os.SystemProperties")
        val get = c.getMethod("getInt", *arrayOf<Class<*>?>(String::class.java, Int::class.java))
        // The static getInt ignores the receiver passed to invoke; -1 is the default it returns
        // when the key is unset.
        return get.invoke(c, *arrayOf<Any>(key, -1)) as Int
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return -1
}

/**
 * 切换到 A2 刷新模式，返回设备是否支持
 */
fun Activity.a2(): Boolean {
    // Onyx DLC and V2 switch modes through a window invalidate that puts one sentinel value in all
    // four coordinates; Calypso reports whatever EinkSupport.applyA2Mode returns.
    return when (getDeviceType()) {
        EinkDevice.ONYX_DLC,
        EinkDevice.ONYX_V2 -> {
            invalidate(-2022)
            true
        }
        EinkDevice.BOOX,
        EinkDevice.ZEEBOOK,
        EinkDevice.ALPAI,
        EinkDevice.ONYX_V1 -> false
        EinkDevice.CALYPSO,
        EinkDevice.CALYPSOPLUS -> EinkSupport.applyA2Mode(window.decorView)
        else -> false
    }
}

/**
 *  刷新部分
 */
fun Activity.part(): Boolean {
    return when (getDeviceType()) {
        EinkDevice.ONYX_V1,
        EinkDevice.ONYX_V2,
        EinkDevice.ONYX_DLC,
        EinkDevice.BOOX -> {
            invalidate(-2020)
            true
        }
        EinkDevice.ZEEBOOK -> {
            ViewRefresher.getInstance().setStrategy(2)
            true
        }
        else -> false
    }
}

/**
 * 切换到快速刷新模式
 */
fun Activity.rapid(): Boolean {
    return when (getDeviceType()) {
        EinkDevice.ONYX_V1,
        EinkDevice.ONYX_V2 -> {
            invalidate(-2024)
            true
        }
        EinkDevice.BOOX,
        EinkDevice.ALPAI -> false
        EinkDevice.ZEEBOOK -> {
            ViewRefresher.getInstance().setStrategy(32)
            true
        }
        else -> false
    }
}

/**
 * 刷新窗口
 */
fun Activity.refresh(): Boolean {
    Log.i("RefreshExtension", "Activity.refresh()")
    // Constants not named here fall to the else branch and report false.
    val content = when (getDeviceType()) {
        EinkDevice.ONYX_V2,
        EinkDevice.ALPAI,
        EinkDevice.ONYX_V1,
        EinkDevice.ONYX_DLC,
        EinkDevice.BOOX -> {
            // Onyx-family and Alpai devices trigger a full refresh with the same invalidate
            // sentinel mechanism the mode switches use.
            invalidate(-1010);true
        }
        EinkDevice.LENONO_ONENETBOOK_7 -> {
            EinkRefresher.refreshView(null, window.decorView);true
        }
        EinkDevice.CALYPSO,
        EinkDevice.CALYPSOPLUS,
        EinkDevice.FOCUS -> {
            EinkSupport.refreshView(window.decorView, EinkSupport.DEFAULT_MODE, true);true
        }
        EinkDevice.ZEEBOOK -> {
            ViewRefresher.getInstance().invalidate(window.decorView);true
        }
        EinkDevice.INKBOOK,
        EinkDevice.ELSE -> false
        else -> false
    }
    return content

}

/**
 * 刷新局部
 */
fun View.refresh(): Boolean {
    Log.i("RefreshExtension", "Activity.refresh()")
    // Same match as Activity.refresh; constants not named here report false.
    return when (getDeviceType()) {
        EinkDevice.ONYX_V2,
        EinkDevice.ALPAI,
        EinkDevice.ONYX_V1,
        EinkDevice.ONYX_DLC,
        EinkDevice.BOOX -> false
        EinkDevice.ZEEBOOK,
        EinkDevice.INKBOOK -> {
            EinkInterfaceBridge.instance.invalidateView(this, 98)
            true
        }
        EinkDevice.LENONO_ONENETBOOK_7 -> {
            EinkRefresher.refreshView(null, this)
            true
        }
        EinkDevice.CALYPSO,
        EinkDevice.CALYPSOPLUS,
        EinkDevice.FOCUS -> {
            EinkSupport.refreshView(this, EinkSupport.DEFAULT_MODE, true)
            true
        }
        EinkDevice.ELSE -> false
        else -> false
    }

}
