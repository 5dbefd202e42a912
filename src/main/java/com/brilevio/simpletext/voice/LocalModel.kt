/*
 * Describes one downloadable speech model and the file names it needs.
 */
package com.brilevio.simpletext.voice

data class LocalModel(
    val id: String,
    val label: String,
    val detail: String,
    val url: String,
    val files: List<String>,
)
