// JMRTD's BACKey and PassportService under the plug-in's short names.
package n.c

import java.security.spec.AlgorithmParameterSpec
import net.sf.scuba.smartcards.CardService
import org.jmrtd.*

class j_2(documentNumber: String?, dateOfBirth: String?, dateOfExpiry: String?) : BACKey(documentNumber, dateOfBirth, dateOfExpiry)

class q(service: CardService, maxTranceiveLength: Int, maxBlockSize: Int, isSFIEnabled: Boolean, shouldCheckMAC: Boolean) :
    PassportService(service, maxTranceiveLength, maxBlockSize, isSFIEnabled, shouldCheckMAC) {
    fun b() = open()
    fun a(fid: Short) = getInputStream(fid)
    fun a(hasPACESucceeded: Boolean) = sendSelectApplet(hasPACESucceeded)
    fun a(bacKey: j_2) = doBAC(bacKey)
    fun a(bacKey: j_2, oid: String, params: AlgorithmParameterSpec) = doPACE(bacKey, oid, params, null)
}
