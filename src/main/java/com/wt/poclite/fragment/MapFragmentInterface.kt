package com.wt.poclite.fragment

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.wt.poclite.applentiui.OpenStreetMapFragment
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser

/**
 * What the map fragments (GoogleMapFragment, OpenStreetMapFragment) offer their hosts. The
 * factories make a Google map where Play services are available and an OpenStreetMap otherwise.
 */
interface MapFragmentInterface {
    fun updateUsersLocation(user: PTTUser)
    fun updateUsersLocation(users: Collection<PTTUser>)
    fun gotoLocation(lat: Double, lon: Double)
    fun saveCamera(context: Context)

    companion object {
        /**
         * Every user, with the camera kept under the global tag.
         */
        fun newInstance(context: Context): Fragment {
            return newMap(context, Bundle().apply { putString("mapTag", "global") })
        }

        /**
         * Every user, with the camera on the user with this uid. Each uid keeps its own camera.
         */
        fun newInstance(context: Context, uid: String?): Fragment {
            return newMap(context, Bundle().apply {
                putString("initialFocusUid", uid)
                putString("mapTag", uid ?: "global")
            })
        }

        /**
         * The members of this group. Each group keeps its own camera.
         */
        fun newInstance(context: Context, group: PTTGroup): Fragment {
            return newMap(context, Bundle().apply {
                putString("groupId", group.id)
                putString("mapTag", group.id)
            })
        }

        /**
         * Only the user with this uid, with the camera on them.
         */
        fun newInstanceUserOnly(context: Context, uid: String): Fragment {
            return newMap(context, Bundle().apply {
                putString("ARG_USERID", uid)
                putString("initialFocusUid", uid)
                putString("mapTag", uid)
            })
        }

        /**
         * One user at a fixed place (a man-down or an alarm position) with the camera on it. No
         * camera is kept, so a saved one never moves the camera away from the place.
         */
        fun newInstance(context: Context, lat: Double, lon: Double, uid: String, accuracy: Long, time: Long): Fragment {
            return newMap(context, Bundle().apply {
                putDouble("lat", lat)
                putDouble("lon", lon)
                putString("oneShotUid", uid)
                putLong("accuracy", accuracy)
                putLong("time", time)
            })
        }

        private fun newMap(context: Context, args: Bundle): Fragment {
            val google = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            val fragment = if (google) GoogleMapFragment() else OpenStreetMapFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
