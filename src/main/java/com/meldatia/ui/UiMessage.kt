/*
 * Holds a UI message's id and text, and whether it is an error.
 */
package com.meldatia.ui

data class UiMessage(
    val id: Long,
    val text: String,
    val isError: Boolean
)
