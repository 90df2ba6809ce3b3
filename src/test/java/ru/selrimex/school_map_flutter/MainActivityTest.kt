/*
 * Starts MainActivity under Robolectric, with an optional launch link, and drives its three
 * channels from the Dart side through the engine's BinaryMessenger. Each test checks a reply's
 * value, error code or not-implemented flag. startApp installs the keystore provider before the
 * activity is built. Deep links arrive as later intents through the ActivityController, and the
 * tests read both what reached the stream sink and what invokeMethod recorded in sentToDart.
 */
package ru.selrimex.school_map_flutter

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.util.Base64

const val SECURE = "selrimex/secure_storage"
const val PLATFORM = "selrimex/platform"
const val DEEP_LINKS = "selrimex/deep_links"

/**
 * A null link leaves the intent without data, while any other string, blank ones included, is
 * parsed into a Uri, so the tests can feed both kinds of empty link.
 */
fun linkIntent(link: String?) = Intent(Intent.ACTION_VIEW).apply { if (link != null) data = Uri.parse(link) }

/** The device's and Android's part: installs the keystore stand-in, then starts MainActivity with [link]. */
fun startApp(link: String?): Pair<ActivityController<MainActivity>, BinaryMessenger> {
    // This runs before the activity is built, so the provider is present whenever MainActivity
    // asks for the keystore; install adds it only once, so each test may call it again.
    AndroidKeyStoreStandIn.install()
    val controller = Robolectric.buildActivity(MainActivity::class.java, linkIntent(link)).setup()
    // setup() runs onCreate, where the engine is made and configureFlutterEngine registers the
    // channels, so the engine is non-null here.
    return controller to controller.get().flutterEngine!!.dartExecutor.binaryMessenger
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersTheChannelsUnderTheLaunchTheme() {
        val (controller, messenger) = startApp(null)
        assertEquals(setOf(SECURE, PLATFORM), messenger.methodHandlers.keys)
        assertEquals(setOf(DEEP_LINKS), messenger.streamHandlers.keys)
        val activity = controller.get()
        // Reading windowBackground from the theme after setup shows that the launch theme is still
        // the one applied.
        val background = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(R.drawable.launch_background, background.getResourceId(0, 0))
        assertEquals("School Map", activity.getString(R.string.app_name))
    }

    @Test
    fun encryptThenDecryptGivesTheTextBack() {
        val (_, messenger) = startApp(null)
        val cipher = messenger.callFromDart(SECURE, "encrypt", mapOf("text" to "hello")).value as String
        // 33 bytes in Base64 take 4 × ceil(33 / 3) = 44 characters.
        assertEquals(44, cipher.length) // 12 bytes of IV, 5 of text, 16 of tag
        assertEquals("hello", messenger.callFromDart(SECURE, "decrypt", mapOf("cipher" to cipher)).value)
    }

    @Test
    fun secureStorageAnswersErrors() {
        val (_, messenger) = startApp(null)
        fun decrypt(bytes: ByteArray) =
            messenger.callFromDart(SECURE, "decrypt", mapOf("cipher" to Base64.getEncoder().encodeToString(bytes)))
        assertEquals("ARG_ERROR", messenger.callFromDart(SECURE, "encrypt", emptyMap<String, Any>()).errorCode)
        assertEquals("ARG_ERROR", messenger.callFromDart(SECURE, "decrypt", emptyMap<String, Any>()).errorCode)
        // Twelve bytes fill only the IV and leave no room for a tag, and they must be rejected
        // with this exact message.
        val short = decrypt(ByteArray(12))
        assertEquals("KEYSTORE_ERROR" to "Invalid ciphertext", short.errorCode to short.errorMessage)
        val cipher = messenger.callFromDart(SECURE, "encrypt", mapOf("text" to "hello")).value as String
        // Byte 14 lies among the five encrypted-text bytes (indices 12 to 16), so flipping its low
        // bit must make decryption fail with KEYSTORE_ERROR.
        val altered = Base64.getDecoder().decode(cipher).also { it[14] = (it[14].toInt() xor 1).toByte() }
        assertEquals("KEYSTORE_ERROR", decrypt(altered).errorCode)
    }

    @Test
    fun paletteHasSixteenColoursFromApi31AndNoneBelow() {
        val (_, messenger) = startApp(null)
        val palette = messenger.callFromDart(PLATFORM, "getDynamicPalette").value as Map<*, *>
        assertEquals(16, palette.size)
        assertTrue(palette.values.all { it is Int })
        val sdk = Build.VERSION.SDK_INT
        // Setting SDK_INT to 30, one below 31, takes the branch that answers null, and the finally
        // block puts the real level back for later code in this JVM.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            assertNull(messenger.callFromDart(PLATFORM, "getDynamicPalette").value)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun capabilitiesComeFromTheActivityManager() {
        val (controller, messenger) = startApp(null)
        val manager = shadowOf(controller.get().getSystemService(ActivityManager::class.java))
        // 3 shl 30 bytes is 3,221,225,472, which must come back as 3072, so the figure is bytes
        // divided by 2^20; isLowEndGpu follows the low-RAM flag.
        manager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
        manager.setIsLowRamDevice(true)
        assertEquals(
            mapOf("totalRamMb" to 3072, "isLowEndGpu" to true),
            messenger.callFromDart(PLATFORM, "getDeviceCapabilities").value,
        )
    }

    @Test
    fun indexSpotlightRoomsIsAcknowledged() {
        assertEquals(true, startApp(null).second.callFromDart(PLATFORM, "indexSpotlightRooms").value)
    }

    @Test
    fun initialLinkIsTheLaunchLinkEvenAfterLaterOnes() {
        val (controller, messenger) = startApp("selrimex://room/12")
        // A later link must not replace the launch link that getInitialLink reports.
        controller.newIntent(linkIntent("selrimex://room/7"))
        assertEquals("selrimex://room/12", messenger.callFromDart(PLATFORM, "getInitialLink").value)
    }

    @Test
    fun laterLinksReachTheStreamWhileListenedAndOnDeepLink() {
        val (controller, messenger) = startApp(null)
        val events = ArrayList<Any?>()
        messenger.listen(DEEP_LINKS) { events += it }
        controller.newIntent(linkIntent("selrimex://room/7"))
        // A blank link and an intent with no data reach neither the stream nor onDeepLink, as the
        // two assertions below show.
        controller.newIntent(linkIntent("  "))
        controller.newIntent(linkIntent(null))
        // After cancel the stream gets nothing more, yet room/8 still goes to Dart through
        // onDeepLink.
        messenger.cancel(DEEP_LINKS)
        controller.newIntent(linkIntent("selrimex://room/8"))
        assertEquals(listOf("selrimex://room/7"), events)
        assertEquals(
            listOf("$PLATFORM onDeepLink selrimex://room/7", "$PLATFORM onDeepLink selrimex://room/8"),
            messenger.sentToDart.map { (channel, call) -> "$channel ${call.method} ${call.arguments}" },
        )
        // Started with no link, so getInitialLink falls back to the latest intent's.
        assertEquals("selrimex://room/8", messenger.callFromDart(PLATFORM, "getInitialLink").value)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        val (_, messenger) = startApp(null)
        // A method name the handlers don't know must answer notImplemented, not an error.
        assertTrue(messenger.callFromDart(SECURE, "wipe").notImplemented)
        assertTrue(messenger.callFromDart(PLATFORM, "wipe").notImplemented)
    }
}
