/*
 * Keeps a process-wide BKS trust store and trust managers built from it, and decides by host name
 * hash whether a host uses normal TLS. The store is created on first access, and initKeyStore must
 * load it before any trust managers exist.
 */
package fi.wt.network

import roboguice.util.Ln
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

object LegacyHTTP {
    var localTrustStore: KeyStore? = null
        private set
    /**
     * The property getter already compiles to getLocalTrustStore, so this function needs another
     * JVM name.
     */
    @JvmName("localTrustStoreOf") fun getLocalTrustStore() = localTrustStore

    private var selfSignedTrustManagers: Array<TrustManager>? = null

    /**
     * If BKS is unavailable the store stays null, and the ?. in initKeyStore then skips loading.
     */
    init {
        try {
            localTrustStore = KeyStore.getInstance("BKS")
        } catch (e: KeyStoreException) {
            Ln.e(e, "Could not init keystore")
        }
    }

    // Hash codes of the hosts that use normal TLS
    private val normalTLSHosts = setOf(
            345041035, 2087851370, -1491568403, 1252114350, 198433553, -982994771,
            4744187, -1038261139, -22049731, 473654078, -269819919, 632486807,
            -1093999611, -1090315795, -1796513429
    )

    // just java string hashCode
    fun isNormalTLSHost(host: String, port: Int): Boolean {
        // Port 5052 returns false whatever the host; otherwise matching uses the case-sensitive
        // hash, so a differently cased name does not match.
        if (port == 5052) return false
        return normalTLSHosts.contains(host.hashCode())
    }

    fun initKeyStore(inputStream: InputStream?, password: String) {
        try {
            // Loading must come before tmf.init; an IOException or CertificateException nulls the
            // store, while the other failures leave it set.
            localTrustStore?.load(inputStream, password.toCharArray())
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(localTrustStore)
            selfSignedTrustManagers = tmf.trustManagers

        } catch (e: IOException) {
            Ln.e(e, "Could not read mytruststore")
            localTrustStore = null
        } catch (e: NoSuchAlgorithmException) {
            Ln.e(e, "No such algorithm")
        } catch (e: CertificateException) {
            Ln.e(e, "Bad certificate")
            localTrustStore = null
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        }
    }
}
