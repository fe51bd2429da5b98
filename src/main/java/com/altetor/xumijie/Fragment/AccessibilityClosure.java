/*
 * Carries a settings instance and its join point so the permission aspect can later resume the
 * accessibility-opening call through run.
 */
package com.altetor.xumijie.Fragment;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AccessibilityClosure extends AroundClosure {
	public AccessibilityClosure(Object[] args) {
		super(args);
	}

	@Override
	public java.lang.Object run(Object[] args) {
		Object[] state = this.state;
		FragmentSettings.runAccessibilityOpener((FragmentSettings)state[0],(JoinPoint)state[1]);
		return null;
	}
}
