/*
 * A stateless helper object for turning bracket tags into HTML and Spanned text, pulling single
 * values out of cookie header strings, cutting and highlighting text as a Spannable, and comparing
 * the text of two ellipsizing views. The comparison path runs from isSameTextView or
 * isSameTextViewWithCommentsNumber, through getTextWithoutCommentsNumber for the counted variant,
 * into isSameTextIgnoringEllipsis, which uses trimTrailingChars. The cookie extractors return an
 * empty string rather than null when nothing matches. No state is kept between calls, so the
 * methods can be called in any order.
 */
package app.util2

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import androidx.core.content.ContextCompat
import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextView
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextViewWithCommentsNumber
import java.net.URLDecoder
import java.util.Random
import java.util.regex.Pattern
import kotlin.math.min

object TextFormatter {

    /**
     * The non-greedy group turns each tag pair on its own, so "[b]a[/b] x [b]c[/b]" becomes
     * "<b>a</b> x <b>c</b>". An unpaired [b] is left as it is, and pairs split across a line break
     * do not match because '.' does not match newlines here.
     */
    fun convertBold(text: String): String {
        var result = text
        val p = Pattern.compile("\\[b](.*?)\\[/b]")
        val m = p.matcher(result)
        if (m.find()) {
            // $1 is the captured content, so the [b] tags are replaced by the <b> element.
            result = m.replaceAll("<b>\$1</b>")
        }
        return result
    }

    fun convertNewlines(text: String): String {
        var result = text
        val p = Pattern.compile("\\[nl]")
        val m = p.matcher(result)
        if (m.find()) {
            result = m.replaceAll("<br/>")
        }
        // This removes leading breaks one at a time, and 5 is the length of "<br/>". For example,
        // "[nl][nl]hi" becomes "hi". Breaks that were already written as <br/> in the input are
        // stripped the same way.
        while (result.startsWith("<br/>")) {
            result = result.substring(5)
        }
        return result
    }

    fun convertItalic(text: String): String {
        var result = text
        val p = Pattern.compile("\\[i](.*?)\\[/i]")
        val m = p.matcher(result)
        if (m.find()) {
            // Same as bold: $1 keeps only the content inside the <i> element.
            result = m.replaceAll("<i>\$1</i>")
        }
        return result
    }

