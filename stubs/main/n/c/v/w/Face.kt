// JMRTD's face infos under the plug-in's short names.
package n.c.v.w

import org.jmrtd.lds.iso19794.*

class a(private val info: FaceImageInfo) {
    fun b() = info.imageInputStream
    fun c() = info.imageLength
    fun d() = info.mimeType
}

class b(private val info: FaceInfo) { fun c() = info.faceImageInfos.map { a(it) } }
