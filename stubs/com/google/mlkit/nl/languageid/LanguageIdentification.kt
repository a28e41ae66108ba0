// Stand-in for ML Kit's language identification, which is not served and runs native code on a
// phone only. Only the members the app calls; the Optimaize language detector does the work.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import java.io.Closeable

object LanguageIdentification {
    @JvmStatic
    fun getClient(): LanguageIdentifier = LanguageIdentifier
}

object LanguageIdentifier : Closeable {
    private val detector by lazy {
        LanguageDetectorBuilder.create(NgramExtractors.standard())
            .withProfiles(LanguageProfileReader().readAllBuiltIn())
            .build()
    }

    /** Resolves the ISO 639-1 code of the text, or "und" where no language stands out. */
    fun identifyLanguage(text: String): Task<String> = try {
        Tasks.forResult(detector.detect(text).orNull()?.language ?: "und")
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The shared detector holds no native model, so there is nothing to release. */
    override fun close() {}
}
