/*
 * Holds one Android Context in a mutable field, set and read through plain accessors.
 */
package app.common;

import android.content.Context;

public class AppContext {
	private Context context;

	public Context getContext() {
		return this.context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
