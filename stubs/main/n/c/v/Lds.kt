// JMRTD's LDS infos under the plug-in's short names.
package n.c.v

import java.io.InputStream
import java.math.BigInteger
import org.jmrtd.lds.*

class h_2(inputStream: InputStream) : CardAccessFile(inputStream) {
    fun e() = securityInfos.map { if (it is PACEInfo) s(it) else it }
}

class s(private val info: PACEInfo) {
    fun c() = info.objectIdentifier
    fun d() = info.parameterId
    companion object { fun a(parameterId: BigInteger) = PACEInfo.toParameterSpec(parameterId) }
}

class m_2(private val info: DisplayedImageInfo) {
    fun b() = info.imageInputStream
    fun c() = info.imageLength
}
