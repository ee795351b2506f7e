/*
 * Tests classes for being public and deriving from a base class given by qualified name. The base
 * class is resolved on the first test and kept, a failed lookup included, so later tests never
 * query the resolver again. If it is not found, every class is rejected. Otherwise the base class
 * itself passes only when the constructor asked for it, and any other public class passes when the
 * inheritance utility finds the base among its ancestors within the scope.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accepts the public classes that extend or implement a base class given by its qualified name,
 * e.g. the classes that may stand where ActionScript metadata expects a subclass of
 * {@code flash.events.Event}.
 */
public class PublicInheritorFilter implements Condition<JSClass> {
  @NotNull private final Project myProject;
  @NotNull private final String myBaseClassFqn;
  @NotNull private final GlobalSearchScope myScope;
  private final boolean myAcceptBaseClass;
  private volatile JSClass myBaseClass;
  /**
   * Marks the lookup as done, so that a null base class means "not found" rather than "not yet
   * looked up".
   */
  private volatile boolean myBaseClassLookedUp;

  /**
   * @param acceptBaseClass whether the base class itself passes
   */
  public PublicInheritorFilter(@NotNull final Project project,
                               @NotNull final String baseClassFqn,
                               @NotNull final GlobalSearchScope scope,
                               final boolean acceptBaseClass) {
    myProject = project;
    myBaseClassFqn = baseClassFqn;
    myScope = scope;
    myAcceptBaseClass = acceptBaseClass;
  }

  @Override
  public boolean value(final JSClass aClass) {
    if (aClass == null || aClass.getAccessType() != JSAttributeList.AccessType.PUBLIC) return false;
    final JSClass baseClass = getBaseClass();
    if (baseClass == null) return false;
    // Decided here, before the inheritance query, so that the flag alone settles whether the base
    // class itself passes.
    if (aClass.isEquivalentTo(baseClass)) return myAcceptBaseClass;
    return JSInheritanceUtil.isParentClass(aClass, baseClass, true, myScope);
  }

  @Nullable
  private JSClass getBaseClass() {
    if (!myBaseClassLookedUp) {
      // A disposed project skips the resolver and counts as not found, and the flag set below
      // keeps that result for every later test.
      final PsiElement found = myProject.isDisposed() ? null : JSClassResolver.getInstance().findClassByQName(myBaseClassFqn, myScope);
      myBaseClass = found instanceof JSClass ? (JSClass)found : null;
      // Set after myBaseClass, so a thread that reads the flag as true also reads the class stored
      // before it.
      myBaseClassLookedUp = true;
    }
    return myBaseClass;
  }
}
