/*
 * Holds three static lookup tables, one per translation service. Each is keyed by an uppercase
 * English language name and maps to a two-element array: a Chinese label at index 0 and that
 * service's code string at index 1. A static initializer fills all three once, when the class is
 * first initialized. getLanguageMap picks a table by a Chinese service name and hands back the
 * shared map itself. Key spellings and codes differ between the tables, so the same language can
 * appear under different keys or codes depending on the service.
 */
package com.altetor.ftranslateapp.util;

import java.util.HashMap;

/**
 * There is no instance state; everything lives in the three private static maps, reached only
 * through getLanguageMap. Any caller that writes to a returned map therefore changes it for every
 * later caller asking for the same service.
 */
public class LanguageMaps {

    /**
     * HashMap rounds 220 up to a 256-slot table and resizes once it holds more than 192 entries
     * (256 × 0.75, the default load factor). This map holds 66 entries and the Youdao map holds
     * 15. The Baidu block has about 208 distinct keys, so that table grows once while the static
     * block runs.
     */
    private static final HashMap<String, String[]> googleLanguages = new HashMap<>(220);

    /**
     * Every key in this table also appears in the Google table with the same underscore spelling,
     * but some codes differ: CHINESE_SIMPLIFIED maps to zh-CHS here and to zh-CN there.
     */
    private static final HashMap<String, String[]> youdaoLanguages = new HashMap<>(220);

    /**
     * Multi-word keys in this table use spaces (CHINESE TRADITIONAL, JAPANESE KANA) rather than
     * underscores, and one key contains a comma. A key taken from another table therefore does not
     * always find the same language here; for example, get("CHINESE_TRADITIONAL") returns null.
     */
    private static final HashMap<String, String[]> baiduLanguages = new HashMap<>(220);

