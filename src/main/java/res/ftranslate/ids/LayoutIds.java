package res.ftranslate.ids;

import com.altetor.xumijie.R;

/**
 * Layout resources of the floating translator.
 */
public final class LayoutIds {
    public static final int translatorDialog = R.layout.translator_dialog;
}
