/*
 * On each LOGGED_IN login event, reads the Wi-Fi network setting and hands each valid
 * SSID/password pair to the system as Wi-Fi network suggestions. The listener is registered in the
 * constructor against the service, so constructing the object is enough; start() adds nothing.
 * Each pair produces a WPA2 and a WPA3 suggestion, submitted together in one call.
 */
package com.wt.poclite.service

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import roboguice.util.Ln

@SuppressLint("MissingPermission")
class WifiNetworkSuggester(private val service: PTTService) {
    init {
        PTTListeners.loginEvent.launchOnEach(service) { state ->
            Ln.d("Login event received: $state")
            when (state) {
                ClientState.LOGGED_IN -> {
                    // Read the wifi.networks setting, format: "ssid1:password1,ssid2:password2, ..."
                    // and suggest each network
                    val networks = getValue(PTTPrefs.PRIV_wifiNetworks)
                        .split(",")
                        .map { it.trim() }

                    networks.forEach { network ->
                        val parts = network.split(":")
                        // An entry must split into exactly two parts. A password containing ':'
                        // (e.g. "net:pa:ss" gives three parts) or a blank entry left by a trailing
                        // comma is rejected here with a warning.
                        if (parts.size == 2) {
                            val ssid = parts[0].trim()
                            val password = parts[1].trim()
                            Ln.d("Suggesting wifi network: $ssid")
                            // A pair with either side blank after trimming is skipped silently,
                            // although its SSID has already been logged above.
                            if (ssid.isNotEmpty() && password.isNotEmpty()) {
                                suggestWifinetwork(ssid, password)
                            }
                        } else {
                            Ln.w("Invalid wifi network format: $network")
                        }
                    }
                }

                else -> {
                    // For other events, do nothing
                }
            }
        }
    }

    private fun suggestWifinetwork(ssid: String, password: String) {
        val wpa2Network =
            WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build()

        val wpa3Network =
            WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa3Passphrase(password) // WPA3 password
                .build()

        // Both variants go in one call and return one status, so the error log below cannot tell
        // which of the two was refused.
        val suggestions: List<WifiNetworkSuggestion> =
            listOf(wpa2Network, wpa3Network)

        val wifiManager =
            service.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val status = wifiManager.addNetworkSuggestions(suggestions)
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            Ln.e("Failed to suggest wifi network: $ssid, status: $status")
            return
        }
        Ln.d("Successfully suggested wifi network: $ssid")
    }

    fun start() {
    }
}
