/*
 * Immutable row of the daily stock CSV, one field per column.
 */
package com.example.farmy

data class Barcode(
    val date: String,
    val time: String,
    val dayOfWeek: String,
    val stockNumber: String,
    val insurer: String,
    val year: String
)
