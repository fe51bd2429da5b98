package com.altetor.gglibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets the "sdkParams" value that the image-search upload (graph.baidu.com/upload) must carry:
 * it loads the search page and takes the value the page embeds under that name.
 */
public class SdkParamsProvider {

    /**
     * The page that embeds sdkParams, under the image search's base address (the setting
     * imagesearch.host, which the upload reads too).
     */
    private static String pageUrl() {
        return System.getProperty("imagesearch.host", "https://graph.baidu.com") + "/pcpage/index?tpl_from=pc";
    }

    private static final Pattern SDK_PARAMS = Pattern.compile("sdkParams[\"']?\\s*[:=]\\s*[\"']([^\"']*)[\"']");

    public interface Callback {
        void onSdkParams(String sdkParams);
    }

    /**
     * Blocks until the page is read, then hands the value to callback on the calling thread.
     * Throws IOException when the page cannot be read or holds no sdkParams.
     */
    public static void request(Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String page;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            page = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        Matcher matcher = SDK_PARAMS.matcher(page);
        if (!matcher.find()) {
            throw new IOException("no sdkParams in " + pageUrl());
        }
        callback.onSdkParams(matcher.group(1));
    }
}
