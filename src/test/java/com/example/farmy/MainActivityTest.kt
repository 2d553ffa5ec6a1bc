package com.example.farmy

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each `scan` call takes a fresh folder from here; JUnit deletes them after the test.
     */
    @get:Rule
    val frames = TemporaryFolder()

    /**
     * This must match the header that Utility writes, because the tests that write the CSV
     * themselves put it on the first line and expect Utility to read the rows under it.
     */
    private val header = "Date,Time,DayOfWeek,StockNumber,Insurer,Year"

    /** Starts the app as its launcher does: the manifest's MAIN/LAUNCHER entry. */
    private fun launch(): MainActivity {
        // Resolving the manifest's launcher intent, instead of naming the class, makes a wrong
        // MAIN/LAUNCHER entry fail here; `setup()` takes the activity through create, start and
        // resume.
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    private fun MainActivity.button(id: Int) = findViewById<Button>(id)
    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)
    private fun MainActivity.click(id: Int) {
        button(id).performClick()
        // Runs the handler messages, toasts and dialogs that the click posted, so the assertions
        // that follow see their effects.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun MainActivity.csv() = Utility.getTodayCsvFile(this)
    /**
     * Keeps only stock number, insurer and year, so assertions don't depend on the clock; a
     * scanned record reads like "000-12345678,State Farm,2015".
     */
    private fun MainActivity.rows() = Utility.readBarcodesFromCSV(csv()).map { "${it.stockNumber},${it.insurer},${it.year}" }
    /**
     * Only the most recent toast is visible, so each check reads it right after the action that
     * shows it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @After
    fun clearFrames() {
        System.clearProperty("camera.frames")
    }

    @Test
    fun launchShowsMainButtonsWithStopAndFormsGone() {
        val activity = launch()
        assertEquals(R.style.Theme_Farmy, activity.applicationInfo.theme)
        for (id in listOf(R.id.btnStartScanning, R.id.btnDisplayStocks, R.id.btnAddStockNumber,
                R.id.btnDeleteStockNumber, R.id.btnSendEmail, R.id.btnExit)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        for (id in listOf(R.id.btnStopScanning, R.id.etStockNumber, R.id.etInsurer, R.id.etYear,
                R.id.btnSaveStockNumber, R.id.btnCancelStockNumber, R.id.etDeleteStockNumber,
                R.id.btnConfirmDeleteStockNumber, R.id.btnCancelDeleteStockNumber)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
        assertEquals("Start Scanning", activity.button(R.id.btnStartScanning).text.toString())
        // The insurer field starts filled with a default, which the add and scan paths use when
        // the user changes nothing.
        assertEquals("State Farm", activity.field(R.id.etInsurer).text.toString())
    }

    /** Starts scanning with a camera that sees a Code 128 barcode of [value], then "Model 2015 LX". */
    private fun MainActivity.scan(value: String, done: () -> Boolean) {
        // A new folder on every call keeps the frames of an earlier scan in the same test out of
        // this one.
        val folder = frames.newFolder()
        // ZXing gives a BitMatrix at least 400 by 120; the loop below uses its actual width and
        // height.
        val code = Code128Writer().encode(value, BarcodeFormat.CODE_128, 400, 120)
        val barcode = BufferedImage(code.width, code.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until code.width) for (y in 0 until code.height) {
            barcode.setRGB(x, y, if (code[x, y]) 0 else 0xffffff)
        }
        ImageIO.write(barcode, "png", File(folder, "1-barcode.png"))
        val year = BufferedImage(600, 150, BufferedImage.TYPE_INT_RGB)
        year.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 600, 150)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
            // The saved row expects year 2015 taken from this line, with the words on either side
            // ignored.
            drawString("Model 2015 LX", 40, 95)
            dispose()
        }
        ImageIO.write(year, "png", File(folder, "2-year.png"))
        System.setProperty("camera.frames", folder.path)

        // With the permission granted, start scanning goes straight to the camera instead of
        // requesting it (see the permission test).
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.btnStartScanning)
        assertEquals(View.VISIBLE, button(R.id.btnStopScanning).visibility)
        // Frames are analyzed on another thread and their results reach the UI through the main
        // looper, so each 50 ms poll idles it; when 60 s pass without `done`, the loop ends and
        // the caller's assertions fail.
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun scanningABarcodeThenAYearSavesTheRecord() {
        val activity = launch()
        activity.scan("000-12345678") { activity.rows().isNotEmpty() }
        // The scanned value keeps its "000-" prefix, the insurer is the form's default and the
        // year comes from the second frame.
        assertEquals(listOf("000-12345678,State Farm,2015"), activity.rows())
        assertEquals("Barcode detected: 000-12345678",
            activity.findViewById<TextView>(R.id.tvBarcodeResult).text.toString())
        // Stopping unbinds the camera, which ends the frame thread before the next test.
        activity.click(R.id.btnStopScanning)
    }

    @Test
    fun scanningRefusesAMalformedOrDuplicateBarcode() {
        val activity = launch()
        // The same "000-" prefix with four digits instead of eight is refused, and no row is
        // written.
        activity.scan("000-1234") { toast() == "Invalid barcode format: 000-1234" }
        assertEquals("Invalid barcode format: 000-1234", toast())
        activity.click(R.id.btnStopScanning)

        Utility.addBarcodeAndYearToCSV("000-12345678", "2010", activity.csv())
        activity.scan("000-12345678") { toast() == "Duplicate barcode detected: 000-12345678" }
        assertEquals("Duplicate barcode detected: 000-12345678", toast())
        assertEquals(listOf("000-12345678,State Farm,2010"), activity.rows())
        activity.click(R.id.btnStopScanning)
    }

    @Test
    fun stopScanningSwapsTheButtonsBack() {
        val activity = launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // No `scan` call, so no frames arrive; only the button swap is checked.
        activity.click(R.id.btnStartScanning)
        activity.click(R.id.btnStopScanning)
        assertEquals(View.VISIBLE, activity.button(R.id.btnStartScanning).visibility)
        assertEquals(View.GONE, activity.button(R.id.btnStopScanning).visibility)
    }

    @Test
    fun startWithoutCameraPermissionRequestsItAndStartsOnceGranted() {
        val activity = launch()
        activity.click(R.id.btnStartScanning)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(View.GONE, activity.button(R.id.btnStopScanning).visibility)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric doesn't deliver the result itself, so the test calls the callback; 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertEquals(View.VISIBLE, activity.button(R.id.btnStopScanning).visibility)
    }

    @Test
    fun displayStocksListsTodaysRecordsInTimeOrder() {
        val activity = launch()
        activity.click(R.id.btnDisplayStocks)
        assertEquals("No stock numbers found for today.", toast())

        // The rows are written out of order (10:00 before 09:00) to show that the dialog sorts
        // them by time.
        activity.csv().writeText("$header\n2026-12-16,10:00:00,Wednesday,000-22222222,State Farm,2015\n" +
            "2026-12-16,09:00:00,Wednesday,000-11111111,State Farm,2010\n")
        activity.click(R.id.btnDisplayStocks)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Stock Numbers for Today",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        // Each line is "time, stock number, year": the "000-" prefix stays and the insurer is left
        // out.
        assertEquals("09:00:00, 000-11111111, 2010\n10:00:00, 000-22222222, 2015",
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun addStockNumberSavesThePrefixedRecordAndResetsTheForm() {
        val activity = launch()
        activity.click(R.id.btnAddStockNumber)
        assertEquals(View.VISIBLE, activity.field(R.id.etStockNumber).visibility)
        activity.field(R.id.etStockNumber).setText("12345678")
        activity.field(R.id.etInsurer).setText("Other Insurer")
        activity.field(R.id.etYear).setText("2015")
        activity.click(R.id.btnSaveStockNumber)

        assertEquals(listOf("000-12345678,Other Insurer,2015"), activity.rows())
        assertEquals(View.GONE, activity.field(R.id.etStockNumber).visibility)
        assertEquals(View.VISIBLE, activity.button(R.id.btnAddStockNumber).visibility)
        // After a save the insurer field goes back to its default.
        assertEquals("State Farm", activity.field(R.id.etInsurer).text.toString())
    }

    @Test
    fun addStockNumberRefusesBadInputAndDuplicates() {
        val activity = launch()
        activity.click(R.id.btnAddStockNumber)
        // Sets only stock number and year, so the insurer keeps its default, and returns the toast
        // that the save showed.
        fun save(stockNumber: String, year: String): String {
            activity.field(R.id.etStockNumber).setText(stockNumber)
            activity.field(R.id.etYear).setText(year)
            activity.click(R.id.btnSaveStockNumber)
            return toast()
        }
        // A missing field is reported before any format check.
        assertEquals("Please enter Stock Number, Insurer, and Year", save("12345678", ""))
        assertEquals("Stock Number must be 8 digits", save("1234567", "2015"))
        // 1899 has four digits but starts with 18.
        assertEquals("Year must be 4 digits and start with 19 or 20", save("12345678", "1899"))
        assertTrue(activity.rows().isEmpty())

        assertEquals("Stock number saved successfully", save("12345678", "2015"))
        // A successful save hides the form, so it is opened again before the next save.
        activity.click(R.id.btnAddStockNumber)
        // The duplicate message shows the number as typed, without the prefix, and the stored row
        // keeps its year 2015.
        assertEquals("Duplicate barcode detected: 12345678", save("12345678", "2020"))
        assertEquals(listOf("000-12345678,State Farm,2015"), activity.rows())
    }

    @Test
    fun cancelHidesTheForms() {
        val activity = launch()
        activity.click(R.id.btnAddStockNumber)
        activity.click(R.id.btnCancelStockNumber)
        activity.click(R.id.btnDeleteStockNumber)
        // Opening the delete form after cancelling the add form leaves the add form's field
        // hidden.
        assertEquals(View.GONE, activity.field(R.id.etStockNumber).visibility)
        activity.click(R.id.btnCancelDeleteStockNumber)
        assertEquals(View.GONE, activity.field(R.id.etDeleteStockNumber).visibility)
        assertEquals(View.VISIBLE, activity.button(R.id.btnDeleteStockNumber).visibility)
    }

    @Test
    fun stockNumberFieldsKeepTheFirstEightDigitsOfPastedText() {
        val activity = launch()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        for (id in listOf(R.id.etStockNumber, R.id.etDeleteStockNumber)) {
            // "1234-5678 90" holds the digits 1234567890; the fields keep the first eight,
            // 12345678, and drop the rest.
            clipboard.setPrimaryClip(ClipData.newPlainText("stock", "1234-5678 90"))
            activity.field(id).onTextContextMenuItem(android.R.id.paste)
            assertEquals("12345678", activity.field(id).text.toString())
        }
    }

    @Test
    fun deleteStockNumberRemovesEveryRowWithThatNumber() {
        val activity = launch()
        // 11111111 occurs twice, so the delete must remove both rows; UtilityTest shows that one
        // call of Utility.deleteBarcodeFromCSV removes only the first.
        activity.csv().writeText("$header\n2026-12-16,09:00:00,Wednesday,000-11111111,State Farm,2010\n" +
            "2026-12-16,09:30:00,Wednesday,000-22222222,State Farm,2015\n" +
            "2026-12-16,10:00:00,Wednesday,000-11111111,State Farm,2012\n")
        activity.click(R.id.btnDeleteStockNumber)
        activity.field(R.id.etDeleteStockNumber).setText("11111111")
        activity.click(R.id.btnConfirmDeleteStockNumber)

        assertEquals("Stock number deleted: 11111111", toast())
        assertEquals(listOf("000-22222222,State Farm,2015"), activity.rows())
        assertEquals(View.GONE, activity.field(R.id.etDeleteStockNumber).visibility)
    }

    @Test
    fun deleteStockNumberRefusesBadInputAMissingFileAndAnUnknownNumber() {
        val activity = launch()
        activity.click(R.id.btnDeleteStockNumber)
        fun delete(stockNumber: String): String {
            activity.field(R.id.etDeleteStockNumber).setText(stockNumber)
            activity.click(R.id.btnConfirmDeleteStockNumber)
            return toast()
        }
        // A number that isn't eight digits is refused before the file is looked at, even when no
        // file exists yet.
        assertEquals("Please enter a valid 8-digit Stock Number", delete("1234"))
        assertEquals("No stock numbers found for today.", delete("11111111"))
        activity.csv().writeText("$header\n2026-12-16,09:00:00,Wednesday,000-22222222,State Farm,2015\n")
        // With a file present, an unknown number gives its own message and leaves the other rows
        // untouched.
        assertEquals("Stock number not found: 11111111", delete("11111111"))
        assertEquals(listOf("000-22222222,State Farm,2015"), activity.rows())
    }

    @Test
    fun sendEmailSharesACopyWithoutPrefixesThroughTheFileProvider() {
        val activity = launch()
        activity.click(R.id.btnSendEmail)
        // With no file for today, nothing is shared and no chooser is started.
        assertEquals("No stock numbers found for today.", toast())

        activity.csv().writeText("$header\n2026-12-16,09:00:00,Wednesday,000-11111111,State Farm,2010\n")
        activity.click(R.id.btnSendEmail)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        assertEquals(listOf("recipient.one@mail.example", "recipient.two@mail.example"),
            send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Daily Stock Numbers", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Please find attached CSV file for today's State Farm Stock Numbers",
            send.getStringExtra(Intent.EXTRA_TEXT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The attachment is a content URI from the app's FileProvider authority, not a file path.
        assertEquals("content", uri.scheme)
        assertEquals("com.example.farmy.provider", uri.authority)

        // The shared file is a copy in the cache directory named "modified_" plus the CSV's name;
        // the CSV itself keeps its prefixes.
        val copy = File(activity.cacheDir, "modified_${activity.csv().name}").readText()
        // The header is copied unchanged, and only the "000-" prefix is removed from the stock
        // number.
        assertEquals("$header\n2026-12-16,09:00:00,Wednesday,11111111,State Farm,2010\n", copy)
    }

    @Test
    fun exitFinishesTheApp() {
        val activity = launch()
        activity.click(R.id.btnExit)
        assertTrue(activity.isFinishing)
    }
}
