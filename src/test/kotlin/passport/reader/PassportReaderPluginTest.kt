/*
 * Drives the plug-in through App against the shadowed chip: tests load the chip with issue(),
 * dispatch a tag with scan and compare the channel answers, the events sent and the reader-mode
 * state. read() dispatches a fresh tag before each read call.
 */
package passport.reader

import android.graphics.BitmapFactory
import java.io.File
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassportReaderPluginTest {
    /**
     * Lazy, so a test that builds App(false) never builds this NFC-enabled app as well.
     */
    private val app by lazy { App(true) }
    private val status = listOf("isNFCSupported", "isNFCEnabled")

    private fun read(key: Map<String, String> = key()): Map<*, *>? {
        app.scan()
        return app.call("read", key) as Map<*, *>?
    }

    @Test
    fun nfcStatusOnDeviceWithNfcOn() = assertEquals(listOf(true, true), status.map { app.call(it) })

    @Test
    fun nfcStatusWithoutNfcHardware() = assertEquals(listOf(false, false), with(App(false)) { status.map { call(it) } })

    @Test
    fun readerSwitch() {
        assertNull(app.call("disableNFCReader"))
        assertFalse(app.readerMode)
        assertNull(app.call("enableNFCReader"))
        assertTrue(app.readerMode)
    }

    @Test
    fun tagEventsStopAfterCancel() {
        val events = ArrayList<Any?>()
        app.listen { events.add(it) }
        app.scan()
        app.events.onCancel(null)
        app.scan()
        // Only the first scan's event may arrive; after onCancel the second scan must send
        // nothing.
        assertEquals(listOf(mapOf("status" to "Discovered")), events)
    }

    @Test
    fun readAnswersHolderDataAndJpegImages() {
        issue()
        val passport = read()!!
        // Compared by position, so this depends on the order in which the plug-in fills the map.
        assertEquals("ANNA MARIA,ERIKSSON,740812,120415,P,L898902C3,UTO,UTO,ZE184226B,null,ZE184226B,3,FEMALE,ZENITH,20020415,UTOPIA",
            passport.values.take(16).joinToString(","))
        // Both images must come back as data BitmapFactory can decode, giving 48 by 64 pixels for
        // the photo and 96 by 32 for the signature.
        assertEquals(listOf(48, 64, 96, 32), listOf("photo", "signature").flatMap {
            val jpeg = Base64.getDecoder().decode(passport[it] as String)
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).run { listOf(width, height) }
        })
        // A finished read leaves reader mode off, which is why enableNFCReader is called before
        // the next read.
        assertFalse(app.readerMode)
        // Removing DG2 and DG7 from the chip must make photo and signature null while the rest of
        // the read still succeeds.
        ShadowPassportChip.files -= listOf(0x0102, 0x0107)
        app.call("enableNFCReader")
        assertEquals(listOf(null, null), read()!!.values.drop(16))
    }

    @Test
    fun readWithWrongKeyAnswersNull() {
        issue()
        // One digit differs from the MRZ's document number, so the derived BAC keys differ and the
        // read answers null.
        assertNull(read(key("L898902C4")))
    }

    @Test
    fun readFallsBackToBacWhenCardAccessListsPace() {
        issue(pace = true)
        assertEquals("ERIKSSON", read()!!["lastName"])
    }

    @Test
    fun jpegImagesPassAsRead() {
        val jpeg = File("example/face.jpg").readBytes()
        issue(jpeg, jpeg)
        // JPEG input must come back byte for byte, only base64-encoded.
        assertEquals(List(2) { Base64.getEncoder().encodeToString(jpeg) }, read()!!.values.drop(16))
    }

    @Test
    fun unknownMethodIsNotImplemented() = assertEquals("not implemented", app.call("scan"))
}
