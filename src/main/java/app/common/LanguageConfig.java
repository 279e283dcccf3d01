/*
 * Holds the fixed list of supported language codes, English and Arabic.
 */
package app.common;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class LanguageConfig {
    public static final List supportedLanguages = CollectionsKt.listOf(new String[]{"en", "ar"});
}
