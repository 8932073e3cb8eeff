// Stands in for com.lovdream.devicemanager.ILovService, the AIDL interface of a device vendor's
// SDK (not served): the calls ILovCompat makes, sent over the bound service's Binder as an AIDL
// proxy sends them. The transaction numbers follow this file's order of the calls, since the
// vendor's own order is not known here.
package com.lovdream.devicemanager

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

interface ILovService : IInterface {
    fun getDeviceSN(): String?

    fun setFlashStatus(status: Boolean)

    fun setWifiEnabled(enabled: Boolean)

    fun setWifiAp(enabled: Boolean, ssid: String, password: String)

    fun setSystemUIPanelDragDownEnable(enabled: Boolean)

    fun silenceInstallApk(path: String)

    object Stub {
        private const val DESCRIPTOR = "com.lovdream.devicemanager.ILovService"

        fun asInterface(binder: IBinder?): ILovService? =
            binder?.let { it.queryLocalInterface(DESCRIPTOR) as? ILovService ?: Proxy(it) }

        private class Proxy(private val remote: IBinder) : ILovService {
            override fun asBinder(): IBinder = remote

            private fun <R> call(code: Int, args: Parcel.() -> Unit, result: Parcel.() -> R): R {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.args()
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0)
                    reply.readException()
                    return reply.result()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun getDeviceSN(): String? = call(0, {}) { readString() }

            override fun setFlashStatus(status: Boolean) = call(1, { writeInt(if (status) 1 else 0) }) {}

            override fun setWifiEnabled(enabled: Boolean) = call(2, { writeInt(if (enabled) 1 else 0) }) {}

            override fun setWifiAp(enabled: Boolean, ssid: String, password: String) = call(3, {
                writeInt(if (enabled) 1 else 0)
                writeString(ssid)
                writeString(password)
            }) {}

            override fun setSystemUIPanelDragDownEnable(enabled: Boolean) =
                call(4, { writeInt(if (enabled) 1 else 0) }) {}

            override fun silenceInstallApk(path: String) = call(5, { writeString(path) }) {}
        }
    }
}
