/*
 * Theme style resource ids; SplashDialog builds its dialog with splashTheme.
 */
package app.common;

import com.altetor.xumijie.R;

public final class StyleIds {
    public static final int splashTheme = R.style.SplashDialogTheme;
    public static final int eyeTheme = 2131820987;
}
