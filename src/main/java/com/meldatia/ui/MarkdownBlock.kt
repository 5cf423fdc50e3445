package com.meldatia.ui

/**
 * Private to this file, so only code here can build or match these blocks.
 */
private sealed interface MarkdownBlock {
    data class Heading(
        val level: Int,
        val text: String,
    ) : MarkdownBlock

    data class Paragraph(val text: String) : MarkdownBlock

    data class Bullet(val text: String) : MarkdownBlock

    /**
     * Keeps the list number as its own field instead of inside the text.
     */
    data class Ordered(
        val number: Int,
        val text: String,
    ) : MarkdownBlock

    data class Quote(val text: String) : MarkdownBlock

    data class Code(val text: String) : MarkdownBlock
}
