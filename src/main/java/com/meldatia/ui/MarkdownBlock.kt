/*
 * Turns Markdown text into a flat list of typed blocks and draws them in a Compose column.
 * parseMarkdown walks the input line by line. Between lines it carries a pending paragraph buffer
 * and an optional open code fence. MarkdownText caches the parsed list per input string and maps
 * each block kind to a styled Text or row. Inline markup such as emphasis or links is not parsed,
 * so block text is shown as written.
 */
package com.meldatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Closed set of block kinds, so the when in MarkdownText must handle each one.
 */
private sealed interface MarkdownBlock {
    data class Heading(
        val level: Int,
        val text: String,
    ) : MarkdownBlock

    data class Paragraph(val text: String) : MarkdownBlock

    data class Bullet(val text: String) : MarkdownBlock

    data class Ordered(
        val number: Int,
        val text: String,
    ) : MarkdownBlock

    data class Quote(val text: String) : MarkdownBlock

    data class Code(val text: String) : MarkdownBlock
}

/**
 * Captures one to six hashes as the level and the rest as text; '#Title' without a space does not
 * match.
 */
private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
/**
 * A dash, star or plus followed by whitespace; '-x' without a space stays paragraph text.
 */
private val BULLET = Regex("^[-*+]\\s+(.*)$")
/**
 * Digits then a dot or parenthesis, so '3) item' gives number 3.
 */
private val ORDERED = Regex("^(\\d+)[.)]\\s+(.*)$")

/**
 * Splits Markdown into blocks: headings, paragraphs (consecutive lines joined by a space),
 * bullets, numbered items, quotes and fenced code (kept verbatim).
 */
private fun parseMarkdown(markdown: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    // Null outside a fence; inside one it collects raw lines.
    var code: MutableList<String>? = null
    // Emits buffered lines as one Paragraph and empties the buffer; does nothing when the buffer
    // is empty, so every branch can call it.
    fun flushParagraph() {
        if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(paragraph.joinToString(" "))
        paragraph.clear()
    }
    for (rawLine in markdown.lines()) {
        // Matching uses the trimmed line, so indented headings and bullets still count, while
        // rawLine keeps indentation for code.
        val line = rawLine.trim()
        // Local snapshot of the captured var so it can be smart-cast below.
        val openCode = code
        // Any line starting with three backticks toggles the fence, ignoring a language tag;
        // opening flushes the paragraph first.
        if (line.startsWith("```")) {
            if (openCode == null) {
                flushParagraph()
                code = mutableListOf()
            } else {
                // Lines are joined by newlines; an empty fence yields an empty Code block.
                blocks += MarkdownBlock.Code(openCode.joinToString("\n"))
                code = null
            }
            continue
        }
        // Inside a fence every line, blank or Markdown-like, is kept verbatim.
        if (openCode != null) {
            openCode += rawLine
            continue
        }
        // All three patterns run on every line, but the when order gives heading, then bullet,
        // then numbered item precedence.
        val heading = HEADING.find(line)
        val bullet = BULLET.find(line)
        val ordered = ORDERED.find(line)
        when {
            // A blank line ends a paragraph; unmatched lines join it, e.g. 'a' then 'b' become
            // Paragraph('a b').
            line.isEmpty() -> flushParagraph()
            heading != null -> {
                flushParagraph()
                // Level is the hash count, e.g. '### Setup' gives Heading(3, 'Setup').
                blocks += MarkdownBlock.Heading(heading.groupValues[1].length, heading.groupValues[2])
            }
            bullet != null -> {
                flushParagraph()
                blocks += MarkdownBlock.Bullet(bullet.groupValues[1])
            }
            ordered != null -> {
                flushParagraph()
                blocks += MarkdownBlock.Ordered(ordered.groupValues[1].toInt(), ordered.groupValues[2])
            }
            // Only one '>' is stripped, so '>> note' becomes Quote('> note'); adjacent quote lines
            // stay separate blocks.
            line.startsWith(">") -> {
                flushParagraph()
                blocks += MarkdownBlock.Quote(line.removePrefix(">").trim())
            }
            else -> paragraph += line
        }
    }
    // Emits paragraph text left when the input ends without a blank line.
    flushParagraph()
    // An unclosed fence still emits everything after it as code.
    code?.let { blocks += MarkdownBlock.Code(it.joinToString("\n")) }
    return blocks
}

/** Renders Markdown text as Material 3 blocks. */
@Composable
internal fun MarkdownText(markdown: String, modifier: Modifier = Modifier) {
    // Parses again only when the markdown string changes, not on each recomposition.
    val blocks = remember(markdown) { parseMarkdown(markdown) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in blocks) {
            when (block) {
                is MarkdownBlock.Heading -> Text(
                    block.text,
                    style = if (block.level <= 2) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                is MarkdownBlock.Paragraph -> Text(block.text)
                is MarkdownBlock.Bullet -> Text("• ${block.text}")
                is MarkdownBlock.Ordered -> Text("${block.number}. ${block.text}")
                is MarkdownBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The row's intrinsic minimum height lets this bar stretch to the quote text's
                    // height.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outline))
                    Text(
                        block.text,
                        Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                is MarkdownBlock.Code -> Text(
                    block.text,
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                        .padding(8.dp),
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
