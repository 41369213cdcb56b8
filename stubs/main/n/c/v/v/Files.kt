// JMRTD's ICAO files under the plug-in's short names.
package n.c.v.v

import java.io.InputStream
import n.c.v.m_2
import org.jmrtd.lds.icao.*

class a(inputStream: InputStream) : COMFile(inputStream) { fun a() = tagList }

class b(inputStream: InputStream) : DG11File(inputStream) { fun a() = placeOfBirth }

class c_2(inputStream: InputStream) : DG12File(inputStream) {
    fun a() = dateOfIssue
    fun b() = issuingAuthority
}

class d_2(inputStream: InputStream) : DG1File(inputStream) {
    fun a() = Mrz(mrzInfo)

    class Mrz(private val info: MRZInfo) {
        fun b() = info.dateOfBirth
        fun c() = info.dateOfExpiry
        fun d() = info.documentCode
        fun e() = info.documentNumber
        fun f() = info.documentType
        fun g() = info.gender
        fun h() = info.issuingState
        fun i() = info.nationality
        fun j() = info.optionalData1
        fun k() = info.optionalData2
        fun l() = info.personalNumber
        fun m() = info.primaryIdentifier
        fun n() = info.secondaryIdentifier
    }
}

class e_2(inputStream: InputStream) : DG2File(inputStream) { fun b() = faceInfos.map { n.c.v.w.b(it) } }

class f_2(inputStream: InputStream) : DG7File(inputStream) { fun a() = images.map { m_2(it) } }
