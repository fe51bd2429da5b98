package res.ftranslate.ids;

import com.altetor.xumijie.R;

/**
 * View ids of the translator dialog's layout.
 */
public final class ViewIds {
    public static final int sourceEditText = R.id.translator_source_edit_text;
    public static final int sourceCopyTextView = R.id.translator_source_copy;
    public static final int resultEditText = R.id.translator_result_edit_text;
    public static final int resultCopyTextView = R.id.translator_result_copy;
    public static final int backgroundServiceSwitch = R.id.translator_background_switch;
    public static final int translateApiTextView = R.id.translator_api_label;
    public static final int translateApiSpinner = R.id.translator_api_spinner;
    public static final int originalLanguageTextView = R.id.translator_original_label;
    public static final int originalLanguageSpinner = R.id.translator_original_spinner;
    public static final int targetLanguageTextView = R.id.translator_target_label;
    public static final int targetLanguageSpinner = R.id.translator_target_spinner;
    public static final int translateButton = R.id.translator_translate_button;
    public static final int settingTextView = R.id.translator_setting_label;
    public static final int settingImageButton = R.id.translator_setting_button;
    public static final int settingBar = R.id.translator_setting_bar;
    public static final int settingLayout = R.id.translator_setting_layout;
}
