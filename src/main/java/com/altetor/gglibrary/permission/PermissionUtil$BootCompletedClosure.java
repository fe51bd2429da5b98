/*
 * Lets PermissionAspect run getBootCompletedPermission's body later: run ignores its argument and
 * passes state[0], the stored JoinPoint, to bootCompletedBody.
 */
package com.altetor.gglibrary.permission;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PermissionUtil$BootCompletedClosure extends AroundClosure {
   public PermissionUtil$BootCompletedClosure(Object[] state) {
      super(state);
   }

   @Override
   public Object run(Object[] state) {
      PermissionUtil.bootCompletedBody((JoinPoint)this.state[0]);
      return null;
   }
}
