/*
 * Turns camera frames and typed input into one record per stock number, written to a dated CSV
 * file through Utility, and can list, delete and email that file. Scanning is a two-step state
 * machine. BarcodeAndYearAnalyzer reads a barcode on the camera executor, then reads a year by
 * text recognition, and posts each result to LiveData. The observers in onCreate copy the results
 * into detectedBarcode and detectedYear, and saveBarcodeIfBothDetected saves and clears them once
 * both are set. The remaining handlers only toggle view visibility or act on the CSV file for the
 * current day.
 */
package com.example.farmy

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.QuoteMode
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Single screen that owns the camera use cases, the detection state and every button handler; all
 * UI changes happen on the main thread.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Views are bound in onCreate after setContentView, so reading any of these lateinit fields
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var previewView: PreviewView
    private lateinit var tvBarcodeResult: TextView
    private lateinit var btnStartScanning: Button
    private lateinit var btnStopScanning: Button
    private lateinit var btnDisplayStocks: Button
    private lateinit var btnAddStockNumber: Button
    private lateinit var btnDeleteStockNumber: Button
    private lateinit var btnSaveStockNumber: Button
    private lateinit var btnCancelStockNumber: Button
    private lateinit var btnConfirmDeleteStockNumber: Button
    private lateinit var btnCancelDeleteStockNumber: Button
    private lateinit var btnSendEmail: Button
    private lateinit var btnExit: Button
    private lateinit var etStockNumber: EditText
    private lateinit var etInsurer: EditText
    private lateinit var etYear: EditText
    private lateinit var etDeleteStockNumber: EditText
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private val CAMERA_PERMISSION_CODE = 1001

    /**
     * The two halves of a scanned record; both stay null until detected and are cleared together
     * by resetDetection after a save attempt.
     */
    private var detectedBarcode: String? = null
    private var detectedYear: String? = null

    /**
     * Results from the analyzer are sent with postValue because its listeners are not guaranteed
     * to run on the main thread; observers get them on the main thread, and several posts made
     * before delivery collapse into the last one.
     */
    private val barcodeResult = MutableLiveData<String>()
    private val yearResult = MutableLiveData<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize UI components
        previewView = findViewById(R.id.previewView)
        tvBarcodeResult = findViewById(R.id.tvBarcodeResult)
        btnStartScanning = findViewById(R.id.btnStartScanning)
        btnStopScanning = findViewById(R.id.btnStopScanning)
        btnDisplayStocks = findViewById(R.id.btnDisplayStocks)
        btnAddStockNumber = findViewById(R.id.btnAddStockNumber)
        btnDeleteStockNumber = findViewById(R.id.btnDeleteStockNumber)
        btnSaveStockNumber = findViewById(R.id.btnSaveStockNumber)
        btnCancelStockNumber = findViewById(R.id.btnCancelStockNumber)
        btnConfirmDeleteStockNumber = findViewById(R.id.btnConfirmDeleteStockNumber)
        btnCancelDeleteStockNumber = findViewById(R.id.btnCancelDeleteStockNumber)
        btnSendEmail = findViewById(R.id.btnSendEmail)
        btnExit = findViewById(R.id.btnExit)
        etStockNumber = findViewById(R.id.etStockNumber)
        etInsurer = findViewById(R.id.etInsurer)
        etYear = findViewById(R.id.etYear)
        etDeleteStockNumber = findViewById(R.id.etDeleteStockNumber)

        // One background thread runs every analyze call, so frames are analysed one at a time;
        // onDestroy shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor()

// Observe barcode result from LiveData and display it in tvBarcodeResult TextView
        barcodeResult.observe(this) { result ->
            tvBarcodeResult.text = result
            // Only barcode messages carry a value; a result like "Barcode detected: 000-12345678"
            // leaves "000-12345678" once the prefix is removed.
            if (result.startsWith("Barcode detected: ")) {
                detectedBarcode = result.removePrefix("Barcode detected: ")
                saveBarcodeIfBothDetected() // If barcode and year are detected, save them
            }
        }

