/*
 * Holds the display data for one model entry, with its ready and busy flags.
 */
package com.brilevio.simpletext.ui

data class ModelUi(
    val id: String,
    val label: String,
    val detail: String,
    val ready: Boolean,
    val busy: Boolean,
)
