/*
 * Shows a floating translation dialog as an overlay window anchored to the bottom of the screen,
 * with a source box, a result box, copy buttons, a translate button and a collapsible settings
 * panel. The settings panel holds an API spinner and source and target language spinners. Language
 * names and codes come from LanguageMaps for the selected API and are kept in two index-aligned
 * lists, so a spinner position picks both a name and a code. Choices are saved in shared
 * preferences under keys prefixed with the API name, so each API remembers its own language pair.
 * translate hands the text to TranslateUtil with a Handler on the calling thread's Looper, and
 * that Handler's callback writes the result into the result box. Copying to the clipboard raises a
 * flag that outside code can read to pause clipboard monitoring.
 */
package com.altetor.ftranslateapp.translator;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.WindowCompat;

import com.altetor.ftranslateapp.util.LanguageMaps;
import com.altetor.ftranslateapp.util.TranslateUtil;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;

import res.ftranslate.ids.ArrayIds;
import res.ftranslate.ids.LayoutIds;
import res.ftranslate.ids.StringIds;
import res.ftranslate.ids.ViewIds;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Translator extends Dialog implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Only getSingleInstance adds to this list, and only while it is empty, so the list holds at
     * most one dialog.
     */
    private static final ArrayList<Translator> instanceContainers = new ArrayList<>();

    /**
     * Readable through isStopClipBoardMonitorsFlag. copyToClipboard sets it to true while writing
     * and arranges for it to return to false about two seconds later.
     */
    private boolean stopClipBoardMonitorsFlag = false;

    private AppCompatTextView mSourceCopyTextView;
    private AppCompatTextView mResultCopyTextView;
    private AppCompatEditText mSourceEditText;//输入框翻译
    private AppCompatEditText mResultEditText;//翻译结果
    private Switch mBackgroundServiceSwitch;//开关
    private AppCompatTextView mTranslateApiTextView;
    private AppCompatSpinner mTranslateApiSpinner;
    private AppCompatTextView mOriginalLanguageTextView;
    private AppCompatSpinner mOriginalLanguageSpinner;//选择输入翻译的语言
    private AppCompatTextView mTargetLanguageTextView;
    private AppCompatSpinner mTargetLanguageSpinner;//选择输出翻译的语言
    private LinearLayoutCompat mSettingBar;//翻译设置栏
    private AppCompatTextView mSettingTextView;//翻译设置栏
    private LinearLayoutCompat mSettingLayout;//翻译设置
    private AppCompatButton mTranslateButton;//翻译

    private AppCompatImageButton mSettingImageButton;

    /**
     * Every language and code preference key is built as this value plus a resource key, so
     * changing it switches the whole set of stored choices.
     */
    private String apiValue;//api服务

    private ArrayAdapter<String> apiSpinnerAdapter;
    private ArrayAdapter<String> originalOrTargetLanguageSpinnerAdapter;

    /**
     * Sorted display names. languageCodeList holds the matching code at the same index, and both
     * lists are rebuilt together in setlanguageCodeList.
     */
    private List<String> languageList;
    private List<String> languageCodeList;
    private List<String> apiArrays;
    private TranslateUtil mTranslateUtil;


    public Translator(@NonNull Context context) {
        super(context);

        // Field initializers run before this line, so the field is always null here and every
        // dialog gets its own TranslateUtil.
        if (mTranslateUtil == null) {
            mTranslateUtil = new TranslateUtil();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window type and flags are set before the content is inflated and well before show,
        // because a window's type must be in place before the window is added.
        setWindow();
        setContentView(LayoutIds.translatorDialog);
        init();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        if (window != null) {
            window.setLocalFocus(true, true);
            // The dialog takes the ScreenUtils width minus 10 px, and each edit box is 10 px
            // narrower still. For example, a width of 1080 gives a 1070 px window and 1060 px
            // boxes.
            int widthPixels = ScreenUtils.getWindowWidth(getContext()) - 10;
            window.setLayout(widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
            window.getDecorView().setFitsSystemWindows(true);
            window.setTitle(Translator.class.getSimpleName());

            int w = widthPixels - 10;
            mSourceEditText.setWidth(w);
            mResultEditText.setWidth(w);

            mSourceEditText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            mResultEditText.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // 使content的显示区域根据状态栏(SystemWindows)的尺寸做相应的调整。
            WindowCompat.setDecorFitsSystemWindows(window, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Both boxes lose focus before the normal back handling dismisses or cancels the dialog.
        mResultEditText.clearFocus();
        mSourceEditText.clearFocus();
        super.onBackPressed();
    }

    @Override
    public void show() {
        super.show();
        // The window is raised through EventMessage only after super.show has attached it.
        EventMessage.moveWindowToTop(getWindow());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void setWindow() {
        Window window = getWindow();
        if (window != null) {
            // API 22 and later use the accessibility overlay type; older versions fall back to the
            // system alert type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                window.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//允许窗口与输入法交互
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // Watching outside touches lets the dialog react to taps beyond its bounds, which
            // works together with setCanceledOnTouchOutside in init.
            window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//默认隐藏键盘
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }


    private void init() {
        initView();
        // A tap outside the window cancels the dialog.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Views must be looked up before setViewAction and the spinner setup use them.
     * setlanguageCodeList must run before setSpinner, because it fills languageList,
     * languageCodeList, apiArrays and apiValue, which the adapters wrap and setSpinnerPrompt
     * searches.
     */
    private void initView() {

        mSourceEditText = findViewById(ViewIds.sourceEditText);
        mSourceCopyTextView = findViewById(ViewIds.sourceCopyTextView);
        mSourceCopyTextView.setOnClickListener(this);

        mResultEditText = findViewById(ViewIds.resultEditText);
        mResultCopyTextView = findViewById(ViewIds.resultCopyTextView);
        mResultCopyTextView.setOnClickListener(this);

        mBackgroundServiceSwitch = findViewById(ViewIds.backgroundServiceSwitch);

        mTranslateApiTextView = findViewById(ViewIds.translateApiTextView);
        mTranslateApiSpinner = findViewById(ViewIds.translateApiSpinner);

        mOriginalLanguageTextView = findViewById(ViewIds.originalLanguageTextView);
        mOriginalLanguageSpinner = findViewById(ViewIds.originalLanguageSpinner);

        mTargetLanguageTextView = findViewById(ViewIds.targetLanguageTextView);
        mTargetLanguageSpinner = findViewById(ViewIds.targetLanguageSpinner);

        mTranslateButton = findViewById(ViewIds.translateButton);
        mTranslateButton.setOnClickListener(this);

        mSettingTextView = findViewById(ViewIds.settingTextView);
        mSettingImageButton = findViewById(ViewIds.settingImageButton);

        mSettingBar = findViewById(ViewIds.settingBar);
        mSettingBar.setOnClickListener(this);

        mSettingLayout = findViewById(ViewIds.settingLayout);
        // The settings panel starts collapsed; the settingBar click toggles it.
        mSettingLayout.setVisibility(View.GONE);
        // The switch reflects a boolean from its own preferences file, defaulting to false when
        // nothing is stored.
        boolean isBackgroundServiceBoolean = getContext()
                .getSharedPreferences(getContext().getString(StringIds.backgroundServicePrefsName), Context.MODE_PRIVATE)
                .getBoolean(getContext().getString(StringIds.backgroundServiceKey), false);
        mBackgroundServiceSwitch.setChecked(isBackgroundServiceBoolean);


        setViewAction();

        setlanguageCodeList();
        setSpinner();
        setSpinnerSelectedListener();
        setSpinnerPrompt();


    }

    private void setViewAction() {
        // The switch state is saved in that separate preferences file, not in the translation
        // preferences used by the spinners.
        mBackgroundServiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sp = getContext().
                        getSharedPreferences(getContext().getString(StringIds.backgroundServicePrefsName), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(getContext().getString(StringIds.backgroundServiceKey), isChecked);
                edit.apply();
            }
        });
        // Both boxes are touch-focusable and route touches to onTouch. Focus is cleared so neither
        // box starts focused and the hidden-keyboard mode set in setWindow holds.
        mSourceEditText.setFocusable(true);
        mSourceEditText.setFocusableInTouchMode(true);
        mSourceEditText.setOnTouchListener(this);
        mSourceEditText.clearFocus();

        mResultEditText.setFocusable(true);
        mResultEditText.setFocusableInTouchMode(true);
        mResultEditText.setOnTouchListener(this);
        mResultEditText.clearFocus();
    }


    private void setSpinnerPrompt() {

        // This restores the stored choices for the current apiValue by looking up their positions
        // in apiArrays and languageList.
        int apiValueIndex = apiArrays.indexOf(apiValue);
        mTranslateApiSpinner.setSelection(apiValueIndex);
        mTranslateApiSpinner.setPrompt(apiValue);

        // Each API has its own key, for example apiValue plus originalLanguageKey, so switching
        // APIs brings back that API's last source language or the default resource value.
        String originalLanguage = getStringToPreferencesValue(apiValue + getContext().getString(StringIds.originalLanguageKey), getContext().getString(StringIds.defaultOriginalLanguage));
        //为提示框设置默认启动项
        int indexOfOriginalLanguage = languageList.indexOf(originalLanguage);
        //设置选择项的索引
        mOriginalLanguageSpinner.setSelection(indexOfOriginalLanguage);
        //设置自定义界面显示的内容
        mOriginalLanguageSpinner.setPrompt(originalLanguage);

        // The target language is looked up the same way, under the apiValue-prefixed target key.
        String targetLanguage = getStringToPreferencesValue(apiValue + getContext().getString(StringIds.targetLanguageKey), getContext().getString(StringIds.defaultTargetLanguage));
        int indexOfTargetLanguage = languageList.indexOf(targetLanguage);
        mTargetLanguageSpinner.setSelection(indexOfTargetLanguage);
        //设置自定义界面显示的内容
        mTargetLanguageSpinner.setPrompt(targetLanguage);
    }

    private void setSpinnerSelectedListener() {
        mTranslateApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The choice is written under apiKey before updateSpinner runs.
                // setlanguageCodeList reads apiKey back, and apply updates the in-memory
                // preferences at once, so it sees the new API.
                putStringToPreferences(getContext().getString(StringIds.apiKey),
                        apiArrays.get(position));
                apiValue = apiArrays.get(position);
                updateSpinner();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LogUtils.warn("Translator", "悬浮翻译：onNothingSelected");
            }
        });

        mOriginalLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The name and the code are stored from the same position, which is valid because
                // the two lists are index-aligned.
                putStringToPreferences(apiValue + getContext().getString(StringIds.originalLanguageKey),
                        languageList.get(position));

                putStringToPreferences(apiValue + getContext().getString(StringIds.originalCodeKey),
                        languageCodeList.get(position));

                // The stored target code is paired with the newly chosen source code. Unlike the
                // translate button, this path also sends empty text.
                String targetCode = getTargetCodeValue();


                Editable text = mSourceEditText.getText();
                if (text == null) {
                    return;
                }

                translate(text.toString(), languageCodeList.get(position), targetCode);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LogUtils.warn("Translator", "悬浮翻译：onNothingSelected");
            }
        });

        mTargetLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // This mirrors the source listener: it saves the target name and code for this
                // API, then translates with the stored source code.
                putStringToPreferences(apiValue + getContext().getString(StringIds.targetLanguageKey),
                        languageList.get(position));

                putStringToPreferences(apiValue + getContext().getString(StringIds.targetCodeKey),
                        languageCodeList.get(position));

                String originalCode = getOriginalCodeValue();
                Editable text = mSourceEditText.getText();
                if (text == null) {
                    return;
                }
                translate(text.toString(), originalCode, languageCodeList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LogUtils.warn("Translator", "悬浮翻译：onNothingSelected");
            }
        });
    }

    /**
     * Reads the stored target code for the current API, falling back to the default target code
     * resource.
     */
    private String getTargetCodeValue() {
        return getStringToPreferencesValue(apiValue + getContext().getString(StringIds.targetCodeKey), getContext().getString(StringIds.defaultTargetCode));
    }

    /**
     * Reads the stored source code for the current API, falling back to the default source code
     * resource.
     */
    private String getOriginalCodeValue() {
        return getStringToPreferencesValue(apiValue + getContext().getString(StringIds.originalCodeKey), getContext().getString(StringIds.defaultOriginalCode));
    }


    /**
     * 写入数据到preference
     *
     * @param key   键
     * @param value 值
     */
    private void putStringToPreferences(String key, String value) {
        // Every spinner choice goes into the translation preferences file, not the file used by
        // the background switch.
        SharedPreferences sp = getContext().getSharedPreferences(getContext().getString(StringIds.translatePrefsName), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        edit.apply();
    }


    /**
     * 从preference读取数据
     *
     * @param key   键
     * @param value 默认值
     * @return 值
     */
    private String getStringToPreferencesValue(String key, String value) {
        SharedPreferences sp = getContext().getSharedPreferences(getContext().getString(StringIds.translatePrefsName), Context.MODE_PRIVATE);
        return sp.getString(key, value);
    }


    /**
     * Both language spinners share one adapter, so they always list the same names in the same
     * order.
     */
    private void setSpinner() {
        apiSpinnerAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, apiArrays);
        mTranslateApiSpinner.setAdapter(apiSpinnerAdapter);

        originalOrTargetLanguageSpinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, languageList);
        mOriginalLanguageSpinner.setAdapter(originalOrTargetLanguageSpinnerAdapter);
        mTargetLanguageSpinner.setAdapter(originalOrTargetLanguageSpinnerAdapter);
    }

    /**
     * The adapters keep the list objects handed to them in setSpinner. clear empties those
     * objects, setlanguageCodeList then assigns fresh lists to the fields, and addAll copies the
     * new entries into the adapters' lists. setSpinnerPrompt then reselects the stored values.
     */
    private void updateSpinner() {
        apiSpinnerAdapter.clear();
        originalOrTargetLanguageSpinnerAdapter.clear();
        setlanguageCodeList();
        apiSpinnerAdapter.setNotifyOnChange(true);
        originalOrTargetLanguageSpinnerAdapter.setNotifyOnChange(true);
        apiSpinnerAdapter.addAll(apiArrays);
        originalOrTargetLanguageSpinnerAdapter.addAll(languageList);
        setSpinnerPrompt();
    }

    private void setlanguageCodeList() {
        // Both lists first receive only display names, so they have equal length before the codes
        // are placed.
        languageList = new ArrayList<>(220);
        languageCodeList = new ArrayList<>(220);
        // The local variable shadows the field. The field is refreshed from the stored apiKey so
        // later key prefixes follow the saved API.
        String apiValue = getStringToPreferencesValue(getContext().getString(StringIds.apiKey), getContext().getString(StringIds.defaultApi));
        this.apiValue = apiValue;

        HashMap<String, String[]> languageMap = LanguageMaps.getLanguageMap(apiValue);

        for (String[] name : languageMap.values()) {
            languageList.add(name[0]);
            languageCodeList.add(name[0]);
        }

        // Names are sorted with a Collator for the default locale, so their order follows that
        // locale's rules rather than raw character values.
        Collections.sort(languageList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                //这里主要是用到java.text包下的Collator类
                //getInstance()能够根据有关地区的排序规则，返回适当的比较器
                //compare会返回一个int类型值，若前者大于后者，返回1，小于返回-1，等于返回0
                Collator cmp = Collator.getInstance(Locale.getDefault());
                return cmp.compare(o1, o2);
            }
        });

        String[] autoDetect = languageMap.get("AUTO_DETECT");
        if (autoDetect != null) {
            // Swapping moves the AUTO_DETECT name to index 0 and puts the name that was there into
            // AUTO_DETECT's old slot. For example, [A, Auto, B] becomes [Auto, A, B], but [A, B,
            // Auto] becomes [Auto, B, A], so the rest of the list is not strictly sorted.
            Collections.swap(languageList, languageList.indexOf(autoDetect[0]), 0);
        }

        // Each code is written at the sorted index of its name. For example, entries English/en
        // and French/fr sorted to [English, French] give codes [en, fr]. If two entries share a
        // name, indexOf finds the same slot twice, so the later code overwrites the earlier one.
        for (String[] nameCodes : languageMap.values()) {
            languageCodeList.set(languageList.indexOf(nameCodes[0]), nameCodes[1]);
        }

        // The API list comes from the string array resource in its declared order.
        String[] apis = getContext().getResources().getStringArray(ArrayIds.translateApis);
        apiArrays = new ArrayList<>(apis.length);
        for (int i = 0; i < apis.length; i++) {
            apiArrays.add(apis[i]);
        }

    }


    @Override
    public void onClick(View v) {
        // The copy targets copy only nonempty text. The checks are separate ifs, and a null
        // Editable ends the whole click handler.
        if (v.getId() == ViewIds.sourceCopyTextView) {
            Editable text = mSourceEditText.getText();
            if (text == null){
                return;
            }
            String pasteData = text.toString();
            if (!pasteData.isEmpty()) {
                copyToClipboard(pasteData);
            }
        }

        if (v.getId() == ViewIds.resultCopyTextView) {
            Editable text = mResultEditText.getText();
            if (text == null){
                return;
            }
            String pasteData = text.toString();//粘贴板数据
            if (!pasteData.isEmpty()) {
                copyToClipboard(pasteData);
            }
        }

        // The translate button skips empty text and uses the source and target codes stored for
        // the current API.
        if (v.getId() == ViewIds.translateButton) {
            Editable text = mSourceEditText.getText();
            if (text == null){
                return;
            }
            String toString = text.toString();
            if (toString.isEmpty()) {
                return;
            }
            String originalCode = getOriginalCodeValue();
            String targetCode = getTargetCodeValue();
            translate(toString, originalCode, targetCode);

        }
        // Toggles the settings panel between VISIBLE and GONE.
        if (v.getId() == ViewIds.settingBar) {
            if (mSettingLayout.getVisibility() == View.VISIBLE) {
                mSettingLayout.setVisibility(View.GONE);
            } else {
                mSettingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        // When an edit box gains focus and the input method is not already active for it, the
        // keyboard is forced to show.
        if (isFocus) {
            if (view instanceof AppCompatEditText) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!imm.isActive(view)) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                    LogUtils.debug("Translatordd", "onFocusChange：键盘显示");
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Delegates to the dialog's own touch handling. When that returns false, the touched box
        // goes on to handle the event itself.
        return super.onTouchEvent(event);
    }


    private void copyToClipboard(String data) {
        try {
            // The flag is raised before writing to the clipboard, and in both the success and
            // failure paths it is released through the delayed reset.
            setStopClipBoardMonitorsFlag(true);
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("data", data);
            clipboard.setPrimaryClip(clipData);
            setStopClipBoardMonitorsFlag(false);

        } catch (Exception e) {
            LogUtils.error("Translator", "悬浮翻译：" + e);
            setStopClipBoardMonitorsFlag(false);
        }

    }

    public boolean isStopClipBoardMonitorsFlag() {
        return stopClipBoardMonitorsFlag;
    }

    public void setStopClipBoardMonitorsFlag(boolean flag) {

        // Setting true takes effect at once. Setting false is applied on a pool thread after a
        // 2000 ms sleep, so the flag stays true for about two seconds after a copy.
        if (flag) {
            stopClipBoardMonitorsFlag = flag;
            return;
        }

        // 延迟2秒后再恢复剪贴板监听
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(() -> {
            try {
                Thread.sleep(2000);
                stopClipBoardMonitorsFlag = flag;
            } catch (Exception e) {
                LogUtils.error("Translator", LogUtils.getStackTrace(e));
            }
        });
    }

    /**
     * 获取实例（单例）
     *
     * @param context 上下文
     * @return 实例容器
     */
    public static ArrayList<Translator> getSingleInstance(Context context) {
        // The first call builds the dialog with the given context; later calls ignore their
        // context and return the same list.
        if (instanceContainers.size() == 0) {
            Translator instance = new Translator(context);
            instanceContainers.add(instance);
        }
        return instanceContainers;
    }

    private void translate(String text, String fromCode, String toCode) {

        // The API is read again from preferences rather than from apiValue; both come from the
        // same apiKey.
        String api = getStringToPreferencesValue(getContext().getString(StringIds.apiKey), getContext().getString(StringIds.defaultApi));


        if (mTranslateUtil == null) {
            return;
        }
        LogUtils.debug("translateX--apiValue", api);
        // The result Handler needs a Looper on the calling thread. Without one, for example on a
        // plain worker thread, the request is dropped without any message.
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            return;
        }
        Handler myHandler = new Handler(myLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // The result is the message object's string form and is placed in the result box
                // on the Looper's thread.
                String result = msg.obj.toString();
                LogUtils.debug("translateX--result", result);
                mResultEditText.setText(result);
                return false;
            }
        });
        // The API must be set on TranslateUtil before the request so that it uses the stored API.
        mTranslateUtil.setTranslateWay(api);
        mTranslateUtil.getTranslateResult(myHandler, text, fromCode, toCode);
    }


    /**
     * Entry point for outside callers to supply source text. It does nothing until onCreate has
     * found the views; otherwise it shows the text and translates it with the stored codes.
     */
    public void setSourceEditTextChanged(String text) {
        if (mSourceEditText != null) {
            mSourceEditText.setText(text);
            String preFromCode = getOriginalCodeValue();
            String preToCode = getTargetCodeValue();
            translate(text, preFromCode, preToCode);
        }
    }

}
