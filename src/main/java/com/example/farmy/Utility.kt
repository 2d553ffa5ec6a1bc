/*
 * Keeps a per-day CSV log of scanned stock numbers in app external storage and shares it by email.
 * Every write first calls readBarcodesFromCSV to reject a stock number already present, then
 * appends a row or rewrites the whole file. The six column names are written as a header only when
 * the file is created, and the reader relies on that header to map fields by name. Sending copies
 * the log to the cache directory with "000-" removed, exposes the copy through FileProvider, and
 * grants read access to each app that can handle the share.
 */
package com.example.farmy

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.icu.text.SimpleDateFormat
import android.util.Log
import androidx.core.content.FileProvider
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.QuoteMode
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Date
import java.util.Locale

object Utility {
    /**
     * The name carries month and day but no year, so a given calendar day in different years
     * resolves to the same file.
     */
    fun getTodayCsvFile(context: Context): File {
        // Formatter for the file name, using the full month name and the day of the month 'Month-dd'
        val fileNameFormatter = SimpleDateFormat("MMMM-dd", Locale.getDefault())
        val currentDate = Date()
        val formattedDate = fileNameFormatter.format(currentDate)
        // Construct the file name, e.g., "statefarm-stocks-April-01.csv"
        val fileName = "statefarm-stocks-$formattedDate.csv"
        return File(context.getExternalFilesDir(null), fileName)
    }
    /**
     * Duplicates are detected only by stockNumber, so a row differing in other fields is still
     * rejected. Returns false both for a duplicate and for an IOException.
     */
    fun addBarcodeToCSV(barcode: Barcode, file: File): Boolean {
        val existingBarcodes = readBarcodesFromCSV(file)
        val isDuplicate = existingBarcodes.any { it.stockNumber == barcode.stockNumber }

        if (isDuplicate) {
            Log.d("Utility", "Duplicate barcode found: ${barcode.stockNumber}")
            return false // Duplicate barcode not added
        }

        // Must be evaluated before the FileWriter opens the file, because opening in append mode
        // creates it and the header would then never be written.
        val isNewFile = !file.exists()
        return try {
            // Append mode keeps existing rows; only a brand-new file gets the header line, so
            // readBarcodesFromCSV can later treat its first record as column names.
            FileWriter(file, true).use { writer ->
                val csvPrinter = if (isNewFile) {
                    CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(
                        "Date", "Time", "DayOfWeek", "StockNumber", "Insurer", "Year"
                    ).withQuoteMode(QuoteMode.MINIMAL))
                } else {
                    CSVPrinter(writer, CSVFormat.DEFAULT.withQuoteMode(QuoteMode.MINIMAL))
                }

                csvPrinter.printRecord(
                    barcode.date,
                    barcode.time,
                    barcode.dayOfWeek,
                    barcode.stockNumber,
                    barcode.insurer,
                    barcode.year
                )
                // Closing the printer also closes the underlying writer, so the surrounding use
                // block's close has nothing left to flush.
                csvPrinter.flush()
                csvPrinter.close()
                true // Barcode added successfully
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false // Error occurred while adding barcode
        }
    }
    fun deleteBarcodeFromCSV(stockNumber: String, file: File): Boolean {
        // The whole file is loaded into memory and rewritten, so cost grows with the number of
        // rows.
        val barcodes = readBarcodesFromCSV(file).toMutableList()
        val barcodeToRemove = barcodes.find { it.stockNumber == stockNumber }

        if (barcodeToRemove == null) {
            Log.d("Utility", "Barcode not found: $stockNumber")
            return false // Barcode not found, nothing to delete
        }

        // Removes only the first matching row; any later row with the same stock number stays.
        barcodes.remove(barcodeToRemove)

        return try {
            // Non-append mode truncates the file, and the header is always rewritten, so removing
            // the last row leaves a header-only file that still reads back as an empty list.
            FileWriter(file).use { writer ->
                val csvPrinter = CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(
                    "Date", "Time", "DayOfWeek", "StockNumber", "Insurer", "Year"
                ).withQuoteMode(QuoteMode.MINIMAL))

                for (barcode in barcodes) {
                    csvPrinter.printRecord(
                        barcode.date,
                        barcode.time,
                        barcode.dayOfWeek,
                        barcode.stockNumber,
                        barcode.insurer,
                        barcode.year
                    )
                }

                csvPrinter.flush()
                csvPrinter.close()
                true // Barcode deleted successfully
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false // Error occurred while deleting barcode
        }
    }
    /**
     * The recipients array is passed as EXTRA_EMAIL. The attachment is the stripped copy, so the
     * log on disk keeps its "000-" text.
     */
    fun sendEmailWithCSV(context: Context, originalCsvFile: File, subject: String, message: String, recipients: Array<String>) {
        // Step 1: Create a temporary modified file
        val modifiedCsvFile = createTemporaryModifiedCsvFile(context, originalCsvFile)

        // Step 2: Get URI for the modified file using FileProvider
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", modifiedCsvFile)

        // Step 3: Setup Intent for sharing
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, message)
            putExtra(Intent.EXTRA_EMAIL, recipients)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Wrap in a chooser to grant permissions to all applicable apps
        val chooser = Intent.createChooser(emailIntent, "Send email using:")
        // The flag on the inner intent alone may not reach whichever app the user picks, so each
        // package resolved here gets an explicit read grant for the URI.
        val resInfoList = context.packageManager.queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Step 4: Start the email client
        context.startActivity(chooser)
    }

    private fun createTemporaryModifiedCsvFile(context: Context, originalCsvFile: File): File {
        // Create a temporary file in the cache directory
        val temporaryFile = File(context.cacheDir, "modified_${originalCsvFile.name}")

        // Open the original file for reading and the temporary file for writing
        temporaryFile.printWriter().use { writer ->
            originalCsvFile.forEachLine { line ->
                // Strip every "000-" prefix from the line
                val modifiedLine = line.replace("000-", "")
                writer.println(modifiedLine)
            }
        }

        return temporaryFile
    }
    /**
     * A missing file means no duplicate; otherwise the match is exact string equality on the
     * StockNumber column.
     */
    fun isBarcodeDuplicate(barcode: String, file: File): Boolean {
        if (!file.exists()) {
            return false
        }
        val existingBarcodes = readBarcodesFromCSV(file)
        return existingBarcodes.any { it.stockNumber == barcode }
    }
    /**
     * Builds the row itself: timestamps come from the current time and the insurer column is a
     * fixed literal; duplicate and header handling are the same as in addBarcodeToCSV.
     */
    fun addBarcodeAndYearToCSV(barcode: String, year: String, file: File): Boolean {
        val existingBarcodes = readBarcodesFromCSV(file)
        val isDuplicate = existingBarcodes.any { it.stockNumber == barcode }

        if (isDuplicate) {
            Log.d("Utility", "Duplicate barcode found: $barcode")
            return false // Duplicate barcode not added
        }
        val isNewFile = !file.exists()
        return try {
            FileWriter(file, true).use { writer ->
                val csvPrinter = if (isNewFile) {
                    CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(
                        "Date", "Time", "DayOfWeek", "StockNumber", "Insurer", "Year"
                    ).withQuoteMode(QuoteMode.MINIMAL))
                } else {
                    CSVPrinter(writer, CSVFormat.DEFAULT.withQuoteMode(QuoteMode.MINIMAL))
                }


                // Now, include barcode and year in each record
                val now = Date()
                csvPrinter.printRecord(
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now),
                    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now),
                    SimpleDateFormat("EEEE", Locale.getDefault()).format(now),
                    barcode,
                    "State Farm",        // Insurer
                    year
                )
                csvPrinter.flush()
                csvPrinter.close()
                true // Success
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false // Failure
        }
    }

    /**
     * Requires the first line to be the header written by the add methods, since fields are looked
     * up by column name. An existing but empty file yields an empty list.
     */
    fun readBarcodesFromCSV(file: File): List<Barcode> {
        val barcodes = mutableListOf<Barcode>()
        if (!file.exists()) {
            return barcodes // Return an empty list if the file doesn't exist
        }
        try {
            FileReader(file).use { reader ->
                val csvParser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)

                for (record in csvParser) {
                    val barcode = Barcode(
                        date = record["Date"],
                        time = record["Time"],
                        dayOfWeek = record["DayOfWeek"],
                        stockNumber = record["StockNumber"],
                        insurer = record["Insurer"],
                        year = record["Year"],
                    )
                    barcodes.add(barcode)
                }
            }
        } catch (e: IOException) {
            // On a read error, the rows parsed so far are still returned, so callers cannot tell a
            // partial read from a complete one.
            e.printStackTrace()
        }
        return barcodes
    }
}
