package passport.reader

import android.graphics.BitmapFactory
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassportReaderPluginTest {
    private val app by lazy { App("on") }
    private val status = listOf("isNFCSupported", "isNFCEnabled")

    private fun read(key: Map<String, String> = key()): Map<*, *>? {
        app.scan()
        return app.call("read", key) as Map<*, *>?
    }

    @Test
    fun nfcStatusOnDeviceWithNfcOn() = assertEquals(listOf(true, true), status.map { app.call(it) })

    @Test
    fun nfcStatusWithoutNfcHardware() = assertEquals(listOf(false, false), with(App("none")) { status.map { call(it) } })

    @Test
    fun readerSwitch() {
        app.call("disableNFCReader")
        assertFalse(app.readerMode)
        app.call("enableNFCReader")
        assertTrue(app.readerMode)
    }

    @Test
    fun tagEventsStopAfterCancel() {
        val events = ArrayList<Any?>()
        app.listen { events.add(it) }
        app.scan()
        app.events.onCancel(null)
        app.scan()
        assertEquals(listOf(mapOf("status" to "Discovered")), events)
    }

    @Test
    fun readAnswersHolderDataAndJpegImages() {
        issue()
        val passport = read()!!
        assertEquals("ANNA MARIA,ERIKSSON,740812,120415,P,L898902C3,UTO,UTO,ZE184226B,null,ZE184226B,3,FEMALE,ZENITH,20020415,UTOPIA",
            passport.values.take(16).joinToString(","))
        assertEquals(listOf(48, 64, 96, 32), listOf("photo", "signature").flatMap {
            val jpeg = Base64.getDecoder().decode(passport[it] as String)
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).run { listOf(width, height) }
        })
        assertFalse(app.readerMode)
    }

    @Test
    fun readWithWrongKeyAnswersNull() {
        issue()
        assertNull(read(key("L898902C4")))
    }

    @Test
    fun readFallsBackToBacWhenCardAccessListsPace() {
        issue(pace = true)
        assertEquals("ERIKSSON", read()!!["lastName"])
    }

    @Test
    fun jpegPortraitPassesAsRead() {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        issue(jpeg)
        assertEquals(Base64.getEncoder().encodeToString(jpeg), read()!!["photo"])
    }

    @Test
    fun unknownMethodIsNotImplemented() = assertEquals("not implemented", app.call("scan"))
}
