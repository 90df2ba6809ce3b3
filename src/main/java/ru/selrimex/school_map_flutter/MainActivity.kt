/*
 * Bridges Flutter and Android through three channels. The secure-storage method channel encrypts
 * and decrypts strings with an AES-GCM key held in the Android Keystore. The platform method
 * channel returns wallpaper-derived colours, memory figures and the launch link, and the event
 * channel streams links that arrive later. The launch link is captured in onCreate before the
 * engine starts; later intents push their link both to the event sink and as an "onDeepLink" call.
 * The sink and the platform channel are null until Dart listens or configureFlutterEngine runs, so
 * links arriving before then reach Dart only through getInitialLink.
 */
package ru.selrimex.school_map_flutter

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.nio.charset.StandardCharsets
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class MainActivity : FlutterActivity() {
    /**
     * Set by onListen and cleared by onCancel; while it is null, onNewIntent sends nothing on the
     * stream.
     */
    private var deepLinkSink: EventChannel.EventSink? = null
    private var initialDeepLink: String? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // Read before super.onCreate, which attaches the engine and calls configureFlutterEngine,
        // so the link is already in place when the channels are registered.
        initialDeepLink = extractDeepLink(intent)
        super.onCreate(savedInstanceState)
    }

    private var platformChannel: MethodChannel? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent matters for getInitialLink: if the app started without a
        // link, its fallback reads this newer intent's link.
        setIntent(intent)

        val link = extractDeepLink(intent)
        // Intents with no data or only blank data push nothing to either listener.
        if (link != null) {
            deepLinkSink?.success(link)
            platformChannel?.invokeMethod("onDeepLink", link)
        }
    }

    private fun extractDeepLink(intent: Intent?): String? {
        // Null intent, no data and whitespace-only data all give null; for example "  " yields
        // null.
        val data = intent?.dataString ?: return null
        return data.takeIf { it.isNotBlank() }
    }
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Fills the value only when onCreate found none, so a captured launch link is never
        // overwritten here.
        if (initialDeepLink == null) {
            initialDeepLink = extractDeepLink(intent)
        }

        // A missing argument answers ARG_ERROR, and any exception from the keystore or cipher
        // answers KEYSTORE_ERROR carrying the exception's message.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SECURE_STORAGE_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "encrypt" -> {
                    val text = call.argument<String>("text")
                    if (text == null) {
                        result.error("ARG_ERROR", "Missing text", null)
                        return@setMethodCallHandler
                    }
                    try {
                        result.success(encryptText(text))
                    } catch (error: Exception) {
                        result.error("KEYSTORE_ERROR", error.message, null)
                    }
                }
                "decrypt" -> {
                    val cipher = call.argument<String>("cipher")
                    if (cipher == null) {
                        result.error("ARG_ERROR", "Missing cipher", null)
                        return@setMethodCallHandler
                    }
                    try {
                        result.success(decryptText(cipher))
                    } catch (error: Exception) {
                        result.error("KEYSTORE_ERROR", error.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        val plChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLATFORM_CHANNEL)
        // Kept in a field so onNewIntent can call "onDeepLink" on the Dart side.
        platformChannel = plChannel
        plChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getDynamicPalette" -> {
                    result.success(readDynamicPalette())
                }
                "getDeviceCapabilities" -> {
                    result.success(readDeviceCapabilities())
                }
                "indexSpotlightRooms" -> {
                    // No-op on Android; the call is only acknowledged.
                    result.success(true)
                }
                "getInitialLink" -> {
                    // initialDeepLink is never cleared, so every call returns the same launch link
                    // once one was captured.
                    result.success(initialDeepLink ?: extractDeepLink(intent))
                }
                else -> result.notImplemented()
            }
        }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, DEEP_LINKS_CHANNEL)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        deepLinkSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        deepLinkSink = null
                    }
                }
            )
    }

    /**
     * Returns null below Android 12 (API 31) or if any colour lookup throws; otherwise returns
     * sixteen ARGB ints, eight light roles and eight prefixed "dark_".
     */
    private fun readDynamicPalette(): Map<String, Int>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return try {
            val res = resources
            val theme = theme
            mapOf(
                "primary" to res.getColor(android.R.color.system_accent1_600, theme),
                "onPrimary" to res.getColor(android.R.color.system_accent1_0, theme),
                "primaryContainer" to res.getColor(android.R.color.system_accent1_100, theme),
                "onPrimaryContainer" to res.getColor(android.R.color.system_accent1_900, theme),
                "secondary" to res.getColor(android.R.color.system_accent2_600, theme),
                "tertiary" to res.getColor(android.R.color.system_accent3_600, theme),
                "surface" to res.getColor(android.R.color.system_neutral1_10, theme),
                "background" to res.getColor(android.R.color.system_neutral1_50, theme),
                "dark_primary" to res.getColor(android.R.color.system_accent1_200, theme),
                "dark_onPrimary" to res.getColor(android.R.color.system_accent1_800, theme),
                "dark_primaryContainer" to res.getColor(android.R.color.system_accent1_700, theme),
                "dark_onPrimaryContainer" to res.getColor(android.R.color.system_accent1_100, theme),
                "dark_secondary" to res.getColor(android.R.color.system_accent2_200, theme),
                "dark_tertiary" to res.getColor(android.R.color.system_accent3_200, theme),
                "dark_surface" to res.getColor(android.R.color.system_neutral1_900, theme),
                "dark_background" to res.getColor(android.R.color.system_neutral1_900, theme),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when the service is unavailable or a call throws.
     */
    private fun readDeviceCapabilities(): Map<String, Any>? {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return null
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            mapOf(
                "totalRamMb" to (mi.totalMem / (1024L * 1024L)).toInt(),
                "isLowEndGpu" to am.isLowRamDevice,
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        // A keystore must be loaded before getKey; load(null) suffices for this provider.
        keyStore.load(null)
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER,
        )
        // The key is limited to encrypt and decrypt in GCM mode with no padding at 256 bits, so
        // TRANSFORMATION must stay in step with these settings.
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    // Result is Base64 of the IV followed by the ciphertext.
    private fun encryptText(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates one and cipher.iv reads it back; decryptText
        // expects exactly IV_LENGTH bytes of it at the front.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
        // The layout is IV then ciphertext with its GCM tag. For example, 5 bytes of text give 12
        // + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        val combined = ByteArray(iv.size + encrypted.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(encrypted, 0, combined, iv.size, encrypted.size)
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decryptText(encoded: String): String {
        val combined = Base64.decode(encoded, Base64.NO_WRAP)
        // Input with no bytes after the IV is rejected; for example, a decoded length of exactly
        // 12 throws.
        if (combined.size <= IV_LENGTH) {
            throw IllegalArgumentException("Invalid ciphertext")
        }
        val iv = combined.copyOfRange(0, IV_LENGTH)
        val encrypted = combined.copyOfRange(IV_LENGTH, combined.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length must match the one used when encrypting. A mismatch, altered bytes or a
        // different key make doFinal throw, and the channel reports that as KEYSTORE_ERROR.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(TAG_LENGTH_BITS, iv),
        )
        return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }

    companion object {
        private const val SECURE_STORAGE_CHANNEL = "selrimex/secure_storage"
        private const val DEEP_LINKS_CHANNEL = "selrimex/deep_links"
        private const val PLATFORM_CHANNEL = "selrimex/platform"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        /**
         * Changing the alias makes getOrCreateKey create a fresh key, so text encrypted under the
         * old alias can no longer be decrypted.
         */
        private const val KEY_ALIAS = "selrimex_admin_session_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Length in bytes of the IV prefix that decryptText splits off; the tag length below is in
         * bits.
         */
        private const val IV_LENGTH = 12
        private const val TAG_LENGTH_BITS = 128
    }
}
