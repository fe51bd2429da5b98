/*
 * Lets PermissionAspect run getReadLogsPermission's body from the prompt's button: run ignores its
 * argument and hands state[0], the JoinPoint, to readLogsBody.
 */
package com.altetor.gglibrary.permission;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PermissionUtil$ReadLogsClosure extends AroundClosure {
   public PermissionUtil$ReadLogsClosure(Object[] state) {
      super(state);
   }

   @Override
   public Object run(Object[] state) {
      PermissionUtil.readLogsBody((JoinPoint)this.state[0]);
      return null;
   }
}
