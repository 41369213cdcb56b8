// Stand-in for the JP2 decoder, reading JPEG 2000 through jai-imageio.
package com.gemalto.jp2

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class JP2Decoder(private val data: ByteArray) {
    fun decode(): Bitmap = with(ImageIO.read(ByteArrayInputStream(data))) {
        Bitmap.createBitmap(getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888)
    }
}
