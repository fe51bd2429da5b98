/*
 * Stand-in for the jieba-android library's JiebaSegmenter (jackmego.com.jieba_android), which no
 * package registry serves: the entry points the app calls, handing the segmentation itself on to
 * com.huaban:jieba-analysis and its bundled dictionary.
 */
package jackmego.com.jieba_android;

import android.content.Context;

import java.util.ArrayList;

public class JiebaSegmenter {
    private static volatile JiebaSegmenter singleton;

    private final com.huaban.analysis.jieba.JiebaSegmenter segmenter = new com.huaban.analysis.jieba.JiebaSegmenter();

    /** Loads the dictionary ahead of the first use, off the calling thread. */
    public static void init(Context context) {
        new Thread(JiebaSegmenter::getJiebaSegmenterSingleton).start();
    }

    /** The one segmenter; the first call loads the dictionary if init has not. */
    public static JiebaSegmenter getJiebaSegmenterSingleton() {
        if (singleton == null) {
            synchronized (JiebaSegmenter.class) {
                if (singleton == null) {
                    singleton = new JiebaSegmenter();
                }
            }
        }
        return singleton;
    }

    /** The words of the text in their order, trimmed, blank pieces left out. */
    public ArrayList<String> getDividedString(String text) {
        ArrayList<String> words = new ArrayList<>();
        for (String word : segmenter.sentenceProcess(text)) {
            if (!word.trim().isEmpty()) {
                words.add(word.trim());
            }
        }
        return words;
    }
}
