package res.ftranslate.ids;

import com.altetor.xumijie.R;

/**
 * Array resources of the floating translator.
 */
public final class ArrayIds {
    /** The translation services, in the spelling TranslateUtil and LanguageMaps switch on. */
    public static final int translateApis = R.array.translator_apis;
}
