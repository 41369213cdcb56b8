// Stand-in for a passport's chip behind IsoDep: ICAO 9303 files, BAC and secure messaging.
package passport.reader

import android.nfc.tech.IsoDep
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.*
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.*
import org.jmrtd.Util
import org.jmrtd.lds.*
import org.jmrtd.lds.icao.*
import org.jmrtd.lds.iso19794.*
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowPassportChip : ShadowIsoDep() {
    private var selected = 0
    private var challenge: ByteArray? = null
    private var sessionEnc: SecretKey? = null
    private var sessionMac: SecretKey? = null
    private var ssc = 0L

    @Implementation
    override fun transceive(apdu: ByteArray): ByteArray {
        check(!android.os.Looper.getMainLooper().isCurrentThread)
        val command = CommandAPDU(apdu)
        if (command.cla and 0x0C == 0 || sessionEnc == null) {
            sessionEnc = null
            return answer(command)
        }
        val input = TLVInputStream(ByteArrayInputStream(command.data))
        val objects = HashMap<Int, ByteArray>()
        while (input.available() > 0) objects[input.readTag().also { input.readLength() }] = input.readValue()
        // The command's 0x8E MAC is never checked, unlike an ICAO 9303 chip, which verifies it and
        // rejects the command when it does not match.
        counter()
        val data = objects[0x87]?.let { Util.unpad(crypt(Cipher.DECRYPT_MODE, sessionEnc, it.copyOfRange(1, it.size))) } ?: ByteArray(0)
        val ne = objects[0x97]?.let { (it.last().toInt() and 0xFF).takeIf { n -> n > 0 } ?: 256 } ?: 0
        val response = answer(CommandAPDU(0, command.ins, command.p1, command.p2, data, ne))
        val plain = response.copyOf(response.size - 2)
        val body = (if (plain.isEmpty()) ByteArray(0) else TLVUtil.wrapDO(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, sessionEnc, Util.pad(plain, 8)))) +
            TLVUtil.wrapDO(0x99, response.copyOfRange(plain.size, response.size))
        return body + TLVUtil.wrapDO(0x8E, mac(sessionMac, counter() + body)) + OK
    }

    /**
     * Instructions other than select, read binary, get challenge and the BAC authenticate answer
     * 6D00, including the PACE commands that a chip listing PACE in EF.CardAccess would accept.
     */
    private fun answer(command: CommandAPDU): ByteArray = when (command.ins) {
        // Selecting by name answers OK for any AID, where a real chip answers OK only for the
        // applications it holds.
        0xA4 -> if (command.p1 == 4) OK else {
            val fid = ByteBuffer.wrap(command.data).short.toInt()
            when {
                fid !in files -> status(0x6A82)
                sessionEnc == null && fid != 0x011C -> status(0x6982)
                else -> { selected = fid; OK }
            }
        }
        0xB0 -> {
            val file = files.getValue(selected)
            val offset = command.p1 shl 8 or command.p2
            file.copyOfRange(minOf(offset, file.size), minOf(offset + command.ne, file.size)) + OK
        }
        0x84 -> ByteArray(8).also { SecureRandom().nextBytes(it); challenge = it } + OK
        0x82 -> authenticate(command.data)
        else -> status(0x6D00)
    }

    private fun authenticate(data: ByteArray): ByteArray {
        val cryptogram = data.copyOf(32)
        val expected = challenge
        challenge = null
        if (expected == null || !mac(keyMac, cryptogram).contentEquals(data.copyOfRange(32, 40))) return status(0x6300)
        val terminal = crypt(Cipher.DECRYPT_MODE, keyEnc, cryptogram)
        if (!terminal.copyOfRange(8, 16).contentEquals(expected)) return status(0x6300)
        val keyChip = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val seed = ByteArray(16) { (terminal[16 + it].toInt() xor keyChip[it].toInt()).toByte() }
        sessionEnc = Util.deriveKey(seed, Util.ENC_MODE)
        sessionMac = Util.deriveKey(seed, Util.MAC_MODE)
        ssc = ByteBuffer.wrap(expected.copyOfRange(4, 8) + terminal.copyOfRange(4, 8)).long
        val reply = crypt(Cipher.ENCRYPT_MODE, keyEnc, expected + terminal.copyOf(8) + keyChip)
        return reply + mac(keyMac, reply) + OK
    }

    private fun counter() = ByteBuffer.allocate(8).putLong(++ssc).array()

    companion object {
        private val OK = status(0x9000)
        var files = mapOf<Int, ByteArray>()
        private var keyEnc: SecretKey? = null
        private var keyMac: SecretKey? = null

        fun issue(mrz: String, face: ByteArray, signature: ByteArray, placeOfBirth: String, dateOfIssue: String, issuingAuthority: String, pace: Boolean) {
            val info = MRZInfo(mrz)
            val seed = Util.computeKeySeed(info.documentNumber, info.dateOfBirth, info.dateOfExpiry, "SHA-1", true)
            keyEnc = Util.deriveKey(seed, Util.ENC_MODE)
            keyMac = Util.deriveKey(seed, Util.MAC_MODE)
            val image = ImageIO.read(ByteArrayInputStream(face))
            val type = if (face[0] == 0xFF.toByte()) FaceImageInfo.IMAGE_DATA_TYPE_JPEG else FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000
            val portrait = FaceImageInfo(null, null, 0, 0, 0, IntArray(3), IntArray(3), 0, 1, 0, 0, 0, emptyArray(),
                image.width, image.height, ByteArrayInputStream(face), face.size, type)
            files = mapOf(
                0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75, 0x67, 0x6B, 0x6C)).encoded,
                0x0101 to DG1File(info).encoded,
                0x0102 to DG2File(listOf(FaceInfo(listOf(portrait)))).encoded,
                0x0107 to DG7File(listOf(DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK, signature))).encoded,
                0x010B to DG11File(null, null, null, null as String?, listOf(placeOfBirth), null, null, null, null, null, null, null, null).encoded,
                0x010C to DG12File(issuingAuthority, dateOfIssue, null, null, null, null, null, null as String?, null).encoded,
            ) + if (pace) mapOf(0x011C to CardAccessFile(listOf(PACEInfo(PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128, 2, PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1))).encoded) else emptyMap()
        }

        private fun status(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())

        private fun crypt(mode: Int, key: SecretKey?, data: ByteArray): ByteArray =
            Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

        private fun mac(key: SecretKey?, data: ByteArray): ByteArray =
            Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider()).apply { init(key) }.doFinal(Util.pad(data, 8))
    }
}
