/*
 * Robolectric tests of Utility's CSV helpers on today's file: adding records under a single
 * header, refusing duplicates whichever helper added them, reading records back, deleting, and
 * closing the file after every read. The first test expects the file to be empty or absent when it
 * starts.
 */
package com.example.farmy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    /**
     * JUnit creates a new instance for each test method, so the file is resolved again for every
     * test.
     */
    private val file = Utility.getTodayCsvFile(RuntimeEnvironment.getApplication())

    private fun record(stockNumber: String, time: String) =
        Barcode("2026-12-16", time, "Wednesday", stockNumber, "State Farm", "2015")

    @Test
    fun recordsAreAddedUnderOneHeaderAndDuplicatesRefused() {
        assertTrue(Utility.readBarcodesFromCSV(file).isEmpty())
        assertFalse(Utility.isBarcodeDuplicate("000-11111111", file))

        assertTrue(Utility.addBarcodeToCSV(record("000-11111111", "09:00:00"), file))
        assertTrue(Utility.addBarcodeAndYearToCSV("000-22222222", "2010", file))
        // A different time doesn't matter: a stock number that is already in the file is refused
        // whichever helper first added it.
        assertFalse(Utility.addBarcodeToCSV(record("000-22222222", "10:00:00"), file))
        assertFalse(Utility.addBarcodeAndYearToCSV("000-11111111", "2010", file))

        val lines = file.readLines()
        assertEquals("Date,Time,DayOfWeek,StockNumber,Insurer,Year", lines[0])
        // One header plus the two accepted records; the refused adds wrote nothing.
        assertEquals(3, lines.size)
        assertTrue(Utility.isBarcodeDuplicate("000-22222222", file))
        assertEquals(listOf("000-11111111", "000-22222222"), Utility.readBarcodesFromCSV(file).map { it.stockNumber })
        // addBarcodeAndYearToCSV fills in the default insurer and the year it is given.
        assertEquals(listOf("State Farm", "2010"), Utility.readBarcodesFromCSV(file)[1].let { listOf(it.insurer, it.year) })
        // Every read has closed the file again.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalFile == file.canonicalFile }.getOrDefault(false) })
    }

    @Test
    fun deleteBarcodeFromCSVRemovesTheFirstMatchOnly() {
        file.writeText("Date,Time,DayOfWeek,StockNumber,Insurer,Year\n" +
            "2026-12-16,09:00:00,Wednesday,000-11111111,State Farm,2010\n" +
            "2026-12-16,10:00:00,Wednesday,000-11111111,State Farm,2012\n")
        // An unknown number returns false and leaves both rows in place.
        assertFalse(Utility.deleteBarcodeFromCSV("000-99999999", file))
        assertTrue(Utility.deleteBarcodeFromCSV("000-11111111", file))
        assertEquals(listOf("10:00:00"), Utility.readBarcodesFromCSV(file).map { it.time })
    }
}
