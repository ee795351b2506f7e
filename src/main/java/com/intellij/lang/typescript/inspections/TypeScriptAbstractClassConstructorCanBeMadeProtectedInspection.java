/*
 * Reports a public constructor of an abstract TypeScript class and offers a quick fix that makes
 * it protected. For each function declaration, the visitor checks that it is a constructor in
 * TypeScript code and belongs to a class. It also requires no access modifier or an explicit
 * public one, and an abstract class. It then requires every direct subclass to declare its own
 * constructor before registering the problem on the constructor's name.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TypeScriptAbstractClassConstructorCanBeMadeProtectedInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    String message = JSBundle.message("typescript.abstract.class.constructor.can.be.made.protected");
    if (message == null) {
      reportNull(0);
    }
    return message;
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    HighlightDisplayLevel weakWarning = HighlightDisplayLevel.WEAK_WARNING;
    if (weakWarning == null) {
      reportNull(1);
    }
    return weakWarning;
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    if (holder == null) {
      reportNull(2);
    }
    if (session == null) {
      reportNull(3);
    }
    final JSElementVisitor result = new JSElementVisitor() {
      @Override
      public void visitJSFunctionDeclaration(final JSFunction node) {
        // The checks run in sequence, and any failing one ends the visit with no report.
        if(!node.isConstructor()) return;
        if (!DialectDetector.isTypeScript(node)) return;

        final JSClass containingClass = JSUtils.getMemberContainingClass(node);
        if (containingClass == null) return;
        final JSAttributeList list = node.getAttributeList();
        // A missing attribute list counts as public; a list whose access type is anything other
        // than PUBLIC stops the check.
        if (list != null && list.getAccessType() != JSAttributeList.AccessType.PUBLIC) return;
        if(!TypeScriptPsiUtil.isAbstractElement(containingClass)) return;
        final PsiElement nameIdentifier = node.getNameIdentifier();
        // The problem is anchored on the name identifier, so a constructor without one cannot be
        // reported.
        if(nameIdentifier == null) return;
        // The return inside the loop leaves the whole visit method, so one inheritor lacking a
        // constructor suppresses the report. A class with no direct subclasses skips the loop and
        // is reported.
        for (JSClass jsClass : JSInheritanceUtil.findDirectSubClasses(containingClass, true)) {
          final JSFunction classConstructor = jsClass.getConstructor();
          // skip when some direct inheritor declares no constructor of its own
          if (classConstructor == null) return;
        }
        // The fix from JSFixFactory changes this constructor's access to PROTECTED.
        holder.registerProblem(nameIdentifier, getDisplayName(),
                               JSFixFactory.getInstance().changeConstructorAccessRightsFix(node, JSAttributeList.AccessType.PROTECTED));
      }
    };
    if (result == null) {
      reportNull(4);
    }
    return result;
  }

  /**
   * Indices 0, 1 and 4 are the non-null returns of getDisplayName, getDefaultLevel and
   * createVisitor, thrown as IllegalStateException. Indices 2 and 3 are the holder and session
   * parameters of createVisitor, thrown as IllegalArgumentException.
   */
  private static void reportNull(int n) {
    String format;
    switch (n) {
      default:
        format = "@NotNull method %s.%s must not return null";
        break;
      case 2:
      case 3:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    Object[] args;
    switch (n) {
      default:
        args = new Object[2];
        break;
      case 2:
      case 3:
        args = new Object[3];
        break;
    }
    switch (n) {
      default:
        args[0] = "com/intellij/lang/typescript/inspections/TypeScriptAbstractClassConstructorCanBeMadeProtectedInspection";
        break;
      case 2:
        args[0] = "holder";
        break;
      case 3:
        args[0] = "session";
        break;
    }
    switch (n) {
      default:
        args[1] = "getDisplayName";
        break;
      case 1:
        args[1] = "getDefaultLevel";
        break;
      case 2:
      case 3:
        args[1] = "com/intellij/lang/typescript/inspections/TypeScriptAbstractClassConstructorCanBeMadeProtectedInspection";
        break;
      case 4:
        args[1] = "createVisitor";
        break;
    }
    switch (n) {
      default:
        break;
      case 2:
      case 3:
        args[2] = "createVisitor";
        break;
    }
    String exceptionMessage = String.format(format, args);
    switch (n) {
      default:
        throw new IllegalStateException(exceptionMessage);
      case 2:
      case 3:
        throw new IllegalArgumentException(exceptionMessage);
    }
  }
}
