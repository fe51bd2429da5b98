package res.ftranslate.ids;

import com.altetor.xumijie.R;

/**
 * String resources of the floating translator: preference file names, keys and their defaults.
 */
public final class StringIds {
    /** The same file and key the accessibility service reads before it shows the translator. */
    public static final int backgroundServicePrefsName = R.string.translator_backgroundservice_switch_sharedpreferences;
    public static final int backgroundServiceKey = R.string.translator_backgroundservice_switch_sharedpreferences_value;
    public static final int translatePrefsName = R.string.translator_prefs_name;
    public static final int apiKey = R.string.translator_api_key;
    public static final int defaultApi = R.string.translator_default_api;
    public static final int originalLanguageKey = R.string.translator_original_language_key;
    public static final int defaultOriginalLanguage = R.string.translator_default_original_language;
    public static final int targetLanguageKey = R.string.translator_target_language_key;
    public static final int defaultTargetLanguage = R.string.translator_default_target_language;
    public static final int originalCodeKey = R.string.translator_original_code_key;
    public static final int defaultOriginalCode = R.string.translator_default_original_code;
    public static final int targetCodeKey = R.string.translator_target_code_key;
    public static final int defaultTargetCode = R.string.translator_default_target_code;
}
