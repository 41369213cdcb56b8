package passport.reader

import android.content.Context
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import com.gemalto.jp2.JP2Decoder

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import java.io.ByteArrayOutputStream
import java.io.DataInputStream

import k.a.a.b.e_2

import n.c.j_2
import n.c.q
import n.c.v.h_2
import n.c.v.m_2
import n.c.v.s
import n.c.v.v.b
import n.c.v.v.c_2
import n.c.v.v.d_2
import n.c.v.v.f_2

/** Flutter plugin that reads passport chips over NFC and reports tag discovery as events. */
class PassportReaderPlugin (registrar: Registrar) : MethodCallHandler , NfcAdapter.ReaderCallback, StreamHandler{

    private var activity = registrar.activity()
    private var isoDep: IsoDep? = null

    private var eventSink: EventSink? = null
    private var nfcManager: NfcManager? = null
    private var nfcAdapter: NfcAdapter? = null

    private val readerFlags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NFC_BARCODE
    private var nfcSupported: Boolean
    private var nfcEnabled: Boolean = false
    private var facePhoto: String? = null
    private var signatureImage: String? = null

    init {
        nfcManager = activity.getSystemService(Context.NFC_SERVICE) as? NfcManager
        nfcAdapter = nfcManager?.defaultAdapter
        nfcSupported = nfcAdapter != null
        if (nfcAdapter != null) {
            nfcEnabled = nfcAdapter!!.isEnabled
        }
        if (nfcAdapter != null) {
            nfcAdapter!!.enableReaderMode(activity, this, readerFlags, null)
        }
    }

    private fun notifyDiscovered() {
        val map = mapOf("status" to "Discovered")
        Handler(Looper.getMainLooper()).post{ eventSink?.success(map) }
    }

    override fun onCancel(o: Any?) {
        eventSink = null
    }

    override fun onListen(o: Any?, eventSink: EventChannel.EventSink) {
        this.eventSink = eventSink
    }