    static {
        // Every value is a fresh two-element array, so index 1 always holds the code and index 0
        // the label. Where a key is put twice, HashMap.put replaces the earlier value and the
        // later line wins. AUTO_DETECT is the one key put in all three tables.
        googleLanguages.put("AUTO_DETECT", new String[]{"自动检测", "auto"});
        // Traditional and simplified Chinese get separate keys and codes here, zh-TW and zh-CN,
        // while the Youdao table has only the simplified entry.
        googleLanguages.put("CHINESE_SIMPLIFIED", new String[]{"简体中文", "zh-CN"});
        googleLanguages.put("CHINESE_TRADITIONAL", new String[]{"繁体中文", "zh-TW"});
        googleLanguages.put("AFRIKAANS", new String[]{"南非荷兰语", "af"});
        googleLanguages.put("ALBANIAN", new String[]{"阿尔巴尼亚语", "sq"});
        googleLanguages.put("ARABIC", new String[]{"阿拉伯文", "ar"});
        googleLanguages.put("ARMENIAN", new String[]{"亚美尼亚语", "hy"});
        googleLanguages.put("AZERBAIJANI", new String[]{"阿塞拜疆语", "az"});
        googleLanguages.put("BASQUE", new String[]{"巴斯克语", "eu"});
        googleLanguages.put("BELARUSIAN", new String[]{"白俄罗斯语", "be"});
        googleLanguages.put("BENGALI", new String[]{"孟加拉语", "bn"});
        googleLanguages.put("BULGARIAN", new String[]{"保加利亚语", "bg"});
        googleLanguages.put("CATALAN", new String[]{"加泰罗尼亚语", "ca"});
        // CHINESE and CHINESE_SIMPLIFIED both carry zh-CN. A reverse search from code to key over
        // this map has two matches, and iteration over a HashMap follows hash order, not the order
        // of these puts, so which key is found first is not fixed here.
        googleLanguages.put("CHINESE", new String[]{"中国语", "zh-CN"});
        googleLanguages.put("CROATIAN", new String[]{"克罗地亚语", "hr"});
        googleLanguages.put("CZECH", new String[]{"捷克语", "cs"});
        googleLanguages.put("DANISH", new String[]{"丹麦语", "da"});
        googleLanguages.put("DUTCH", new String[]{"荷兰语", "nl"});
        googleLanguages.put("ENGLISH", new String[]{"英语", "en"});
        googleLanguages.put("ESTONIAN", new String[]{"爱沙尼亚语", "et"});
        googleLanguages.put("FILIPINO", new String[]{"菲律宾语", "tl"});
        googleLanguages.put("FINNISH", new String[]{"芬兰语", "fi"});
        googleLanguages.put("FRENCH", new String[]{"法语", "fr"});
        googleLanguages.put("GALICIAN", new String[]{"加利西亚语", "gl"});
        googleLanguages.put("GEORGIAN", new String[]{"格鲁吉亚语", "ka"});
        googleLanguages.put("GERMAN", new String[]{"德语", "de"});
        googleLanguages.put("GREEK", new String[]{"希腊语", "el"});
        googleLanguages.put("GUJARATI", new String[]{"古吉拉特语", "gu"});
        googleLanguages.put("HAITIAN_CREOLE", new String[]{"海地克里奥尔语", "ht"});
        googleLanguages.put("HEBREW", new String[]{"希伯来语", "iw"});
        googleLanguages.put("HINDI", new String[]{"印地语", "hi"});
        googleLanguages.put("HUNGARIAN", new String[]{"匈牙利语", "hu"});
        googleLanguages.put("ICELANDIC", new String[]{"冰岛语", "is"});
        googleLanguages.put("INDONESIAN", new String[]{"印度尼西亚", "id"});
        googleLanguages.put("IRISH", new String[]{"爱尔兰语", "ga"});
        googleLanguages.put("ITALIAN", new String[]{"意大利语", "it"});
        // The same key maps to ja in both the Google and Youdao tables but to jp in the Baidu
        // table, so codes cannot be reused across services.
        googleLanguages.put("JAPANESE", new String[]{"日本语", "ja"});
        googleLanguages.put("KANNADA", new String[]{"坎纳达语", "kn"});
        googleLanguages.put("KOREAN", new String[]{"韩国语", "ko"});
        googleLanguages.put("LATIN", new String[]{"拉丁语", "la"});
        googleLanguages.put("LATVIAN", new String[]{"拉脱维亚语", "lv"});
        googleLanguages.put("LITHUANIAN", new String[]{"立陶宛语", "lt"});
        googleLanguages.put("MACEDONIAN", new String[]{"马其顿语", "mk"});
        googleLanguages.put("MALAY", new String[]{"马来语", "ms"});
        googleLanguages.put("MALTESE", new String[]{"马耳他语", "mt"});
        googleLanguages.put("NORWEGIAN", new String[]{"挪威语", "no"});
        googleLanguages.put("PERSIAN", new String[]{"波斯语", "fa"});
        googleLanguages.put("POLISH", new String[]{"波兰语", "pl"});
        googleLanguages.put("PORTUGUESE", new String[]{"葡萄牙语", "pt"});
        googleLanguages.put("ROMANIAN", new String[]{"罗马尼亚语", "ro"});
        googleLanguages.put("RUSSIAN", new String[]{"俄语", "ru"});
        googleLanguages.put("SERBIAN", new String[]{"塞尔维亚语", "sr"});
        googleLanguages.put("SLOVAK", new String[]{"斯洛伐克", "sk"});
        googleLanguages.put("SLOVENIAN", new String[]{"斯洛文尼亚语", "sl"});
        googleLanguages.put("SPANISH", new String[]{"西班牙语", "es"});
        googleLanguages.put("SWAHILI", new String[]{"斯瓦希里语", "sw"});
        googleLanguages.put("SWEDISH", new String[]{"瑞典语", "sv"});
        googleLanguages.put("TAMIL", new String[]{"泰米尔语", "ta"});
        googleLanguages.put("TELUGU", new String[]{"泰卢固", "te"});
        googleLanguages.put("THAI", new String[]{"泰语", "th"});
        googleLanguages.put("TURKISH", new String[]{"土耳其语", "tr"});
        googleLanguages.put("UKRAINIAN", new String[]{"乌克兰语", "uk"});
        googleLanguages.put("URDU", new String[]{"乌尔都语", "ur"});
        googleLanguages.put("VIETNAMESE", new String[]{"越南语", "vi"});
        googleLanguages.put("WELSH", new String[]{"威尔士语", "cy"});
        googleLanguages.put("YIDDISH", new String[]{"意第绪语", "yi"});
        // 有道
        youdaoLanguages.put("AUTO_DETECT", new String[]{"自动检测", "AUTO"});
        // This table has no CHINESE or CHINESE_TRADITIONAL key, so looking either one up returns
        // null rather than a Chinese entry.
        youdaoLanguages.put("CHINESE_SIMPLIFIED", new String[]{"中文", "zh-CHS"});
        youdaoLanguages.put("ENGLISH", new String[]{"英语", "en"});
        youdaoLanguages.put("KOREAN", new String[]{"韩语", "ko"});
        youdaoLanguages.put("JAPANESE", new String[]{"日语", "ja"});
        youdaoLanguages.put("GERMAN", new String[]{"德语", "de"});
        youdaoLanguages.put("RUSSIAN", new String[]{"俄语", "ru"});
        youdaoLanguages.put("SPANISH", new String[]{"西班牙语", "es"});
        youdaoLanguages.put("PORTUGUESE", new String[]{"葡萄牙语", "pt"});
        youdaoLanguages.put("ITALIAN", new String[]{"意大利语", "it"});
        youdaoLanguages.put("VIETNAMESE", new String[]{"越南语", "vi"});
        youdaoLanguages.put("INDONESIAN", new String[]{"印尼语", "id"});
        youdaoLanguages.put("ARABIC", new String[]{"阿拉伯语", "ar"});
        youdaoLanguages.put("DUTCH", new String[]{"荷兰语", "nl"});
        youdaoLanguages.put("THAI", new String[]{"泰语", "th"});
        // 百度
        baiduLanguages.put("AUTO_DETECT", new String[]{"自动检测", "auto"});
        // The Chinese entry in this table is keyed CHINESE with code zh. There is no
        // CHINESE_SIMPLIFIED key here, so that key, carried over from the Google or Youdao table,
        // finds nothing.
        baiduLanguages.put("CHINESE", new String[]{"中文", "zh"});
        baiduLanguages.put("JAPANESE", new String[]{"日语", "jp"});
        // This is the first of many keys containing a space. Any code that builds keys with
        // underscores, as the other two tables do, will miss entries like this one.
        baiduLanguages.put("JAPANESE KANA", new String[]{"日语假名", "jpka"});
        baiduLanguages.put("THAI", new String[]{"泰语", "th"});
        // Many codes here are longer than those in the Google table for the same key: FRENCH gives
        // fra here against fr there, and SPANISH gives spa against es.
        baiduLanguages.put("FRENCH", new String[]{"法语", "fra"});
        baiduLanguages.put("ENGLISH", new String[]{"英语", "en"});
        baiduLanguages.put("SPANISH", new String[]{"西班牙语", "spa"});
        baiduLanguages.put("KOREAN", new String[]{"韩语", "kor"});
        baiduLanguages.put("TURKISH", new String[]{"土耳其语", "tr"});
        baiduLanguages.put("VIETNAMESE", new String[]{"越南语", "vie"});
        baiduLanguages.put("MALAY", new String[]{"马来语", "may"});
        baiduLanguages.put("GERMAN", new String[]{"德语", "de"});
        baiduLanguages.put("RUSSIAN", new String[]{"俄语", "ru"});
        baiduLanguages.put("IRANIAN", new String[]{"伊朗语", "ir"});
        baiduLanguages.put("ARABIC", new String[]{"阿拉伯语", "ara"});
        baiduLanguages.put("ESTONIAN", new String[]{"爱沙尼亚语", "est"});
        baiduLanguages.put("BELARUSIAN", new String[]{"白俄罗斯语", "bel"});
        baiduLanguages.put("BULGARIAN", new String[]{"保加利亚语", "bul"});
        baiduLanguages.put("HINDI", new String[]{"印地语", "hi"});
        baiduLanguages.put("ICELANDIC", new String[]{"冰岛语", "ice"});
        baiduLanguages.put("POLISH", new String[]{"波兰语", "pl"});
        baiduLanguages.put("PERSIAN", new String[]{"波斯语", "per"});
        baiduLanguages.put("DANISH", new String[]{"丹麦语", "dan"});
        baiduLanguages.put("FILIPINO", new String[]{"菲律宾语", "fil"});
        baiduLanguages.put("FINNISH", new String[]{"芬兰语", "fin"});
        baiduLanguages.put("DUTCH", new String[]{"荷兰语", "nl"});
        baiduLanguages.put("CATALAN", new String[]{"加泰罗尼亚语", "cat"});
        baiduLanguages.put("CZECH", new String[]{"捷克语", "cs"});
        baiduLanguages.put("CROATIAN", new String[]{"克罗地亚语", "hrv"});
        baiduLanguages.put("LATVIAN", new String[]{"拉脱维亚语", "lav"});
        baiduLanguages.put("LITHUANIAN", new String[]{"立陶宛语", "lit"});
        baiduLanguages.put("ROMANIAN", new String[]{"罗马尼亚语", "rom"});
        // The label matches Google's AFRIKAANS entry, but the key is SOUTH AFRICAN, another case
        // where one language sits under different keys in different tables.
        baiduLanguages.put("SOUTH AFRICAN", new String[]{"南非荷兰语", "afr"});
        baiduLanguages.put("NORWEGIAN", new String[]{"挪威语", "nor"});
        // BRAZILIAN and PORTUGUESE are separate keys with separate codes, pot and pt. A lookup by
        // PORTUGUESE never returns the BRAZILIAN entry.
        baiduLanguages.put("BRAZILIAN", new String[]{"巴西葡萄牙语", "pot"});
        baiduLanguages.put("PORTUGUESE", new String[]{"葡萄牙语", "pt"});
        baiduLanguages.put("SWEDISH", new String[]{"瑞典语", "swe"});
        baiduLanguages.put("SERBIAN", new String[]{"塞尔维亚语(拉丁文)", "srp"});
        baiduLanguages.put("SERBIAN CYRILLIC", new String[]{"塞尔维亚语(西里尔文)", "src"});
        baiduLanguages.put("ESPERANTO", new String[]{"世界语", "epo"});
        baiduLanguages.put("SLOVAK", new String[]{"斯洛伐克语", "sk"});
        baiduLanguages.put("SLOVENIAN", new String[]{"斯洛文尼亚语", "slo"});
        baiduLanguages.put("SWAHILI", new String[]{"斯瓦希里语", "swa"});
        baiduLanguages.put("UKRAINIAN", new String[]{"乌克兰语", "ukr"});
        baiduLanguages.put("HEBREW", new String[]{"希伯来语", "heb"});
        baiduLanguages.put("GREEK", new String[]{"希腊语", "el"});
        baiduLanguages.put("HUNGARIAN", new String[]{"匈牙利语", "hu"});
        baiduLanguages.put("ARMENIAN", new String[]{"亚美尼亚语", "arm"});
        baiduLanguages.put("ITALIAN", new String[]{"意大利语", "it"});
        baiduLanguages.put("INDONESIAN", new String[]{"印尼语", "id"});
        baiduLanguages.put("ALBANIAN", new String[]{"阿尔巴尼亚语", "alb"});
        baiduLanguages.put("AMHARIC", new String[]{"阿姆哈拉语", "amh"});
        baiduLanguages.put("ASSAM", new String[]{"阿萨姆语", "asm"});
        baiduLanguages.put("AZERBAIJANI", new String[]{"阿塞拜疆语", "aze"});
        baiduLanguages.put("BASQUE", new String[]{"巴斯克语", "bah"});
        baiduLanguages.put("BENGALI", new String[]{"孟加拉语", "ben"});
        baiduLanguages.put("BOSNIAN", new String[]{"波斯尼亚语", "bos"});
        baiduLanguages.put("GALICIAN", new String[]{"加利西亚语", "glg"});
        baiduLanguages.put("GEORGIAN", new String[]{"格鲁吉亚语", "geo"});
        baiduLanguages.put("GUJARATI", new String[]{"古吉拉特语", "guj"});
        baiduLanguages.put("HAUSA", new String[]{"豪萨语", "hau"});
        baiduLanguages.put("IBO", new String[]{"伊博语", "ibo"});
        baiduLanguages.put("INUIT", new String[]{"因纽特语", "ina"});
        baiduLanguages.put("IRISH", new String[]{"爱尔兰语", "gle"});
        baiduLanguages.put("ZULU", new String[]{"祖鲁语", "zul"});
        baiduLanguages.put("KANADA", new String[]{"卡纳达语", "kan"});
        baiduLanguages.put("KAZAKH", new String[]{"哈萨克语", "kk"});
        baiduLanguages.put("KYRGYZ", new String[]{"吉尔吉斯语", "kir"});
        baiduLanguages.put("LUXEMBURG", new String[]{"卢森堡语", "ltz"});
        baiduLanguages.put("MACEDONIAN", new String[]{"马其顿语", "mac"});
        baiduLanguages.put("MALTESE", new String[]{"马耳他语", "mlt"});
        baiduLanguages.put("MAORI", new String[]{"毛利语", "mao"});
        baiduLanguages.put("MALATI", new String[]{"马拉地语", "mar"});
        baiduLanguages.put("NEPALI", new String[]{"尼泊尔语", "nep"});
        baiduLanguages.put("ORIYA", new String[]{"奥里亚语", "ori"});
        baiduLanguages.put("PUNJABI", new String[]{"旁遮普语", "pan"});
        baiduLanguages.put("KETCHUA", new String[]{"凯楚亚语", "qu"});
        baiduLanguages.put("BOTSWANA", new String[]{"塞茨瓦纳语", "tn"});
        baiduLanguages.put("SINHALA", new String[]{"僧加罗语", "sin"});
        baiduLanguages.put("TAMIL", new String[]{"泰米尔语", "tam"});
        // TATAR is put again further down with a different label and code. Because that later put
        // replaces this one, get("TATAR") returns the 鞑靼语/tat pair, and this tt pair is not kept
        // in the map.
        baiduLanguages.put("TATAR", new String[]{"塔塔尔语", "tt"});
        baiduLanguages.put("TELUGU", new String[]{"泰卢固语", "te"});
        baiduLanguages.put("URDU", new String[]{"乌尔都语", "urd"});
        baiduLanguages.put("UZBEK", new String[]{"乌兹别克语", "uz"});
        baiduLanguages.put("WELSH", new String[]{"威尔士语", "wel"});
        baiduLanguages.put("YORUBA", new String[]{"约鲁巴语", "yor"});
        baiduLanguages.put("CANTONESE", new String[]{"粤语", "yue"});
        baiduLanguages.put("CLASSICAL CHINESE", new String[]{"文言文", "wyw"});
        baiduLanguages.put("CHINESE TRADITIONAL", new String[]{"中文繁体", "cht"});
        baiduLanguages.put("ALGERIAN ARABIC", new String[]{"阿尔及利亚阿拉伯语", "arq"});
        baiduLanguages.put("AKAN", new String[]{"阿肯语", "aka"});
        baiduLanguages.put("ARAGORN", new String[]{"阿拉贡语", "arg"});
        baiduLanguages.put("ASTURIAS", new String[]{"阿斯图里亚斯语", "ast"});
        baiduLanguages.put("AYMARA", new String[]{"艾马拉语", "aym"});
        baiduLanguages.put("OJEBWA", new String[]{"奥杰布瓦语", "oji"});
        baiduLanguages.put("OCCITAN", new String[]{"奥克语", "oci"});
        baiduLanguages.put("OROMO", new String[]{"奥罗莫语", "orm"});
        baiduLanguages.put("OSSETIAN", new String[]{"奥塞梯语", "oss"});
        baiduLanguages.put("BOJEPUR", new String[]{"博杰普尔语", "bho"});
        baiduLanguages.put("BRITTANY", new String[]{"布列塔尼语", "bre"});
        baiduLanguages.put("NORTHERN SOTHO", new String[]{"北索托语", "ped"});
        baiduLanguages.put("BISRAMA", new String[]{"比斯拉马语", "bis"});
        baiduLanguages.put("BASHKIR", new String[]{"巴什基尔语", "bak"});
        baiduLanguages.put("BERBER", new String[]{"柏柏尔语", "ber"});
        baiduLanguages.put("BANGBANYA", new String[]{"邦板牙语", "pam"});
        baiduLanguages.put("NORTHERN SAMI", new String[]{"北方萨米语", "sme"});
        baiduLanguages.put("BEMBA", new String[]{"本巴语", "bem"});
        baiduLanguages.put("BILIN", new String[]{"比林语", "bli"});
        baiduLanguages.put("BALOCHISTAN", new String[]{"俾路支语", "bal"});
        baiduLanguages.put("TSONGA", new String[]{"聪加语", "tso"});
        baiduLanguages.put("CHUVASH", new String[]{"楚瓦什语", "chv"});
        baiduLanguages.put("DEVIHI", new String[]{"迪维希语", "div"});
        baiduLanguages.put("TETUN", new String[]{"德顿语", "tet"});
        // This second TATAR put overwrites the tt entry above. Moving or deleting either line
        // changes what TATAR resolves to.
        baiduLanguages.put("TATAR", new String[]{"鞑靼语", "tat"});
        baiduLanguages.put("LOWLAND GERMAN", new String[]{"低地德语", "log"});
        baiduLanguages.put("FRIULI", new String[]{"弗留利语", "fri"});
        baiduLanguages.put("HIGHLAND SORBIAN", new String[]{"高地索布语", "ups"});
        baiduLanguages.put("ANCIENT GREEK", new String[]{"古希腊语", "gra"});
        baiduLanguages.put("OLD ENGLISH", new String[]{"古英语", "eno"});
        baiduLanguages.put("CORNISH", new String[]{"康瓦尔语", "cor"});
        baiduLanguages.put("CREEK LANGUAGE", new String[]{"克里克语", "cre"});
        baiduLanguages.put("CRIMEAN TATAR", new String[]{"克里米亚鞑靼语", "cri"});
        baiduLanguages.put("TLHINGAN HOL", new String[]{"克林贡语", "kli"});
        baiduLanguages.put("QUECHUA", new String[]{"克丘亚语", "que"});
        baiduLanguages.put("CEBUANO", new String[]{"宿务语", "ceb"});
        baiduLanguages.put("FULANI", new String[]{"富拉尼语", "ful"});
        baiduLanguages.put("FAROESE", new String[]{"法罗语", "fao"});
        baiduLanguages.put("SANSKRIT", new String[]{"梵语", "san"});
        baiduLanguages.put("GAELIC", new String[]{"盖尔语", "gla"});
        baiduLanguages.put("KABEL", new String[]{"卡拜尔语", "kab"});
        baiduLanguages.put("KANURI", new String[]{"卡努里语", "kau"});
        baiduLanguages.put("KASHUBI", new String[]{"卡舒比语", "kah"});
        baiduLanguages.put("LUGANDA", new String[]{"卢干达语", "lug"});
        baiduLanguages.put("LUCERNEAN", new String[]{"卢森尼亚语", "ruy"});
        baiduLanguages.put("RWANDAN", new String[]{"卢旺达语", "kin"});
        // ROMANI carries the code ro, which the Google table uses for ROMANIAN, while this table
        // gives ROMANIAN rom. The same code string can therefore stand for different keys in
        // different tables.
        baiduLanguages.put("ROMANI", new String[]{"罗姆语", "ro"});
        baiduLanguages.put("LOGICAL LANGUAGE", new String[]{"逻辑语", "loj"});
        baiduLanguages.put("KIKONGO", new String[]{"刚果语", "kon"});
        baiduLanguages.put("GUARANI", new String[]{"瓜拉尼语", "grn"});
        baiduLanguages.put("GREENLAND", new String[]{"格陵兰语", "kal"});
        baiduLanguages.put("HUPA", new String[]{"胡帕语", "hup"});
        baiduLanguages.put("ROMANSH", new String[]{"罗曼什语", "roh"});
        baiduLanguages.put("LATCALAIS", new String[]{"拉特加莱语", "lag"});
        baiduLanguages.put("LIMBURGS", new String[]{"林堡语", "lim"});
        baiduLanguages.put("MAITILLI", new String[]{"迈蒂利语", "mai"});
        baiduLanguages.put("MARSHALL LANGUAGE", new String[]{"马绍尔语", "mah"});
        baiduLanguages.put("MANX", new String[]{"曼克斯语", "glv"});
        // The key contains a comma and a space, so any code that splits or joins keys on commas
        // would break this entry apart.
        baiduLanguages.put("CREOLE, MAURITIUS", new String[]{"毛里求斯克里奥尔语", "mau"});
        baiduLanguages.put("WRITTEN NORWEGIAN", new String[]{"书面挪威语", "nob"});
        baiduLanguages.put("HEISHAN LANGUAGE", new String[]{"黑山语", "mot"});
        // HAITIAN here shares the code ht with Google's HAITIAN_CREOLE: matching codes sit under
        // different keys in different tables.
        baiduLanguages.put("HAITIAN", new String[]{"海地语", "ht"});
        baiduLanguages.put("HAKKACHIN", new String[]{"哈卡钦语", "hak"});
        baiduLanguages.put("KASHMIRI", new String[]{"克什米尔语", "kas"});
        baiduLanguages.put("MALAGASY", new String[]{"马拉加斯语", "mg"});
        baiduLanguages.put("SARDINIAN", new String[]{"萨丁尼亚语", "srd"});
        baiduLanguages.put("SERBIAN CROATIAN", new String[]{"塞尔维亚-克罗地亚语", "sec"});
        baiduLanguages.put("SHAN", new String[]{"掸语", "sha"});
        baiduLanguages.put("SONGHAI", new String[]{"桑海语", "sol"});
        baiduLanguages.put("NEW NORWEGIAN", new String[]{"新挪威语", "nno"});
        baiduLanguages.put("KHMER", new String[]{"高棉语", "hkm"});
        baiduLanguages.put("CANADIAN FRENCH", new String[]{"加拿大法语", "frn"});
        baiduLanguages.put("KONKANI", new String[]{"孔卡尼语", "kok"});
        baiduLanguages.put("LINGALA", new String[]{"林加拉语", "lin"});
        baiduLanguages.put("SAMOAN", new String[]{"萨摩亚语", "sm"});
        baiduLanguages.put("SCOTTISH", new String[]{"苏格兰语", "sco"});
        baiduLanguages.put("WEST FRISIAN LANGUAGE", new String[]{"西弗里斯语", "fry"});
        baiduLanguages.put("SILESIAN", new String[]{"西里西亚语", "sil"});
        baiduLanguages.put("HILLIGENON", new String[]{"希利盖农语", "hil"});
        baiduLanguages.put("LOWER SORBIAN", new String[]{"下索布语", "los"});
        baiduLanguages.put("XHOSA", new String[]{"科萨语", "xho"});
        baiduLanguages.put("CORSICAN", new String[]{"科西嘉语", "cos"});
        baiduLanguages.put("KURDISH LANGUAGE", new String[]{"库尔德语", "kur"});
        baiduLanguages.put("MALAYALAM", new String[]{"马拉雅拉姆语", "mal"});
        baiduLanguages.put("TIGLINIAN", new String[]{"提格利尼亚语", "tir"});
        baiduLanguages.put("TUNISIAN ARABIC", new String[]{"突尼斯阿拉伯语", "tua"});
        baiduLanguages.put("WEST AFRICAN WRITTEN LANGUAGE", new String[]{"西非书面语", "nqo"});
        baiduLanguages.put("EDO", new String[]{"伊多语", "ido"});
        baiduLanguages.put("INUKTITUT", new String[]{"伊努克提图特语", "iku"});
        baiduLanguages.put("INGUSHETIA", new String[]{"印古什语", "ing"});
        baiduLanguages.put("LATIN", new String[]{"拉丁语", "lat"});
        baiduLanguages.put("SOMALI", new String[]{"索马里语", "som"});
        baiduLanguages.put("SYRIAC LANGUAGE", new String[]{"叙利亚语", "syr"});
        baiduLanguages.put("SUNDANESE", new String[]{"巽他语", "sun"});
        baiduLanguages.put("ACEH", new String[]{"亚齐语", "ach"});
        baiduLanguages.put("LAO", new String[]{"老挝语", "lao"});
        baiduLanguages.put("MIAO LANGUAGE", new String[]{"苗语", "hmn"});
        baiduLanguages.put("NEAPOLITAN LANGUAGE", new String[]{"那不勒斯语", "nea"});
        baiduLanguages.put("TAGALOG", new String[]{"他加禄语", "tgl"});
        baiduLanguages.put("YIDDISH", new String[]{"意第绪语", "yid"});
        baiduLanguages.put("SOUTHERN SOTHO", new String[]{"南索托语", "sot"});
        baiduLanguages.put("SOUTH NDEBELE", new String[]{"南恩德贝莱语", "nbl"});
        baiduLanguages.put("HAWAIIAN", new String[]{"夏威夷语", "haw"});
        baiduLanguages.put("BURMESE", new String[]{"缅甸语", "bur"});
        baiduLanguages.put("PAPIAMENTO", new String[]{"帕皮阿门托语", "pap"});
        baiduLanguages.put("PASHTO", new String[]{"普什图语", "pus"});
        baiduLanguages.put("CHEROKEE", new String[]{"切罗基语", "chr"});
        baiduLanguages.put("TAJIK", new String[]{"塔吉克语", "tgk"});
        baiduLanguages.put("WALON", new String[]{"瓦隆语", "wln"});
        baiduLanguages.put("CHEVY", new String[]{"契维语", "twi"});
        baiduLanguages.put("TURKMEN", new String[]{"土库曼语", "tuk"});
        baiduLanguages.put("VENDA", new String[]{"文达语", "ven"});
        baiduLanguages.put("SHONA", new String[]{"修纳语", "sna"});
        baiduLanguages.put("ZICHEVA", new String[]{"齐切瓦语", "nya"});
        baiduLanguages.put("WOLOV", new String[]{"沃洛夫语", "wol"});
        baiduLanguages.put("SINDHI LANGUAGE", new String[]{"信德语", "snd"});
        baiduLanguages.put("MIDDLE FRENCH", new String[]{"中古法语", "frm"});
        baiduLanguages.put("ZAZAKI", new String[]{"扎扎其语", "zaz"});
        baiduLanguages.put("JAVANESE", new String[]{"爪哇语", "jav"});
    }

