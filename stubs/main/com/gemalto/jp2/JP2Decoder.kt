// Stand-in for the JP2 decoder: JPEG 2000 through jai-imageio, other data gives null.
package com.gemalto.jp2

import android.graphics.Bitmap
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi
import java.io.ByteArrayInputStream
import java.util.Optional
import javax.imageio.ImageIO

class JP2Decoder(private val data: ByteArray) {
    fun decode() = Optional.of(ImageIO.createImageInputStream(ByteArrayInputStream(data))).filter(J2KImageReaderSpi()::canDecodeInput).map { with(ImageIO.read(it)) {
        Bitmap.createBitmap(getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888)
    } }.orElse(null)
}