    override fun onTagDiscovered(tag: Tag?) {
        isoDep = IsoDep.get(tag)
        try { isoDep?.connect() } catch (e: Exception) { return }
        isoDep?.timeout = 10_000
        notifyDiscovered()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "isNFCSupported" -> result.success(nfcSupported)
            "isNFCEnabled" -> result.success(nfcAdapter?.isEnabled ?: nfcEnabled)
            "read" -> {
                val passportNumber = call.argument<String>("passportNumber");
                val expirationDate = call.argument<String>("expirationDate");
                val birthDate = call.argument<String>("birthDate");
                Thread { val passport = readPassport(j_2(passportNumber, birthDate, expirationDate)); Handler(Looper.getMainLooper()).post { result.success(passport) } }.start()
            }
            "enableNFCReader" -> { nfcAdapter?.enableReaderMode(activity, this, readerFlags, null); result.success(null) }
            "disableNFCReader" -> { nfcAdapter?.disableReaderMode(activity); result.success(null) }
            else -> result.notImplemented()
        }
    }
    fun readPassport(bacKey: j_2): Map<String, String?>? {
        try {
            facePhoto = null; signatureImage = null
            val ipassport = e_2.a(isoDep)
            val ccService = q(ipassport, 65536, 224, false, true)
            ccService.b()
            var bacSucess = true
            try {
                // Try PACE with the parameters listed in the card access file
                val cardAccessFile = ccService.a(284.toShort())
                val inputStream = h_2(cardAccessFile)
                val accessDataList = inputStream.e()
                // Throws when the card access file lists no security infos
                accessDataList.iterator().next()
                val it: Iterator<Any?> = accessDataList.iterator()
                val paceInfos: MutableList<Any?> = ArrayList<Any?>()
                while (it.hasNext()) {
                    val obj: Any? = it.next()
                    if (obj is s) {
                        paceInfos.add(obj)
                    }
                }
                if (paceInfos.size > 0) {
                    val cpi: s = paceInfos.get(0) as s
                    val protocol = s.a(cpi.d())
                    ccService.a(
                            bacKey,
                            cpi.c(),
                            protocol
                    )
                } else bacSucess = false
            } catch (e: Exception) {
                bacSucess = false
            }
            ccService.a(bacSucess)
            if (!bacSucess) {
                // Fall back to BAC when the file cannot be read without it
                try {
                    ccService.a(286.toShort())
                } catch (e: Exception) {
                    ccService.a(bacKey)
                }
            }
            val sodFile = n.c.v.v.a(ccService.a(286.toShort()))
            sodFile.a()

            var dg1File: d_2? = null;
            try {
                val dg = ccService.a(257.toShort())
                dg1File = d_2(dg)
            }catch (e: Exception) { Log.i("dg1File","dg1File not found."); }

            var dg2File: n.c.v.v.e_2? = null;
            try {
                val dg = ccService.a(258.toShort())
                dg2File = n.c.v.v.e_2(dg)
            }catch (e: Exception) { Log.i("dg2File","dg2File not found."); }

            var dg7File: f_2? = null;
            try {
                val dg = ccService.a(263.toShort())
                dg7File = f_2(dg)
            }catch (e: Exception) { Log.i("dg7File","dg7File not found."); }

            var dg11File: b? = null;
            try {
                val dg = ccService.a(267.toShort())
                dg11File = b(dg)
            }catch (e: Exception) { Log.i("dg11File","dg11File not found."); }

            var dg12File: c_2? = null;
            try {
                val dg = ccService.a(268.toShort())
                dg12File = c_2(dg)
            }catch (e: Exception) { Log.i("dg12File","dg12File not found."); }

            if (dg2File != null) {
                val allFaceImageInfos: MutableList<n.c.v.w.a> = ArrayList<n.c.v.w.a>()
                val faceInfos: List<n.c.v.w.b> = dg2File.b()
                for (faceInfo in faceInfos) {
                    val allFaceImageInfos0: List<n.c.v.w.a> = faceInfo.c()
                    allFaceImageInfos.addAll(allFaceImageInfos0)

                }
                if (!allFaceImageInfos.isEmpty()) {
                    val faceImageInfo: n.c.v.w.a = allFaceImageInfos.iterator().next()
                    val imageLength: Int = faceImageInfo.c()
                    val dataIn = DataInputStream(faceImageInfo.b())
                    var buffer = ByteArray(imageLength)
                    dataIn.readFully(buffer, 0, imageLength)
                    var bitmap: Bitmap? = null
                    // JPEG 2000 portraits are converted to JPEG; other formats are passed on as read
                    if (faceImageInfo.d().equals("image/jp2", ignoreCase = true)) {
                        val j2k = JP2Decoder(buffer)
                        bitmap = j2k.decode()
                        val outputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        buffer = outputStream.toByteArray()
                    }
                    facePhoto = Base64.encodeToString(buffer, Base64.NO_WRAP)
                }
            }
            if (dg7File != null) {
                val allSignatureImageInfos: MutableList<m_2> = ArrayList<m_2>()
                val faceInfos: List<m_2> = dg7File.a()
                for (faceInfo in faceInfos) {
                    allSignatureImageInfos.add(faceInfo)
                }
                if (!allSignatureImageInfos.isEmpty()) {
                    val signatureInfo: m_2 = allSignatureImageInfos.iterator().next()
                    val imageLength: Int = signatureInfo.c()
                    val dataIn = DataInputStream(signatureInfo.b())
                    val buffer = ByteArray(imageLength)
                    dataIn.readFully(buffer, 0, imageLength)
                    var bitmap: Bitmap? = null
                    val j2k = JP2Decoder(buffer)
                    bitmap = j2k.decode()
                    val outputStream = ByteArrayOutputStream()
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    val finalByteData: ByteArray = if (bitmap == null) buffer else outputStream.toByteArray()
                    this.signatureImage = Base64.encodeToString(finalByteData, Base64.NO_WRAP)
                }
            }
            val resultMap = mapOf<String ,String?>(
                    "firstName" to dg1File?.a()?.n()?.replace('<', ' ')?.trim(),
                    "lastName" to dg1File?.a()?.m(),
                    "dateOfBirth" to dg1File?.a()?.b(),
                    "dateOfExpiry" to dg1File?.a()?.c(),
                    "documentCode" to dg1File?.a()?.d(),
                    "documentNumber" to dg1File?.a()?.e(),
                    "issuingState" to dg1File?.a()?.h(),
                    "nationality" to dg1File?.a()?.i(),
                    "optionalData1" to dg1File?.a()?.j(),
                    "optionalData2" to dg1File?.a()?.k(),
                    "personalNumber" to dg1File?.a()?.l(),
                    "documentType" to dg1File?.a()?.f().toString(),
                    "gender" to dg1File?.a()?.g()?.name,
                    "placeOfBirth" to dg11File?.a()?.get(0),
                    "dateOfIssue" to dg12File?.a(),
                    "issuingAuthority" to dg12File?.b(),
                    "photo" to facePhoto,
                    "signature" to signatureImage
            )
            nfcAdapter?.disableReaderMode(activity)
            return resultMap
        } catch (e: Exception) {
            nfcAdapter?.disableReaderMode(activity)
            Log.i("error", "process failed")
        }
        nfcAdapter?.disableReaderMode(activity)
        return null
    }
    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val methodChannel = MethodChannel(registrar.messenger(), "passport_reader_method")
            val eventChannel = EventChannel(registrar.messenger(), "passport_reader_event")
            val channel = PassportReaderPlugin(registrar)
            methodChannel.setMethodCallHandler(channel)
            eventChannel.setStreamHandler(channel);
        }
    }
  }
