/*
 * Lets a Flutter app read an ICAO passport chip over Android NFC. registerWith connects one
 * instance to a method channel and an event channel, and the constructor turns on reader mode
 * right away. When a card is tapped, onTagDiscovered connects an IsoDep handle, stores it in a
 * shared field and sends a "Discovered" event. A later "read" call uses that stored handle on a
 * worker thread. readPassport authenticates with PACE or BAC, reads the data groups and returns a
 * flat map of strings, so a read only works after a tag has been discovered and while the card
 * stays in the field.
 */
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

import net.sf.scuba.smartcards.CardService

import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.DisplayedImageInfo
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

/** Flutter plugin that reads passport chips over NFC and reports tag discovery as events. */
class PassportReaderPlugin (registrar: Registrar) : MethodCallHandler , NfcAdapter.ReaderCallback, StreamHandler{

    /**
     * The host activity. It is used to look up the NFC service and is the target of every
     * reader-mode enable and disable call.
     */
    private var activity = registrar.activity()
    /**
     * Written by onTagDiscovered on the NFC callback thread and read by readPassport on a worker
     * thread. It is null until a tag is seen, and readPassport uses whichever handle is stored
     * when it runs.
     */
    private var isoDep: IsoDep? = null

    /**
     * Null while Dart has no listener on the event channel, and notifyDiscovered then drops the
     * event.
     */
    private var eventSink: EventSink? = null
    private var nfcManager: NfcManager? = null
    private var nfcAdapter: NfcAdapter? = null

    /**
     * The same flag set is used by the constructor and by enableNFCReader, so re-enabling listens
     * for the same technologies.
     */
    private val readerFlags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NFC_BARCODE
    /**
     * Fixed at construction: true only when the device returned a default adapter.
     */
    private var nfcSupported: Boolean
    /**
     * Base64 images from the current read. Both are cleared at the start of readPassport so that a
     * card without DG2 or DG7 does not return the previous card's images.
     */
    private var facePhoto: String? = null
    private var signatureImage: String? = null

    init {
        // The safe cast yields null instead of throwing when the service is not an NfcManager.
        nfcManager = activity.getSystemService(Context.NFC_SERVICE) as? NfcManager
        nfcAdapter = nfcManager?.defaultAdapter
        nfcSupported = nfcAdapter != null
        // Reader mode starts during construction, so tags can be discovered before Dart calls
        // enableNFCReader.
        if (nfcAdapter != null) {
            nfcAdapter!!.enableReaderMode(activity, this, readerFlags, null)
        }
    }

    private fun notifyDiscovered() {
        val map = mapOf("status" to "Discovered")
        // Tag callbacks do not run on the main thread, and Flutter event sinks must be called
        // there, so the event is posted to the main looper.
        Handler(Looper.getMainLooper()).post{ eventSink?.success(map) }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        this.eventSink = eventSink
    }

