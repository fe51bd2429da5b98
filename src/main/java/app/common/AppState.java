/*
 * Process-wide holder for an AppContext and window layout params, reached through a lazily created
 * shared instance. ProtectorDialog reads its layout params from here and then changes that same
 * object.
 */
package app.common;

import android.view.WindowManager;

public class AppState {
	public static AppState instance;
	private AppContext appContext;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * Creates the instance on the first call. The field is public, so code that assigns it
	 * directly changes what later calls return.
	 */
	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}

	public AppContext getAppContext() {
		return this.appContext;
	}

	public WindowManager.LayoutParams getLayoutParams() {
		return this.layoutParams;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
		this.layoutParams = layoutParams;
	}
}
