/*
 * Keeps smart pointers to the "new" call and to the class, so both are found again at apply time.
 * Parameters come from ES6CreateClassOrInterfaceFix.buildParameters, which names them after the
 * arguments and types them in TypeScript. A throwaway class is parsed in the target class's
 * context only to obtain a ready constructor element, which is then added to the real class with
 * its first member passed along.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the constructor a class is missing for the arguments of a "new" expression; it is put
 * first in the class body.
 */
public class ES6CreateConstructorFix implements LocalQuickFix {
  @NotNull private final SmartPsiElementPointer<JSCallExpression> myCall;
  @NotNull private final SmartPsiElementPointer<JSClass> myClass;

  public ES6CreateConstructorFix(@NotNull JSCallExpression call, @NotNull JSClass jsClass) {
    final SmartPointerManager manager = SmartPointerManager.getInstance(call.getProject());
    myCall = manager.createSmartPsiElementPointer(call);
    myClass = manager.createSmartPsiElementPointer(jsClass);
  }

  @NotNull
  @Override
  public String getName() {
    final JSClass jsClass = myClass.getElement();
    // An empty name appears in the label when the class no longer exists.
    return "Create constructor in '" + (jsClass != null ? jsClass.getName() : "") + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Create constructor";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSCallExpression call = myCall.getElement();
    final JSClass jsClass = myClass.getElement();
    // If either the call or the class is gone the fix does nothing.
    if (call == null || jsClass == null) return;
    final String parameters = ES6CreateClassOrInterfaceFix.buildParameters(call.getArguments(), call);
    // "class A" only carries the constructor: for "new Foo(x, y)" it parses "class A
    // {constructor(x, y) {\n}}", takes its constructor and discards the rest.
    final JSFunction constructor = JSPsiElementFactory.createJSClass("class A {constructor(" + parameters + ") {\n}}", jsClass).getConstructor();
    if (constructor == null) return;
    final Iterator<? extends JSElement> members = jsClass.getMembers().iterator();
    // The first existing member, or null for an empty body, is handed to
    // addMethodToClassWithoutAnchor together with the constructor.
    BaseCreateMembersFix.addMethodToClassWithoutAnchor(jsClass, null, constructor, members.hasNext() ? members.next() : null);
  }
}