    fun fromHtml(html: String?): Spanned {
        // API 24 and above need an explicit mode flag, and the legacy mode is used there; older
        // versions fall back to the single-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    fun extractPhpSessionId(cookie: String): String {
        // Only the first match is used, and it must be a run of letters or digits. A missing value
        // gives "".
        val pattern = Pattern.compile("PHPSESSID=([a-z0-9]+)", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(cookie)
        return if (matcher.find()) {
            matcher.group(1)
        } else {
            ""
        }
    }

    fun truncateAndHighlight(ctx: Context, text: String, maxWords: Int, randomStart: Boolean): Spannable {
        // Optionally rotate the text so that it starts at a random word
        val finalText = if (randomStart) {
            // nextInt needs a positive bound, so randomStart requires non-empty text. For example,
            // with "a b c" and a random value of 1, the space found at 1 gives "b c" + " " + "a" =
            // "b c a". A result of -1 (no space) or 0 leaves the text unchanged.
            val startIndex = text.indexOf(' ', Random().nextInt(text.length))
            if (startIndex > 0) {
                val temp = text.substring(startIndex).trim { it <= ' ' } + ' ' + text.substring(0, startIndex)
                temp
            } else {
                text
            }
        } else {
            text
        }

        var truncated = if (maxWords > 0) {
            var index = finalText.indexOf(' ')
            var i = 0
            var end = finalText
            
            // Each space found counts one word, and the cut is made at the maxWords-th space. For
            // example, with maxWords 2, "one two three" finds spaces at 3 and then 7, giving "one
            // two". A space at index 0 ends the count, and text with fewer spaces stays whole.
            while (index > 0) {
                i++
                if (i >= maxWords) {
                    end = finalText.substring(0, index)
                    break
                }
                index = finalText.indexOf(' ', index + 1)
            }
            end
        } else {
            finalText
        }

        // Highlight every space after the first character
        val s = SpannableStringBuilder(truncated)
        var index = truncated.indexOf(' ')
        while (index > 0) {
            // A new span is built for each space, because setting the same span object again would
            // move it rather than add a second one.
            val c = BackgroundColorSpan(ContextCompat.getColor(ctx, R.color.background_hc))
            s.setSpan(c, index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            index = truncated.indexOf(' ', index + 1)
        }
        return s
    }

    fun truncateText(ctx: Context, originalText: String): Spannable {
        // The limit is a fixed 9 words, with no rotation.
        return truncateAndHighlight(ctx, originalText, 9, false)
    }

    fun extractNicCookie(cookie: String): String {
        return try {
            val pattern = Pattern.compile("nic=([0-9]+%3A[0-9]+%3A[a-z0-9]{16})", Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(cookie)
            if (matcher.find()) {
                // The matched value is URL-decoded as UTF-8. Any exception thrown during matching
                // or decoding is caught at the catch and gives "".
                URLDecoder.decode(matcher.group(1), "UTF-8")
            } else {
                ""
            }
        } catch (t: Throwable) {
            ""
        }
    }

    fun extractZeroCookie(cookie: String): String {
        return try {
            // The value must be exactly 32 letters or digits, matched without regard to case.
            val pattern = Pattern.compile("zero=([a-z0-9]{32})", Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(cookie)
            if (matcher.find()) {
                URLDecoder.decode(matcher.group(1), "UTF-8")
            } else {
                ""
            }
        } catch (t: Throwable) {
            ""
        }
    }

    fun isTelLink(link: String?): Boolean {
        // The !! makes a null link throw NullPointerException, even though the parameter type
        // allows null.
        return link!!.startsWith("tel:")
    }

    fun isMhtmlFrame(url: String): Boolean {
        return url.startsWith("cid:frame") && url.contains("mhtml")
    }

    /**
     * The scan runs backwards from the end, so it returns the last position of the character, or
     * -1 when the character is absent or the sequence is empty.
     */
    fun lastIndexOfChar(cs: CharSequence, sub: Char): Int {
        var i = cs.length - 1
        while (-1 < i) {
            if (cs[i] == sub) return i
            --i
        }
        return -1
    }

    /**
     * Only the tag markers are removed and the content between them stays. Unlike the convert
     * methods, unpaired tags are removed too.
     */
    fun stripStringBbCode(text: String): String {
        var s = text
        s = Regex("\\[b]").replace(s, "")
        s = Regex("\\[/b]").replace(s, "")
        s = Regex("\\[i]").replace(s, "")
        s = Regex("\\[/i]").replace(s, "")
        return Regex("\\[nl]").replace(s, "")
    }

    fun getTextWithoutCommentsNumber(textView: EllipsizingTextViewWithCommentsNumber): String {
        val text = textView.text.toString().trim { it <= ' ' }
        var withoutCommentsNumber: String = text
        // The check needs the text to end with the count, and only that trailing count is removed.
        if (textView.commentsNumber > 0 && text.endsWith(textView.commentsNumber.toString())) {
            // For example, the text "Hello 12" with a count of 12 becomes "Hello ". The trim at
            // the start makes sure the count sits at the very end.
            withoutCommentsNumber = withoutCommentsNumber.substring(0, withoutCommentsNumber.length - textView.commentsNumber.toString().length)
        }
        return withoutCommentsNumber
    }

    fun trimTrailingChars(text: String, vararg characters: Char?): String {
        var result = text
        val chars = characters.toList()
        var start = -1
        var index = result.length - 1
        // start ends up as the first index of the trailing run of characters from the set. For
        // example, "abc… " with '…' and ' ' gives "abc". A null entry never equals a character, so
        // a set holding only null trims nothing.
        while (-1 < index && chars.contains(result[(index)])) {
            start = index
            --index
        }
        if (start >= 0) {
            result = result.substring(0, start)
        }
        return result
    }

    // Replaces every occurrence of [from] with [to], starting at its first occurrence
    fun replaceAllFromFirst(string: String, from: String, to: String): String {
        val result: String
        val head: Int
        if (string.indexOf(from) >= 0) {
            head = string.indexOf(from)
            // The part before the first match is kept and the rest is replaced case-sensitively.
            // An empty from is found at 0, so to is inserted between every character.
            result = StringBuilder().append(string.substring(0, head)).append(string.substring(head).replace(from, to, false)).toString()
        } else {
            result = string
        }
        return result
    }

    fun hasText(sequence: CharSequence?): Boolean {
        // This is true only for a non-null sequence of length one or more.
        return !sequence.isNullOrEmpty()
    }

    fun isSameTextIgnoringEllipsis(text1: String, text2: String, vararg characters: Char?): Boolean {
        var areEqual = false
        var strippedText1 = text1
        var strippedText2 = text2
        if (characters.isNotEmpty()) {
            strippedText1 = trimTrailingChars(strippedText1.trim { it <= ' ' }, *characters)
            strippedText2 = trimTrailingChars(strippedText2.trim { it <= ' ' }, *characters)
        }
        val trimmedText1 = strippedText1.trim { it <= ' ' }
        val trimmedText2 = strippedText2.trim { it <= ' ' }
        // Only the common prefix is compared, so a cut-off text matches its full form. For
        // example, "Hello wor…" trims to "Hello wor" (9 characters) and equals the first 9
        // characters of "Hello world". An empty text equals anything.
        val minLength = min(trimmedText1.length, trimmedText2.length)
        val newText1 = trimmedText1.substring(0, minLength)
        val newText2 = trimmedText2.substring(0, minLength)
        if (newText1 == newText2) {
            areEqual = true
        }
        return areEqual
    }

    fun isSameTextView(oldTextView: EllipsizingTextView, newTextView: EllipsizingTextView): Boolean {
        var same = false
        // The views must have the same visibility before their text is compared. Trailing '…' and
        // spaces are trimmed only if either view shows an ellipsis.
        if (oldTextView.visibility == newTextView.visibility) {
            val text1 = newTextView.text.toString()
            val text2 = oldTextView.text.toString()
            var charactersToRemove: Array<Char?> = arrayOf(null)
            if (oldTextView.hasEllipsis() || newTextView.hasEllipsis()) {
                charactersToRemove = arrayOf('\u2026', ' ')
            }
            same = isSameTextIgnoringEllipsis(text1, text2, *charactersToRemove)
        }
        return same
    }

    fun isSameTextViewWithCommentsNumber(oldTextView: EllipsizingTextViewWithCommentsNumber, newTextView: EllipsizingTextViewWithCommentsNumber): Boolean {
        var same = false
        if (oldTextView.visibility == newTextView.visibility) {
            val text1 = getTextWithoutCommentsNumber(newTextView)
            val text2 = getTextWithoutCommentsNumber(oldTextView)
            // The figure space and the plain space are always trimmed here, and the ellipsis is
            // added when either view is ellipsized.
            var charactersToRemove: Array<Char?> = arrayOf('\u2007', ' ')
            if (oldTextView.isEllipsized || newTextView.isEllipsized) {
                charactersToRemove = arrayOf('\u2026', '\u2007', ' ')
            }
            same = isSameTextIgnoringEllipsis(text1, text2, *charactersToRemove)
        }
        return same
    }

    fun trimWhitespace(value: CharSequence): CharSequence {
        var len = value.length
        var st = 0
        while (st < len && value[st] <= ' ') {
            ++st
        }
        while (st < len && value[len - 1] <= ' ') {
            --len
        }
        // This trims like String.trim with the same <= ' ' test, but returns the original sequence
        // when nothing is trimmed. For example, "  ab " gives subSequence(2, 4) = "ab".
        return if (st <= 0 && len >= value.length) value else value.subSequence(st, len)
    }
}
