/*
 * Keeps one process-wide box key pair generated when the object is first used, a map of peers'
 * public keys and a cache of shared keys derived from them. Encryption and decryption use the
 * precomputed-key box calls. Saving or removing a peer's key drops that peer's cached shared key,
 * so the next call derives a fresh one. All map access goes through one lock. Ciphertext is 16
 * bytes longer than the plaintext, and decryption removes those 16 bytes again.
 */
package com.wt.poclite.service

import android.util.Base64
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.utils.Key
import com.goterl.lazysodium.utils.KeyPair
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import roboguice.util.Ln

// Model for encryption/decryption services
object PkiModel {
    private val lazySodium = LazySodiumAndroid(SodiumAndroid())


    // Our user name -> public key map.
    private val publicKeysForUser: MutableMap<String, Key> = mutableMapOf<String, Key>()

    // Derived user name -> shared key map
    private val sharedKeysByUser: MutableMap<String, ByteArray> = mutableMapOf<String, ByteArray>()

    // Lock for accessing public/shared key maps
    private val lock = ReentrantLock()

    // Public/private key pair for our own messages
    private var myKeyPair: KeyPair? = null


    /**
     * Both buffers are 32 bytes, the box key sizes. If generation fails, myKeyPair stays null, and
     * every later shared-key derivation, and so every encrypt and decrypt, returns null.
     */
    init {
        // Generate a key pair for us
        val publicKeyBytes = lazySodium.randomBytesBuf(32)
        val secretKeyBytes = lazySodium.randomBytesBuf(32)
        if (lazySodium.cryptoBoxKeypair(publicKeyBytes, secretKeyBytes)){
            val pub = Key.fromBytes(publicKeyBytes)
            val sec = Key.fromBytes(secretKeyBytes)
            myKeyPair = KeyPair(pub, sec)
        }
    }

    /**
     * The key arrives as unpadded base64, the same form myPublicKeyAsBase64 produces. Storing a
     * key that compares equal to the current one keeps the cached shared key. Any other key
     * discards the cached key so it is derived again from the new one.
     */
    fun savePublicKeyForUser(username: String, publicKey: String) {
        val publicKeyBytes = Base64.decode(publicKey, Base64.NO_PADDING)
        val key = Key.fromBytes(publicKeyBytes)
        lock.withLock {
            if (publicKeysForUser[username] != key) {
                publicKeysForUser[username] = key
                sharedKeysByUser.remove(username)
            }
        }
    }

    fun hasPublicKey(username: String): Boolean {
        return lock.withLock {
            publicKeysForUser.containsKey(username)
        }
    }

    /**
     * Both maps are cleared together so no shared key outlives the public key it came from.
     */
    fun removePublicKeyForUser(username: String) {
        lock.withLock {
            publicKeysForUser.remove(username)
            sharedKeysByUser.remove(username)
        }
    }

    // Returns the cached shared key for the user, deriving it from their public key if needed
    private fun getSharedKeyForUser(username: String): ByteArray? {
        // The lookup, the derivation and the store all run under the lock, so concurrent callers
        // never see a half-filled cache.
        lock.withLock {
            sharedKeysByUser[username]?.let {
                return it
            }

            val publicKey = publicKeysForUser[username]
            if (publicKey == null) {
                Ln.e("No public key for user $username")
                return null
            }

            // 32 bytes is the size of the precomputed shared key.
            val sharedKey = ByteArray(32)
            val myKeyPair = myKeyPair
            if (myKeyPair == null) {
                Ln.e("XXX No key pair")
                return null
            }
            if (!lazySodium.cryptoBoxBeforeNm(sharedKey, publicKey.asBytes, myKeyPair.secretKey.asBytes)) {
                Ln.e("Shared key derivation failed for user $username")
                return null
            }
            sharedKeysByUser[username] = sharedKey
            return sharedKey
        }
    }

    val myPublicKeyAsBase64: String? get() {
        myKeyPair?.publicKey?.asBytes?.let {
            return Base64.encodeToString(it, Base64.NO_PADDING).trimEnd()
        }

        return null
    }

    /**
     * Returns null when the e2ee preference is off, when the target has no public key, or when
     * encryption fails. Only the first length bytes of messageBytes are encrypted. For example,
     * length 100 gives a 116-byte ciphertext paired with a fresh random 24-byte nonce.
     */
    fun encryptBytes(messageBytes: ByteArray, length: Int, targetUser: String): PkiMessage? {

        if (!PTTPrefs.hasE2ee()) {
            Ln.i("e2ee not available")
            return null
        }

        val sharedKey = getSharedKeyForUser(targetUser)  ?: return null

        // The extra 16 bytes hold the authentication tag.
        val encrypted = ByteArray(length + 16)
        val nonce = lazySodium.nonce(24)

        if (!lazySodium.cryptoBoxEasyAfterNm(encrypted, messageBytes, length.toLong(), nonce, sharedKey)) {
            Ln.e("Encryption failed")
            return null
        }

        return PkiMessage(encrypted, nonce)
    }

    fun decryptBytes(messageBytes: ByteArray, nonce: ByteArray, fromUser: String): ByteArray? {

        // Input shorter than the 16-byte tag cannot be a valid box. For example, 116 bytes in
        // gives 100 bytes out. A wrong key, nonce or tampered data makes the open call fail, and
        // the method returns null.
        if (messageBytes.size < 16) {
            Ln.e("Message too short")
            return null
        }
        val sharedKey = getSharedKeyForUser(fromUser) ?: return null

        val decrypted = ByteArray(messageBytes.size - 16)

        if (!lazySodium.cryptoBoxOpenEasyAfterNm(decrypted, messageBytes, messageBytes.size.toLong(), nonce, sharedKey)) {
            Ln.e("Decryption failed")
            return null
        }

        return decrypted
    }
}
