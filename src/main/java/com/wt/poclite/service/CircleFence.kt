/*
 * Circular geofence giving a signed distance from a point to its edge, using
 * Location.distanceBetween, plus fixed map stroke and fill colors.
 */
package com.wt.poclite.service

import android.graphics.Color
import android.location.Location

/**
 * Coordinates in degrees, radius in meters
 */
data class CircleFence(val radius: Double, val centerLat: Double, val centerLon: Double) : FenceItem {
    companion object {
        val strokeColor = Color.argb(155, 254, 196, 234)
        val fillColor = Color.argb(20, 254, 96, 34)

        fun distanceToCircleEdge(lat: Double, lon: Double, circleCenterLat: Double, circleCenterLon: Double, radiusMeters: Double): Double {
            val results = FloatArray(1)
            Location.distanceBetween(lat, lon, circleCenterLat, circleCenterLon, results)
            val distToCircleCenter = results[0]
            // For a 100 m radius, a point 150 m from the center gives 50, and a point 40 m away
            // gives -60.
            val distToEdge = distToCircleCenter - radiusMeters
            return distToEdge
        }
    }

    /**
     * Returns negative value inside circle when on edge it returns zero.
     */
    fun distanceTo(lat: Double, lon: Double): Double {
        return distanceToCircleEdge(lat, lon, centerLat, centerLon, radius)
    }
}
