/*
 * Adds a missing name as a new parameter of the innermost enclosing function. JSParameterInserter
 * places the parameter and reports whether it must be optional. The parameter text is the name,
 * with ":type" appended in TypeScript or ECMA4 when the usage has an expected type, and with "?"
 * after the name in TypeScript when the parameter must be optional.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a missing name as a parameter of the function the usage is in, after its last plain
 * parameter; in a dialect with types the parameter gets the type the usage expects.
 */
public class CreateJSParameterIntentionAction extends BaseCreateFix {
  /**
   * Used both as the parameter name and in the displayed text.
   */
  @NotNull private final String myReferencedName;

  public CreateJSParameterIntentionAction(@NotNull String referencedName) {
    myReferencedName = referencedName;
  }

  @NotNull
  @Override
  public String getName() {
    return "Create parameter '" + myReferencedName + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("javascript.create.variable.intention.family");
  }

  @Override
  protected boolean isAvailable(Project project, PsiElement element, Editor editor, PsiFile file) {
    // The fix is offered only inside a function; applyFix repeats the same lookup.
    return PsiTreeUtil.getParentOfType(element, JSFunction.class) != null;
  }

  @Override
  protected void applyFix(Project project, PsiElement psiElement, PsiFile file, @Nullable Editor editor) {
    final JSFunction function = PsiTreeUtil.getParentOfType(psiElement, JSFunction.class);
    if (function == null) return;
    final JSParameterInserter inserter = JSParameterInserter.build(function);
    // If no inserter can be built for this function, nothing is changed.
    if (inserter == null) return;

    String parameterText = myReferencedName;
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(function);
    // The false argument lets the element itself count when it is the reference.
    final JSReferenceExpression reference = PsiTreeUtil.getParentOfType(psiElement, JSReferenceExpression.class, false);
    if (dialect != null && (dialect.isTypeScript || dialect.isECMA4) && reference != null) {
      final JSType expected = JSDialectSpecificHandlersFactory.findExpectedType(reference);
      // The type is added only when the usage has an expected type; otherwise the parameter is
      // left untyped.
      if (expected != null) parameterText += ":" + getTypeText(expected, function);
    }
    // After an optional parameter, the new one must be optional too.
    final boolean optional = inserter.mustBeOptional();
    // The "?" goes right after the name and before any type, so "count:number" becomes
    // "count?:number" and "count" becomes "count?". ECMA4 only receives the optional flag.
    if (optional && dialect != null && dialect.isTypeScript) parameterText = myReferencedName + "?" + parameterText.substring(myReferencedName.length());
    inserter.doInsert(parameterText, optional, "undefined");
  }
}
