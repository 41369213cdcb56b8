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

class App(nfc: String) {
    private val messenger = BinaryMessenger()
    private val adapter: NfcAdapter?
    val events: EventChannel.StreamHandler

    init {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc != "none")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = NfcAdapter.getDefaultAdapter(activity)?.also { shadowOf(it).setEnabled(nfc == "on") }
        PassportReaderPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun activity() = activity
            override fun messenger() = messenger
        })
        events = messenger.handlers["passport_reader_event"] as EventChannel.StreamHandler
    }

    val readerMode get() = adapter != null && shadowOf(adapter).isInReaderMode

    fun listen(sink: (Any?) -> Unit) = events.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) = sink(event)
    })

    fun scan() {
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        var answer: Any? = null
        (messenger.handlers["passport_reader_method"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }
}

fun input(name: String, default: String): String = System.getProperty(name, default)

fun issue(face: ByteArray = File(input("face", "example/face.jp2")).readBytes(), pace: Boolean = false) = ShadowPassportChip.issue(
    input("mrz", "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10"), face,
    File(input("signature", "example/signature.jp2")).readBytes(), input("placeOfBirth", "ZENITH"), input("dateOfIssue", "20020415"), input("issuingAuthority", "UTOPIA"), pace)

fun key(passportNumber: String = input("passportNumber", "L898902C3")) =
    mapOf("passportNumber" to passportNumber, "birthDate" to input("birthDate", "740812"), "expirationDate" to input("expirationDate", "120415"))

@RunWith(RobolectricTestRunner::class)
class ReadPassport {
    @Test
    fun run() {
        issue()
        val app = App(input("nfc", "on"))
        app.listen { println("event: $it") }
        if (app.readerMode) app.scan()
        for (method in input("calls", "isNFCSupported,isNFCEnabled,read,disableNFCReader,enableNFCReader,scan").split(",")) {
            println("$method: ${app.call(method, key())}; reader mode ${if (app.readerMode) "on" else "off"}")
        }
    }
}