    override fun onTagDiscovered(tag: Tag?) {
        isoDep = IsoDep.get(tag)
        // If connecting fails, no Discovered event is sent.
        try { isoDep?.connect() } catch (e: Exception) { return }
        // The timeout is in milliseconds and applies to each transceive on this handle.
        isoDep?.timeout = 10_000
        notifyDiscovered()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "isNFCSupported" -> result.success(nfcSupported)
            "isNFCEnabled" -> result.success(nfcAdapter?.isEnabled == true)
            "read" -> {
                // Missing arguments arrive as null and are passed to BACKey unchanged. Note that
                // BACKey takes them in the order number, birth date, expiry date.
                val passportNumber = call.argument<String>("passportNumber");
                val expirationDate = call.argument<String>("expirationDate");
                val birthDate = call.argument<String>("birthDate");
                // readPassport blocks on card I/O, so it runs on a new thread, and only the reply
                // is posted back to the main thread. A null reply means the read failed.
                Thread { val passport = readPassport(BACKey(passportNumber, birthDate, expirationDate)); Handler(Looper.getMainLooper()).post { result.success(passport) } }.start()
            }
            "enableNFCReader" -> { nfcAdapter?.enableReaderMode(activity, this, readerFlags, null); result.success(null) }
            "disableNFCReader" -> { nfcAdapter?.disableReaderMode(activity); result.success(null) }
            else -> result.notImplemented()
        }
    }
    /**
     * Authenticates, reads the data groups and builds the result map. Any exception outside the
     * per-group reads ends the whole read with null. Reader mode is disabled on every exit path.
     */
    fun readPassport(bacKey: BACKey): Map<String, String?>? {
        try {
            facePhoto = null; signatureImage = null
            val cardService = CardService.getInstance(isoDep)
            val passportService = PassportService(cardService, PassportService.EXTENDED_MAX_TRANCEIVE_LENGTH, 224, false, true)
            passportService.open()
            // Decides whether the applet is selected inside the PACE secure channel, and whether
            // BAC must be tried.
            var paceSucceeded = true
            try {
                // Try PACE with the parameters listed in the card access file
                val cardAccessStream = passportService.getInputStream(PassportService.EF_CARD_ACCESS)
                val cardAccessFile = CardAccessFile(cardAccessStream)
                val securityInfos = cardAccessFile.securityInfos
                // Throws when the card access file lists no security infos
                securityInfos.iterator().next()
                // Keeps only the PACEInfo entries. Other security infos in the card access file
                // are ignored.
                val it: Iterator<Any?> = securityInfos.iterator()
                val paceInfos: MutableList<PACEInfo> = ArrayList<PACEInfo>()
                while (it.hasNext()) {
                    val obj: Any? = it.next()
                    if (obj is PACEInfo) {
                        paceInfos.add(obj)
                    }
                }
                if (paceInfos.size > 0) {
                    // Only the first PACEInfo is tried. If doPACE throws, the catch below clears
                    // the flag and BAC becomes the fallback.
                    val paceInfo: PACEInfo = paceInfos.get(0)
                    val parameterSpec = PACEInfo.toParameterSpec(paceInfo.parameterId)
                    passportService.doPACE(
                            bacKey,
                            paceInfo.objectIdentifier,
                            parameterSpec
                    )
                } else paceSucceeded = false
            } catch (e: Exception) {
                paceSucceeded = false
            }
            passportService.sendSelectApplet(paceSucceeded)
            if (!paceSucceeded) {
                // Fall back to BAC when the file cannot be read without it
                try {
                    passportService.getInputStream(PassportService.EF_COM)
                } catch (e: Exception) {
                    // If BAC also fails, its exception reaches the outer catch and the read
                    // returns null.
                    passportService.doBAC(bacKey)
                }
            }
            // Unlike the data groups, a failure to read EF_COM is not caught locally and aborts
            // the read.
            val comFile = COMFile(passportService.getInputStream(PassportService.EF_COM))
            comFile.tagList

            // Each data group is read in its own try. A missing or unreadable group leaves its
            // variable null, so its map values come out null while the other groups are still
            // read.
            var dg1File: DG1File? = null;
            try {
                val dg = passportService.getInputStream(PassportService.EF_DG1)
                dg1File = DG1File(dg)
            }catch (e: Exception) { Log.i("dg1File","dg1File not found."); }

            var dg2File: DG2File? = null;
            try {
                val dg = passportService.getInputStream(PassportService.EF_DG2)
                dg2File = DG2File(dg)
            }catch (e: Exception) { Log.i("dg2File","dg2File not found."); }

            var dg7File: DG7File? = null;
            try {
                val dg = passportService.getInputStream(PassportService.EF_DG7)
                dg7File = DG7File(dg)
            }catch (e: Exception) { Log.i("dg7File","dg7File not found."); }

            var dg11File: DG11File? = null;
            try {
                val dg = passportService.getInputStream(PassportService.EF_DG11)
                dg11File = DG11File(dg)
            }catch (e: Exception) { Log.i("dg11File","dg11File not found."); }

            var dg12File: DG12File? = null;
            try {
                val dg = passportService.getInputStream(PassportService.EF_DG12)
                dg12File = DG12File(dg)
            }catch (e: Exception) { Log.i("dg12File","dg12File not found."); }

            if (dg2File != null) {
                // Image infos from every FaceInfo are gathered, but only the first one becomes the
                // photo.
                val allFaceImageInfos: MutableList<FaceImageInfo> = ArrayList<FaceImageInfo>()
                val faceInfos: List<FaceInfo> = dg2File.faceInfos
                for (faceInfo in faceInfos) {
                    allFaceImageInfos.addAll(faceInfo.faceImageInfos)

                }
                if (!allFaceImageInfos.isEmpty()) {
                    val faceImageInfo: FaceImageInfo = allFaceImageInfos.iterator().next()
                    val imageLength: Int = faceImageInfo.imageLength
                    val dataIn = DataInputStream(faceImageInfo.imageInputStream)
                    var buffer = ByteArray(imageLength)
                    // readFully needs exactly imageLength bytes. A shorter stream throws and
                    // aborts the whole read through the outer catch.
                    dataIn.readFully(buffer, 0, imageLength)
                    var bitmap: Bitmap? = null
                    // JPEG 2000 portraits are converted to JPEG; other formats are passed on as read
                    if (faceImageInfo.mimeType.equals("image/jp2", ignoreCase = true)) {
                        // The decoded bitmap is re-encoded as JPEG at quality 100, so Dart
                        // receives JPEG bytes instead of JPEG 2000.
                        bitmap = JP2Decoder(buffer).decode()
                        val outputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        buffer = outputStream.toByteArray()
                    }
                    // NO_WRAP produces a single Base64 line with no newline characters.
                    facePhoto = Base64.encodeToString(buffer, Base64.NO_WRAP)
                }
            }
            if (dg7File != null) {
                val allSignatureImageInfos: MutableList<DisplayedImageInfo> = ArrayList<DisplayedImageInfo>()
                val imageInfos: List<DisplayedImageInfo> = dg7File.images
                for (imageInfo in imageInfos) {
                    allSignatureImageInfos.add(imageInfo)
                }
                if (!allSignatureImageInfos.isEmpty()) {
                    val signatureInfo: DisplayedImageInfo = allSignatureImageInfos.iterator().next()
                    val imageLength: Int = signatureInfo.imageLength
                    val dataIn = DataInputStream(signatureInfo.imageInputStream)
                    val buffer = ByteArray(imageLength)
                    dataIn.readFully(buffer, 0, imageLength)
                    // The signature is always run through the JPEG 2000 decoder, whatever its MIME
                    // type. If decode returns null, the bytes as read are encoded instead of a
                    // JPEG.
                    val bitmap: Bitmap? = JP2Decoder(buffer).decode()
                    val outputStream = ByteArrayOutputStream()
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    val finalByteData: ByteArray = if (bitmap == null) buffer else outputStream.toByteArray()
                    this.signatureImage = Base64.encodeToString(finalByteData, Base64.NO_WRAP)
                }
            }
            // firstName turns MRZ filler characters into spaces and trims the result, so
            // "JOHN<PAUL<<" becomes "JOHN PAUL". documentType calls toString on a nullable value,
            // so it is the text "null" rather than null when DG1 is missing. placeOfBirth takes
            // only the first DG11 entry.
            val resultMap = mapOf<String ,String?>(
                    "firstName" to dg1File?.mrzInfo?.secondaryIdentifier?.replace('<', ' ')?.trim(),
                    "lastName" to dg1File?.mrzInfo?.primaryIdentifier,
                    "dateOfBirth" to dg1File?.mrzInfo?.dateOfBirth,
                    "dateOfExpiry" to dg1File?.mrzInfo?.dateOfExpiry,
                    "documentCode" to dg1File?.mrzInfo?.documentCode,
                    "documentNumber" to dg1File?.mrzInfo?.documentNumber,
                    "issuingState" to dg1File?.mrzInfo?.issuingState,
                    "nationality" to dg1File?.mrzInfo?.nationality,
                    "optionalData1" to dg1File?.mrzInfo?.optionalData1,
                    "optionalData2" to dg1File?.mrzInfo?.optionalData2,
                    "personalNumber" to dg1File?.mrzInfo?.personalNumber,
                    "documentType" to dg1File?.mrzInfo?.documentType.toString(),
                    "gender" to dg1File?.mrzInfo?.gender?.name,
                    "placeOfBirth" to dg11File?.placeOfBirth?.get(0),
                    "dateOfIssue" to dg12File?.dateOfIssue,
                    "issuingAuthority" to dg12File?.issuingAuthority,
                    "photo" to facePhoto,
                    "signature" to signatureImage
            )
            // Reader mode is switched off after every read, so Dart must call enableNFCReader
            // before the next card can be discovered.
            nfcAdapter?.disableReaderMode(activity)
            return resultMap
        } catch (e: Exception) {
            nfcAdapter?.disableReaderMode(activity)
            Log.i("error", "process failed")
        }
        // The failure path reaches this line after the catch, so it disables reader mode a second
        // time and returns null.
        nfcAdapter?.disableReaderMode(activity)
        return null
    }
    companion object {
        /**
         * Exposes registerWith as a static Java method for the Java-based plugin registrant.
         */
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            // These channel names must match the names used on the Dart side.
            val methodChannel = MethodChannel(registrar.messenger(), "passport_reader_method")
            val eventChannel = EventChannel(registrar.messenger(), "passport_reader_event")
            // One instance serves both channels, so the handle found by tag events is the one that
            // "read" uses.
            val plugin = PassportReaderPlugin(registrar)
            methodChannel.setMethodCallHandler(plugin)
            eventChannel.setStreamHandler(plugin);
        }
    }
  }
