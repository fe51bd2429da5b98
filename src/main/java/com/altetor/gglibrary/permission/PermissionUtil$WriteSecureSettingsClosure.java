/*
 * Lets PermissionAspect run getWriteSecureSettingsPermission's body later: run ignores its
 * argument and hands state[0], the stored JoinPoint, to writeSecureSettingsBody.
 */
package com.altetor.gglibrary.permission;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PermissionUtil$WriteSecureSettingsClosure extends AroundClosure {
   public PermissionUtil$WriteSecureSettingsClosure(Object[] state) {
      super(state);
   }

   @Override
   public Object run(Object[] state) {
      PermissionUtil.writeSecureSettingsBody((JoinPoint)this.state[0]);
      return null;
   }
}
