/*
 * Holds string resource ids for the extractor's pages. They cover the app page's action and detail
 * texts, the image labels, and the title and message shown while an image search runs or after it
 * fails.
 */
package com.altetor.extractoruiapp;

import com.altetor.xumijie.R;

/**
 * String resources of the extractor's image and app pages.
 */
public final class StringIds {
    /**
     * These are the app page's texts: three action labels (export APK, details, uninstall), then
     * the labels for version, size, target and minimum SDK, and UID.
     */
    public static final int exportApk = R.string.extractor_export_apk;
    public static final int appDetails = R.string.extractor_app_details;
    public static final int uninstall = R.string.extractor_uninstall;
    public static final int appVersion = R.string.extractor_app_version;
    public static final int appSize = R.string.extractor_app_size;
    public static final int targetSdk = R.string.extractor_target_sdk;
    public static final int minSdk = R.string.extractor_min_sdk;
    public static final int appUid = R.string.extractor_app_uid;
    public static final int image_label = R.string.extractor_image_label;
    public static final int result_image_label = R.string.extractor_result_image_label;
    /**
     * Each title here is paired with a message, one pair for a search in progress and one for a
     * failed search.
     */
    public static final int searching_title = R.string.extractor_searching_title;
    public static final int searching_message = R.string.extractor_searching_message;
    public static final int search_failed_title = R.string.extractor_search_failed_title;
    public static final int search_failed_message = R.string.extractor_search_failed_message;
}