// Observe year result from LiveData
        yearResult.observe(this) { year ->
            detectedYear = year
            saveBarcodeIfBothDetected() // If barcode and year are detected, save them
        }




        // Button Listeners
        btnStartScanning.setOnClickListener { startCameraForBarcodeAndYear() }
        btnStopScanning.setOnClickListener { stopCamera() }
        btnDisplayStocks.setOnClickListener { displayStockNumbers() }
        btnAddStockNumber.setOnClickListener { showAddStockNumberFields() }
        btnSaveStockNumber.setOnClickListener { saveStockNumber() }
        btnCancelStockNumber.setOnClickListener { hideAddStockNumberFields() }
        btnDeleteStockNumber.setOnClickListener { showDeleteStockNumberFields() }
        btnConfirmDeleteStockNumber.setOnClickListener { deleteStockNumber() }
        btnCancelDeleteStockNumber.setOnClickListener { hideDeleteStockNumberFields() }
        btnSendEmail.setOnClickListener { sendEmail() }
        btnExit.setOnClickListener { exitApp() }


        // Add InputFilter for 8-digit stock number; digits are kept first, so the limit counts digits
        etStockNumber.filters = arrayOf(DigitsInputFilter(), InputFilter.LengthFilter(8))
        // The delete field gets the same filter pair, so what can be typed already fits the
        // 8-digit check in deleteStockNumber.
        etDeleteStockNumber.filters = arrayOf(DigitsInputFilter(), InputFilter.LengthFilter(8))
    }

    /**
     * Called from both observers, so the save happens on whichever result arrives second. Both
     * values are cleared even when saveBarcodeAndYear rejects or fails, so the next scan always
     * starts from an empty pair.
     */
    private fun saveBarcodeIfBothDetected() {
        // If both barcode and year are detected, save them together
        if (detectedBarcode != null && detectedYear != null) {
            saveBarcodeAndYear(detectedBarcode!!, detectedYear!!)
            resetDetection()  // Reset values for the next scan
        }
    }

    private fun startCameraForBarcodeAndYear() {
        // Without the permission this only asks for it and returns; onRequestPermissionsResult
        // calls back in here once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
            return
        }
        // The Start and Stop buttons are swapped before the provider is ready, so Stop is
        // available while binding is still pending.
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.VISIBLE

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The provider future finishes asynchronously; the listener runs on the main executor
        // because binding to the lifecycle and setting the surface provider touch UI objects.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // If analyze is still busy, frames that arrive in the meantime are dropped and only
            // the newest one waits. Analysis then only continues once each ImageProxy is closed.
            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            imageAnalyzer.setAnalyzer(cameraExecutor, BarcodeAndYearAnalyzer())

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbinding first lets a repeated Start press rebind cleanly instead of adding a
                // second preview and analysis to the same camera. Binding errors are only logged,
                // so the buttons stay swapped even if no camera opens.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalyzer)
            } catch (e: Exception) {
                Log.e("MainActivity", "Camera binding failed", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Checks the barcode format, then the year format, then duplicates in the file for the current
     * day. Only then does it build a timestamped record and append it, and each rejection shows
     * its own toast and stops.
     */
    private fun saveBarcodeAndYear(barcode: String, year: String) {
        // Requires exactly eight digits after the prefix: "000-12345678" passes, while "000-1234"
        // or "000-123456789" fail, even though the analyzer accepted them for starting with
        // "000-".
        if (!barcode.matches(Regex("^000-\\d{8}$"))) {
            showToast("Invalid barcode format: $barcode")
            return
        }

        // Accepts four digits that start with 19 or 20, so "1998" and "2023" pass and "2105" or
        // "98" fail.
        if (!year.matches(Regex("^(19|20)\\d{2}$"))) {
            showToast("Year not detected or invalid")
            return
        }

        val csvFile = Utility.getTodayCsvFile(this)

        // Duplicates are judged against the file that Utility.getTodayCsvFile returns, before any
        // record is built.
        if (Utility.isBarcodeDuplicate(barcode, csvFile)) {
            showToast("Duplicate barcode detected: $barcode")
            return
        }

        // All three strings come from the same Date instance, so date, time and weekday always
        // describe one moment; the weekday name follows the device locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        val currentDate = Date()

        val datePart = dateFormat.format(currentDate)
        val timePart = timeFormat.format(currentDate)
        val dayOfWeek = dayFormat.format(currentDate)

        // Scanned records always get a fixed insurer value; manual entries take it from etInsurer
        // instead.
        val barcodeRecord = Barcode(
            date = datePart,
            time = timePart,
            dayOfWeek = dayOfWeek,
            stockNumber = barcode,
            insurer = "State Farm",
            year = year
        )

        // The boolean from Utility decides which toast is shown; the detection pair is cleared by
        // the caller either way.
        val isSaved = Utility.addBarcodeToCSV(barcodeRecord, csvFile)

        if (isSaved) {
            showToast("Barcode and Year saved: $barcode, $year")
        } else {
            showToast("Error saving barcode: $barcode")
        }
    }

    /**
     * ProcessCameraProvider.getInstance returns the process-wide provider, so unbindAll here
     * releases the preview and analysis bound by startCameraForBarcodeAndYear. The buttons swap
     * back only after the unbind.
     */
    private fun stopCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            cameraProvider.unbindAll()
            btnStartScanning.visibility = View.VISIBLE
            btnStopScanning.visibility = View.GONE
        }, ContextCompat.getMainExecutor(this))
    }

    private fun displayStockNumbers() {
        // The file name uses the full month name and two-digit day in the device locale, so the
        // name changes at midnight and with the locale.
        val currentDate = SimpleDateFormat("MMMM-dd", Locale.getDefault()).format(Date())
        val csvFile = File(getExternalFilesDir(null), "statefarm-stocks-$currentDate.csv")

        if (!csvFile.exists()) {
            showToast("No stock numbers found for today.")
            return
        }

        val barcodes = Utility.readBarcodesFromCSV(csvFile)
        // Concatenating the zero-padded "yyyy-MM-dd" and "HH:mm:ss" strings makes text order match
        // time order, so a record at "09:05:00" lists before one at "14:00:00".
        val sortedBarcodes = barcodes.sortedBy { it.date + it.time }
        val stockNumbersText = sortedBarcodes.joinToString("\n") { barcode ->
            "${barcode.time}, ${barcode.stockNumber}, ${barcode.year}"
        }

        // An existing file that holds no readable records still opens the dialog, just with the
        // empty-list message.
        val displayText = if (stockNumbersText.isNotEmpty()) {
            stockNumbersText
        } else {
            "No stock numbers found for today."
        }

        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Stock Numbers for Today")
            .setMessage(displayText)
            .setPositiveButton("OK", null)
            .create()

        alertDialog.show()
    }

    /**
     * Enters the manual-entry mode: every main button is hidden and only the three inputs with
     * Save and Cancel stay visible.
     */
    private fun showAddStockNumberFields() {
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.GONE
        btnDisplayStocks.visibility = View.GONE
        btnAddStockNumber.visibility = View.GONE
        btnDeleteStockNumber.visibility = View.GONE
        btnSendEmail.visibility = View.GONE
        btnExit.visibility = View.GONE

        etStockNumber.visibility = View.VISIBLE
        etInsurer.visibility = View.VISIBLE
        etYear.visibility = View.VISIBLE
        btnSaveStockNumber.visibility = View.VISIBLE
        btnCancelStockNumber.visibility = View.VISIBLE
    }

    /**
     * Leaves manual-entry mode. Stop stays hidden, so after this the camera can only be restarted
     * with Start.
     */
    private fun hideAddStockNumberFields() {
        etStockNumber.visibility = View.GONE
        etInsurer.visibility = View.GONE
        etYear.visibility = View.GONE
        btnSaveStockNumber.visibility = View.GONE
        btnCancelStockNumber.visibility = View.GONE
        btnStartScanning.visibility = View.VISIBLE
        btnDisplayStocks.visibility = View.VISIBLE
        btnAddStockNumber.visibility = View.VISIBLE
        btnDeleteStockNumber.visibility = View.VISIBLE
        btnSendEmail.visibility = View.VISIBLE
        btnExit.visibility = View.VISIBLE
    }

    /**
     * Enters delete mode, hiding the same main buttons as manual entry and showing only the delete
     * input and its two buttons.
     */
    private fun showDeleteStockNumberFields() {
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.GONE
        btnDisplayStocks.visibility = View.GONE
        btnAddStockNumber.visibility = View.GONE
        btnDeleteStockNumber.visibility = View.GONE
        btnSendEmail.visibility = View.GONE
        btnExit.visibility = View.GONE

        etDeleteStockNumber.visibility = View.VISIBLE
        btnConfirmDeleteStockNumber.visibility = View.VISIBLE
        btnCancelDeleteStockNumber.visibility = View.VISIBLE
    }

    /**
     * Restores the main buttons; called by Cancel and after a successful delete.
     */
    private fun hideDeleteStockNumberFields() {
        etDeleteStockNumber.visibility = View.GONE
        btnConfirmDeleteStockNumber.visibility = View.GONE
        btnCancelDeleteStockNumber.visibility = View.GONE
        btnStartScanning.visibility = View.VISIBLE
        btnDisplayStocks.visibility = View.VISIBLE
        btnAddStockNumber.visibility = View.VISIBLE
        btnDeleteStockNumber.visibility = View.VISIBLE
        btnSendEmail.visibility = View.VISIBLE
        btnExit.visibility = View.VISIBLE
    }

    /**
     * Deletes by reading the whole file, dropping the matching records and writing the rest back.
     * Nothing is written when the number is missing or the file does not exist.
     */
    private fun deleteStockNumber() {
        val stockNumber = etDeleteStockNumber.text.toString().trim()

        // The input must be exactly eight digits; the "000-" prefix is added for the comparison,
        // so typing "12345678" matches the stored "000-12345678".
        if (stockNumber.isNotEmpty() && stockNumber.length == 8 && stockNumber.all { it.isDigit() }) {
            val currentDate = SimpleDateFormat("MMMM-dd", Locale.getDefault()).format(Date())
            val csvFileName = "statefarm-stocks-$currentDate.csv"
            val csvFile = File(getExternalFilesDir(null), csvFileName)

            if (!csvFile.exists()) {
                showToast("No stock numbers found for today.")
                return
            }

            val barcodes = Utility.readBarcodesFromCSV(csvFile)
            // Every record with that number is removed, so repeated entries disappear together.
            val filteredBarcodes = barcodes.filter { it.stockNumber != "000-$stockNumber" }

            // If the sizes are equal, nothing matched, and the file is left untouched.
            if (filteredBarcodes.size == barcodes.size) {
                showToast("Stock number not found: $stockNumber")
                return
            }

            try {
                // FileWriter opens without append, so the file is truncated and fully rewritten,
                // header included, with the same six columns in the same order.
                val fileWriter = FileWriter(csvFile)
                val csvPrinter = CSVPrinter(fileWriter, CSVFormat.DEFAULT.withHeader("Date", "Time", "DayOfWeek", "StockNumber", "Insurer", "Year").withQuoteMode(QuoteMode.MINIMAL))

                for (barcode in filteredBarcodes) {
                    csvPrinter.printRecord(barcode.date, barcode.time, barcode.dayOfWeek, barcode.stockNumber, barcode.insurer, barcode.year)
                }

                csvPrinter.flush()
                csvPrinter.close()
            } catch (e: IOException) {
                e.printStackTrace()
                showToast("Error updating CSV file.")
                return
            }

            showToast("Stock number deleted: $stockNumber")
            hideDeleteStockNumberFields()
        } else {
            showToast("Please enter a valid 8-digit Stock Number")
        }
    }

    /**
     * Emails the file for the current day to a fixed recipient list through
     * Utility.sendEmailWithCSV. The success toast only means the call returned without throwing.
     */
    private fun sendEmail() {
        val currentDate = SimpleDateFormat("MMMM-dd", Locale.getDefault()).format(Date())
        val csvFile = File(getExternalFilesDir(null), "statefarm-stocks-$currentDate.csv")

        if (!csvFile.exists()) {
            showToast("No stock numbers found for today.")
            return
        }

        val recipients = arrayOf("recipient.one@mail.example", "recipient.two@mail.example")

        try {
            Utility.sendEmailWithCSV(
                context = this@MainActivity,
                originalCsvFile = csvFile,
                subject = "Daily Stock Numbers",
                message = "Please find attached CSV file for today's State Farm Stock Numbers",
                recipients = recipients
            )
            showToast("Emailing State Farm Stocks")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error sending email", e)
            showToast("Failed to send email.")
        }
    }




    /**
     * Validates manual input in a fixed order (all fields filled, then eight digits, then year
     * format), showing one toast for the first failure. It saves directly without the duplicate
     * check used for scans.
     */
    private fun saveStockNumber() {
        val stockNumber = etStockNumber.text.toString().trim()
        val insurer = etInsurer.text.toString().trim()
        val year = etYear.text.toString().trim()

        if (stockNumber.isNotEmpty() && insurer.isNotEmpty() && year.isNotEmpty()) {
            if (stockNumber.length == 8 && stockNumber.all { it.isDigit() }) {
                if (year.matches(Regex("^(19|20)\\d{2}$"))) { // Validate year format
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
                    val fileNameFormat = SimpleDateFormat("MMMM-dd", Locale.getDefault())  // Format for filename
                    val currentDate = Date()

                    val date = dateFormat.format(currentDate)
                    val time = timeFormat.format(currentDate)
                    val dayOfWeek = dayFormat.format(currentDate)
                    val fileName = fileNameFormat.format(currentDate)  // Get the CSV file name based on the current date

                    // Prefix the stock number with "000-"
                    val prefixedStockNumber = "000-$stockNumber"

                    // Create the Barcode object
                    val barcode = Barcode(date, time, dayOfWeek, prefixedStockNumber, insurer, year)

                    // Proceed with saving the barcode to CSV
                    val csvFileName = "statefarm-stocks-$fileName.csv"
                    val csvFile = File(getExternalFilesDir(null), csvFileName)

                    // A false result from Utility is reported as a duplicate here; either way the
                    // form is reset and closed below.
                    val isSaved = Utility.addBarcodeToCSV(barcode, csvFile)
                    if (isSaved) {
                        showToast("Stock number saved successfully")
                        Log.d("MainActivity", "CSV file saved at: ${csvFile.absolutePath}")
                    } else {
                        showToast("Duplicate barcode detected: $stockNumber")
                    }
                    // The insurer field is refilled with the same fixed value that scanned records
                    // use, so the next entry starts from it.
                    etStockNumber.text.clear()
                    etInsurer.setText("State Farm")
                    etYear.text.clear()
                    hideAddStockNumberFields()
                } else {
                    showToast("Year must be 4 digits and start with 19 or 20")
                }
            } else {
                showToast("Stock Number must be 8 digits")
            }
        } else {
            showToast("Please enter Stock Number, Insurer, and Year")
        }
    }

    /**
     * Finishes this activity and every activity below it in the same task.
     */
    private fun exitApp() {
        finishAffinity()
    }

    /**
     * The toast is cancelled after 3000 ms by a main-looper Handler, so it disappears after three
     * seconds at most. It is public and is called from the analyzer's listeners.
     */
    fun showToast(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.show()
        Handler(Looper.getMainLooper()).postDelayed({
            toast.cancel()
        }, 3000)
    }

    /**
     * Only an explicit grant of the first requested permission restarts the camera; an empty
     * result, which happens when the request is interrupted, counts as a denial and is only
     * logged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraForBarcodeAndYear()
            } else {
                Log.e("MainActivity", "Camera permission denied")
            }
        }
    }

    /**
     * Stops the analysis thread after the lifecycle teardown; CameraX unbinds its use cases
     * through the lifecycle on its own.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    /**
     * Clears both halves so saveBarcodeIfBothDetected cannot fire again until a new barcode and a
     * new year arrive.
     */
    private fun resetDetection() {
        detectedBarcode = null
        detectedYear = null
    }

    /**
     * Inner class, so it can write detectedBarcode, post to the LiveData and show toasts.
     * scanningForYear decides which detector a frame goes to: barcode first, then text recognition
     * for the year, then back to barcode.
     */
    private inner class BarcodeAndYearAnalyzer : ImageAnalysis.Analyzer {
        private val barcodeScanner = BarcodeScanning.getClient()  // Initialize barcode scanner
        private val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)  // Initialize text recognizer
        private var scanningForYear = false  // Flag to indicate if we're scanning for the year

        @OptIn(ExperimentalGetImage::class)
        override fun analyze(imageProxy: ImageProxy) {
            val mediaImage = imageProxy.image  // Get the media image
            if (mediaImage != null) {
                // Passing the rotation lets the detectors read frames taken with the phone in any
                // orientation.
                val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)  // Create input image for processing

                // Each frame goes to only one detector; frames without a usable result leave the
                // state unchanged, so detection keeps retrying on later frames.
                if (!scanningForYear) {
                    // Scan for barcode
                    barcodeScanner.process(image)  // Process image for barcode detection
                        .addOnSuccessListener { barcodes ->
                            val barcodeValue = barcodes.firstOrNull()?.rawValue  // Get barcode value if found
                            // Only the first barcode in the frame is looked at, and it only needs
                            // the "000-" prefix here; the exact digit count is checked later in
                            // saveBarcodeAndYear.
                            if (barcodeValue != null && barcodeValue.startsWith("000-")) {  // Check if barcode matches the format
                                Log.d("MainActivity", "Barcode detected: $barcodeValue")
                                detectedBarcode = barcodeValue  // Store the detected barcode
                                barcodeResult.postValue("Barcode detected: $barcodeValue")  // Post barcode result to UI
                                // The mode switches only after a match, so the next frames are
                                // read as text for the year.
                                showToast("Move the camera to the Year region")  // Prompt the user to scan the year
                                scanningForYear = true  // Switch to scanning for the year
                            }
                        }
                        .addOnFailureListener { e -> Log.e("MainActivity", "Barcode detection failed", e) }  // Handle barcode detection failure
                        .addOnCompleteListener { imageProxy.close() }  // Close image proxy after processing

                } else {
                    // Scan for year using OCR
                    textRecognizer.process(image)  // Process image for text recognition (OCR)
                        .addOnSuccessListener { visionText ->
                            Log.d("MainActivity", "Detected Text Blocks: ${visionText.text}")  // Log the extracted text

                            // Word boundaries keep years from being taken out of longer numbers:
                            // "MODEL 2018 SEDAN" gives "2018", while "120185" gives nothing.
                            val yearRegex = "\\b(19|20)\\d{2}\\b".toRegex()  // Regex pattern to detect 4-digit years starting with 19 or 20

                            // Lines are searched in block order and the first line with a match
                            // wins, so a frame showing "1999" above "2021" yields "1999".
                            val detectedText = visionText.textBlocks
                                .flatMap { block -> block.lines }  // Flatten the lines of detected text blocks
                                .mapNotNull { line -> yearRegex.find(line.text)?.value }  // Apply the regex to each line of text to find a year
                                .firstOrNull()  // Get the first match

                            // On a match the year is posted and the mode returns to barcode
                            // scanning; the actual save happens in the yearResult observer.
                            if (detectedText != null) {
                                Log.d("MainActivity", "Year detected: $detectedText")  // Log the detected year
                                yearResult.postValue(detectedText)  // Post year result to UI
                                showToast("Barcode and Year saved successfully.")
                                // After this reset the next barcode can be scanned at once, while
                                // the pair for the previous one is being saved on the main thread.
                                scanningForYear = false  // Switch back to scanning for a barcode
                            } else {
                                showToast("Year not detected or invalid")  // Prompt user if year detection failed
                            }
                        }
                        .addOnFailureListener { e -> Log.e("MainActivity", "OCR failed to detect year", e) }  // Handle OCR failure
                        .addOnCompleteListener { imageProxy.close() }  // Close image proxy after processing
                }
            }
        }
    }

    /**
     * Removes every non-digit from typed or pasted text before the length filter runs.
     */
    private class DigitsInputFilter : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            // A null source returns null, which InputFilter treats as accepting the input
            // unchanged.
            if (source == null) return null
            val result = StringBuilder()
            for (i in start until end) {
                val c = source[i]
                if (c.isDigit()) {
                    result.append(c)
                }
            }
            // Always returns the digits alone, so pasting "12-34a5" inserts "12345", and
            // deletions, whose source is empty, pass through as an empty string.
            return result
        }
    }
}
