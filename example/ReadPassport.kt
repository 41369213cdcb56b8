// The app's part: registers the plug-in, holds the chip to the reader and sends the calls.
package passport.reader

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.*
import android.nfc.tech.TagTechnology
import android.os.*
import io.flutter.plugin.common.*
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

class App(nfc: Boolean) {
    private val messenger = BinaryMessenger()
    private val adapter: NfcAdapter?
    val events: EventChannel.StreamHandler

    init {
        // Set before getDefaultAdapter runs so that it sees the feature; without it the adapter
        // may be null, which readerMode and the ?. call on enable allow for.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = NfcAdapter.getDefaultAdapter(activity)
        PassportReaderPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun activity() = activity
            override fun messenger() = messenger
        })
        adapter?.enable()
        // The cast fails if registerWith did not put a stream handler under this channel name.
        events = messenger.handlers["passport_reader_event"] as EventChannel.StreamHandler
    }

    val readerMode get() = adapter != null && shadowOf(adapter).isInReaderMode

    fun listen(sink: (Any?) -> Unit) = events.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) = sink(event)
    })

    fun scan() {
        // A mock tag with a one-byte id and only the ISO-DEP technology goes to the adapter's
        // registered reader callback; idling the main looper then runs whatever the plug-in posted
        // there.
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        // Unit means no answer yet, because null is a real answer, as from disableNFCReader; the
        // loop polls every 10 ms, idling the main looper, for at most 500 rounds (about five
        // seconds), and returns Unit if nothing came.
        var answer: Any? = Unit
        (messenger.handlers["passport_reader_method"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "not implemented" }
        })
        for (i in 1..500) if (answer == Unit) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return answer
    }
}

/**
 * Loads the chip with the specimen MRZ, both images read from disk and fixed DG11 and DG12 values;
 * pace adds an EF.CardAccess that lists PACE.
 */
fun issue(face: ByteArray = File("example/face.jp2").readBytes(), signature: ByteArray = File("example/signature.jp2").readBytes(), pace: Boolean = false) =
    ShadowPassportChip.issue("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10", face, signature, "ZENITH", "20020415", "UTOPIA", pace)

/**
 * The fields match the document number, birth date and expiry in the MRZ that issue() uses, so any
 * other passportNumber derives different BAC keys.
 */
fun key(passportNumber: String = "L898902C3") = mapOf("passportNumber" to passportNumber, "birthDate" to "740812", "expirationDate" to "120415")

@RunWith(RobolectricTestRunner::class)
class ReadPassport {
    @Test
    fun run() {
        issue()
        val app = App(true)
        app.listen { println("event: $it") }
        app.scan()
        // Every call carries the key, even where the method ignores it; scan is not a channel
        // method and is expected to answer not implemented.
        for (method in listOf("isNFCSupported", "isNFCEnabled", "read", "disableNFCReader", "enableNFCReader", "scan")) {
            println("$method: ${app.call(method, key())}; reader mode ${if (app.readerMode) "on" else "off"}")
        }
    }
}
