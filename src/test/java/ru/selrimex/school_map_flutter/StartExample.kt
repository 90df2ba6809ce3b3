package ru.selrimex.school_map_flutter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README): plays the host's part. Robolectric starts MainActivity with -Dlink as its launch link,
 * then the Dart side calls each method through the stand-in messenger, -Dlater arrives as a new intent, and each
 * answer is printed. A property not given is not sent.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val (controller, messenger) = startApp(System.getProperty("link"))
        fun call(channel: String, method: String, arguments: Any? = null) =
            messenger.callFromDart(channel, method, arguments).also { println("$method: $it") }

        val text = System.getProperty("text")
        val cipher = call(SECURE, "encrypt", if (text == null) emptyMap() else mapOf("text" to text)).value
        call(SECURE, "decrypt", if (cipher == null) emptyMap() else mapOf("cipher" to cipher))
        for (method in listOf("getDynamicPalette", "getDeviceCapabilities", "indexSpotlightRooms", "getInitialLink")) {
            call(PLATFORM, method)
        }
        val events = ArrayList<Any?>()
        messenger.listen(DEEP_LINKS) { events += it }
        controller.newIntent(linkIntent(System.getProperty("later")))
        println("stream: $events")
        println("onDeepLink: ${messenger.sentToDart.map { it.second.arguments }}")
    }
}
