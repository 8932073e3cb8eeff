/*
 * Treats a fence as a flat list of alternating latitude and longitude values, read as a closed
 * ring. A ray-casting test decides whether a point lies inside the ring. The distance to the fence
 * is zero inside; outside, it is the smallest haversine distance to any edge. The centroid is
 * computed lazily with the shoelace formula. The companion also holds the stroke and fill colours
 * used to draw the fence.
 */
package com.wt.poclite.service

import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class PolygonFence(val polygon: List<Number>) : FenceItem {
    val centroid by lazy { getCentroid(polygon) }

    companion object {
        /**
         * Alpha 155 for the outline against 20 for the fill keeps the fenced area mostly
         * see-through.
         */
        val strokeColor: Int = Color.argb(155, 254, 196, 234)
        val fillColor: Int = Color.argb(20, 254, 96, 34)

        /**
         * For each vertex and the next one (wrapping to the first), the cross product f is added
         * to twice the signed area and weights the edge midpoint sums. For the square
         * 0,0,2,0,2,2,0,2 the f values are 0,4,4,0, so twicearea is 8 and cx and cy are 24, giving
         * 24/24 = (1,1). An empty list gives NaN, and a zero-area ring divides by zero.
         */
        fun getCentroid(polygon: List<Number>) : List<Double> {
            var cx = 0.0
            var cy = 0.0
            var twicearea = 0.0
            for (i in 0..polygon.size - 1 step 2) {
                val x0 = polygon[i].toDouble()
                val y0 = polygon[i + 1].toDouble()
                val x1 = polygon[(i + 2) % polygon.size].toDouble()
                val y1 = polygon[(i + 3) % polygon.size].toDouble()
                val f = x0 * y1 - x1 * y0
                twicearea += f
                cx += (x0 + x1) * f
                cy += (y0 + y1) * f
            }
            // twicearea times 3 equals six times the area, the shoelace centroid divisor.
            val f = twicearea * 0.5 * 6
            return listOf(cx / f, cy / f)
        }

        /**
         * Walks each edge from the previous vertex to the current one, starting with the last
         * vertex, and flips inPoly whenever the edge crosses the horizontal line through y to the
         * right of x. An odd number of crossings means inside. For the 2-by-2 square and point
         * (1,1), only the edge at x=2 lies to the right, so the result is true.
         */
        fun isWithinPolygon(x: Double, y: Double, polygon: List<Number>): Boolean {
            var next = polygon.size - 2
            var inPoly = false
            for (current in 0 until polygon.size step 2) {
                val cx = polygon[current].toDouble()
                val cy = polygon[current + 1].toDouble()
                val nx = polygon[next].toDouble()
                val ny = polygon[next + 1].toDouble()

                // The strict comparisons count a vertex exactly at height y for only one of its
                // two edges. Because the edge must straddle y, ny never equals cy, so the division
                // below is never by zero.
                if ((cy > y) != (ny > y)) {
                    if (x < (nx - cx) * (y - cy) / (ny - cy) + cx) {
                        inPoly = !inPoly
                    }
                }
                next = current
            }

            return inPoly
        }

        private fun haversine(latitude0: Double, longitude0: Double, latitude1: Double, longitude1: Double): Double {
            val r = 6371000 // Earth radius in meters
            val φ0 = Math.toRadians(latitude0)
            val φ1 = Math.toRadians(latitude1)
            val Δφ = Math.toRadians(latitude1 - latitude0)
            val Δλ = Math.toRadians(longitude1 - longitude0)

            val a = sin(Δφ / 2).pow(2) + cos(φ0) * cos(φ1) * sin(Δλ / 2).pow(2)

            return 2 * atan2(sqrt(a), sqrt(1 - a)) * r
        }

        /**
         * Inside the ring gives 0. An empty list gives positive infinity, since no edge is
         * visited.
         */
        private fun distanceToPolygon(latitude: Double, longitude: Double, polygon: List<Number>): Double {
            if (isWithinPolygon(latitude, longitude, polygon)) {
                return 0.0
            }

            // We use the Haversine formula to determine the distance between two lat/long coordinates.
            var distance: Double = Double.POSITIVE_INFINITY
            for (current in 0..polygon.size - 1 step 2) {
                val next = (current + 2) % polygon.size
                val currentCoord =  LatLng(polygon[current].toDouble(), polygon[current + 1].toDouble())
                val nextCoord = LatLng(polygon[next].toDouble(), polygon[next + 1].toDouble())
                val coordLength = haversine(currentCoord.latitude, currentCoord.longitude, nextCoord.latitude, nextCoord.longitude)
                // A repeated vertex makes a zero-length edge, which would make the projection
                // denominator zero.
                if (coordLength == 0.0) {
                    // Current and next coords are the same
                    val curDistance = haversine(latitude, longitude, currentCoord.latitude, currentCoord.longitude)
                    if (curDistance < distance) {
                        distance = curDistance
                    }
                } else {
                    // scalar is the projection parameter of the point onto the edge, computed in
                    // plain degree space. For the edge (0,0)-(0,2) and the point (1,1) it is 2/4 =
                    // 0.5, placing the foot at (0,1).
                    val scalar = ((latitude - currentCoord.latitude) * (nextCoord.latitude - currentCoord.latitude) +
                            (longitude - currentCoord.longitude) * (nextCoord.longitude - currentCoord.longitude)
                    ) / ((nextCoord.latitude - currentCoord.latitude).pow(2) + (nextCoord.longitude - currentCoord.longitude).pow(2))
                    // Outside 0..1 the foot lies beyond the segment, so the nearer endpoint is
                    // used instead.
                    if (scalar < 0 || scalar > 1) {
                        val haversine0 = haversine(latitude, longitude, currentCoord.latitude, currentCoord.longitude)
                        val haversine1 = haversine(latitude, longitude, nextCoord.latitude, nextCoord.longitude)
                        val curDistance = min(haversine0, haversine1)
                        if (curDistance < distance) {
                            distance = curDistance
                        }
                    } else {
                        val projectionLatitude = currentCoord.latitude + scalar * (nextCoord.latitude - currentCoord.latitude)
                        val projectionLongitude = currentCoord.longitude + scalar * (nextCoord.longitude - currentCoord.longitude)

                        val curDistance = haversine(latitude, longitude, projectionLatitude, projectionLongitude)
                        if (curDistance < distance) {
                            distance = curDistance
                        }
                    }
                }
            }

            return distance
        }
    }

    /**
     * Arguments must come in the same latitude-then-longitude order as the pairs in polygon.
     */
    fun distanceTo(latitude: Double, longitude: Double): Double {
        return distanceToPolygon(latitude, longitude, polygon)
    }

    fun isWithinPolygon(latitude: Double, longitude: Double): Boolean {
        return isWithinPolygon(latitude, longitude, polygon)
    }

}