    /**
     * Returns the table for the service whose Chinese name is passed in. For example,
     * getLanguageMap("有道").get("ENGLISH")[1] yields "en", and
     * getLanguageMap("百度").get("JAPANESE")[1] yields "jp". For the three known names the result is
     * the static field itself, so every call gets the same instance. Class initialization runs the
     * static block to completion before any static method can run, so the maps are always fully
     * filled by the time this is called.
     */
    public static HashMap<String, String[]> getLanguageMap(String translator) {
        // Starting from a new empty map means an unrecognized name falls through the switch and
        // returns an empty map, not null. Callers can call get on the result without a null check
        // and receive null for every key. Each such call allocates a separate map, so writes to it
        // are not shared.
        HashMap<String, String[]> map = new HashMap<>(0);
        // A switch on a String calls hashCode on it first, so a null translator throws
        // NullPointerException before any case is tested. Cases match by equals, exactly and with
        // case sensitivity, so a name with extra whitespace falls to the default branch.
        switch (translator) {
            case "谷歌":
                map = googleLanguages;
                break;
            case "有道":
                map = youdaoLanguages;
                break;
            case "百度":
                map = baiduLanguages;
                break;
            // The empty default leaves map holding the empty instance created above. Adding a new
            // service means adding a case here and a matching static table; otherwise its name
            // silently yields an empty map.
            default:
        }
        // For a known name this returns a reference to the shared static map. Callers that want to
        // change entries for their own use need to copy it first, or every other caller sees the
        // change.
        return map;
    }

}
