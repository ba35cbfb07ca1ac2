/*
 * Splits article paragraphs into sentences for text-to-speech and tracks reading progress.
 * addParagraph runs BreakIterator over each paragraph, drops sentences that open with a forbidden
 * phrase, and rejoins splits made after the listed abbreviations. It stores the sentences under
 * consecutive keys from 0 in a nested SparseArray and adds them to sentencesCount.
 * getProgressPercent and writeToParcel both index those keys from 0 to size minus 1, and the
 * Parcel constructor rebuilds the same structure and count.
 */
package pl.pelbetro.mobile.model

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import app.util2.TextFormatter
import java.text.BreakIterator
import java.util.Locale

class TtsArticle(articleId: Int, title: String?, imageUrl: String?) : Parcelable {
    val articleId: Int
    val title: String?
    val imageUrl: String?
    var paragraphs = SparseArray<SparseArray<String?>>()
        private set
    private var sentencesCount: Int

    /**
     * Reads fields in the order writeToParcel writes them. Empty or null lines are not stored,
     * leaving a gap at that position, but sentencesCount still grows by the written size.
     */
    constructor(`in`: Parcel) : this(`in`.readInt(), `in`.readString(), `in`.readString()) {
        paragraphs = SparseArray()
        sentencesCount = 0
        val keysCount = `in`.readInt()
        for (i in 0 until keysCount) {
            val subarraySize = `in`.readInt()
            val subarray = SparseArray<String?>()
            for (pos in 0 until subarraySize) {
                val line = `in`.readString()
                if (line != null && line.isNotEmpty()) subarray.put(pos, line)
            }
            sentencesCount += subarraySize
            paragraphs.put(i, subarray)
        }
    }

    /**
     * Trims characters at or below space from both ends, like String.trim, then lowercases. Since
     * every listed phrase starts with a space, "text ul. " becomes "text ul." and matches, while a
     * bare "ul." does not.
     */
    private fun isEndingWithPhraseWithDot(sen: String, locale: Locale): Boolean {
        var resultStart = 0
        var resultEnd = sen.length - 1
        var nonWSStart = true
        while (resultStart <= resultEnd) {
            val index = if (nonWSStart) resultStart else resultEnd
            val ch = sen[index]
            if (nonWSStart) {
                if (ch <= ' ') {
                    resultStart++
                } else {
                    nonWSStart = false
                }
            } else {
                if (ch <= ' ') {
                    resultEnd--
                } else break
            }
        }
        val sentence = sen.subSequence(resultStart, resultEnd + 1).toString().lowercase(locale)
        for (phrase in phrasesWithDot) {
            if (sentence.endsWith(phrase)) return true
        }
        return false
    }

    /**
     * Uses the same trimming as isEndingWithPhraseWithDot, but tests whether the lowercased text
     * starts with any forbidden phrase.
     */
    private fun isStartingWithForbiddenPhrase(sen: String, locale: Locale): Boolean {
        var resultStart = 0
        var resultEnd = sen.length - 1
        var nonWSStart = true
        while (resultStart <= resultEnd) {
            val index = if (nonWSStart) resultStart else resultEnd
            val ch = sen[index]
            if (nonWSStart) {
                if (ch <= ' ') {
                    resultStart++
                } else {
                    nonWSStart = false
                }
            } else {
                if (ch <= ' ') {
                    resultEnd--
                } else break
            }
        }
        val sentence = sen.subSequence(resultStart, resultEnd + 1).toString().lowercase(locale)
        for (phrase in forbiddenSentences) {
            if (sentence.startsWith(phrase)) return true
        }
        return false
    }

    fun addParagraph(paragraph: String, locale: Locale) {
        val subarray = SparseArray<String?>()
        val iterator = BreakIterator.getSentenceInstance(locale)
        iterator.setText(paragraph)
        var start = iterator.first()
        var end = iterator.next()
        var prevS: String? = null
        while (end != BreakIterator.DONE) {
            val sentence = paragraph.substring(start, end)
            // Forbidden sentences are skipped without touching prevS, so any held text joins the
            // next kept sentence.
            if (isStartingWithForbiddenPhrase(sentence, locale)) {
                start = end
                end = iterator.next()
                continue
            }
            if (isEndingWithPhraseWithDot(sentence, locale)) {
                // A sentence broken after an abbreviation is held and joined to the following one;
                // if the paragraph ends while held, that text is stored on its own.
                prevS = if (prevS != null) prevS + sentence else sentence
            } else {
                if (prevS != null) {
                    subarray.put(subarray.size(), prevS + sentence)
                    prevS = null
                } else subarray.put(subarray.size(), sentence)
            }
            start = end
            end = iterator.next()
        }
        if (prevS != null) subarray.put(subarray.size(), prevS)
        // A paragraph is kept only if its first sentence passes TextFormatter.hasText. Keys stay
        // contiguous because each new key is paragraphs.size().
        if (subarray.size() >= 1 && TextFormatter.hasText(subarray[0])) {
            paragraphs.put(paragraphs.size(), subarray)
            sentencesCount += subarray.size()
        }
    }

    /**
     * Counts the sentences in all earlier paragraphs plus the current one: with paragraph sizes 3
     * and 2, paragraph 1, sentence 0 gives (1 + 3) * 100 / 5 = 80. sentencesCount must be nonzero.
     */
    fun getProgressPercent(currParagraph: Int, currSentence: Int): Int {
        var result: Int = currSentence + 1
        for (i in 0 until currParagraph) {
            result += paragraphs[i].size()
        }
        return result * 100 / sentencesCount
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes each paragraph's size, then its strings by position from 0 to size minus 1, relying
     * on the contiguous keys that addParagraph creates.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(articleId)
        dest.writeString(title)
        dest.writeString(imageUrl)
        val keysCount = paragraphs.size()
        dest.writeInt(keysCount)
        for (i in 0 until keysCount) {
            val subarray = paragraphs[i]
            val subarraySize = subarray.size()
            dest.writeInt(subarraySize)
            for (pos in 0 until subarraySize) dest.writeString(subarray[pos])
        }
    }

    companion object {
        private val phrasesWithDot = arrayOf(" ul.", " tzw.", " tzn.", " np.", " ok.", " godz.")
        private val forbiddenSentences = arrayOf("czytaj również:", "czytaj także:", "czytaj też:", "zobacz również:", "zobacz także:", "zobacz też:")
        @JvmField
        val CREATOR: Parcelable.Creator<TtsArticle> = object : Parcelable.Creator<TtsArticle> {
            override fun createFromParcel(`in`: Parcel): TtsArticle {
                return TtsArticle(`in`)
            }

            override fun newArray(size: Int): Array<TtsArticle?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * sentencesCount has no initializer, so it is set here. The Parcel constructor runs this block
     * first and then resets both before filling them.
     */
    init {
        paragraphs = SparseArray()
        sentencesCount = 0
        this.articleId = articleId
        this.title = title
        this.imageUrl = imageUrl
    }
}
