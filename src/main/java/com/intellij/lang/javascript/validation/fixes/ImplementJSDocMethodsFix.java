/*
 * Adds stub implementations of the listed methods to a class described with JSDoc. When the
 * reported element sits inside a class, each stub is parsed inside a throwaway "class A" and its
 * function is added to that class. Otherwise each stub becomes a "Name.prototype.method =
 * function(...) {...}" statement inserted after the statement that holds the reported element.
 * Both forms use appendParametersAndBody, so the parameter list and the default return are written
 * the same way.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.highlighting.JSMethodToImplement;
import com.intellij.lang.javascript.psi.JSStatementList;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the methods a class documented with JSDoc is missing: as members of an ES6 class, or
 * as assignments to the prototype of the class, after the statement that declares it.
 */
public class ImplementJSDocMethodsFix implements LocalQuickFix {
  @NotNull private final String myClassName;
  @NotNull private final List<JSMethodToImplement> myMethods;

  public ImplementJSDocMethodsFix(@NotNull String className, @NotNull Map<JSMethodToImplement.MethodKey, JSMethodToImplement> methods) {
    myClassName = className;
    // The methods are copied from the map's values in the map's iteration order, which is the
    // order the stubs are added in.
    myMethods = new ArrayList<>(methods.values());
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Implement methods";
  }

  /**
   * The text of the method as a member of a class: "name(parameters) {body}", with "get", "set",
   * "async" or "*" as the method needs.
   */
  @NotNull
  public static String formatFunction(@NotNull PsiElement context, @NotNull Project project, @NotNull JSMethodToImplement method) {
    final StringBuilder text = new StringBuilder();
    // "async" comes before "get" or "set", so an async generator named "run" starts as "async
    // *run".
    if (method.isAsync()) text.append("async ");
    if (method.isGetAccessor()) text.append("get ");
    else if (method.isSetAccessor()) text.append("set ");
    if (method.isGenerator()) text.append('*');
    text.append(method.getName());
    appendParametersAndBody(text, context, method);
    return text.toString();
  }

  private static void appendParametersAndBody(@NotNull StringBuilder text, @NotNull PsiElement context, @NotNull JSMethodToImplement method) {
    // A missing parameter list gives "()".
    text.append('(').append(StringUtil.notNullize(method.getParameterList())).append(") {\n");
    // Setters never get a return statement, and a method with no return type gets an empty body.
    // Otherwise the body returns the default value of the return type, followed by the semicolon
    // the code style asks for.
    if (!method.isSetAccessor() && method.getReturnType() != null) {
      text.append("return ").append(JSTypeUtils.defaultValueOfType(method.getReturnType())).append(JSCodeStyleSettings.getSemicolon(context));
    }
    text.append("\n}");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    if (element == null) return;
    // The search is not strict, so the reported element may itself be the class.
    final JSClass jsClass = PsiTreeUtil.getParentOfType(element, JSClass.class, false);
    if (jsClass != null) {
      for (JSMethodToImplement method : myMethods) {
        // Each stub is parsed as the only function of a throwaway class, so the function taken
        // from it is a class member and not a standalone declaration.
        BaseCreateMembersFix.addMethodToClassWithoutAnchor(jsClass, null, JSPsiElementFactory.createJSClass(
          "class A {" + formatFunction(jsClass, project, method) + "}", jsClass).getFunctions()[0], null);
      }
      return;
    }
    // A class declared by a function gets its methods assigned to the prototype, after the
    // declaring statement.
    PsiElement statement = element;
    // Climbs until the parent is the file or a statement list, or there is no parent, so the stubs
    // go beside the declaring statement and not inside an expression.
    while (statement.getParent() != null && !(statement.getParent() instanceof PsiFile) &&
           !(statement.getParent() instanceof JSStatementList)) {
      statement = statement.getParent();
    }
    final String semicolon = JSCodeStyleSettings.getSemicolon(element);
    PsiElement anchor = statement;
    for (JSMethodToImplement method : myMethods) {
      final StringBuilder text = new StringBuilder(myClassName).append(".prototype.").append(method.getName()).append(" = ");
      if (method.isAsync()) text.append("async ");
      text.append("function");
      if (method.isGenerator()) text.append('*');
      appendParametersAndBody(text, element, method);
      text.append(semicolon);
      // Each statement is added after the one added before it, so the stubs keep the list's order.
      // For class "Foo" and an async method "load" the text is "Foo.prototype.load = async
      // function(...) {...}" plus the semicolon.
      anchor = anchor.getParent().addAfter(JSPsiElementFactory.createJSStatement(text.toString(), element), anchor);
    }
  }
}
