/*
 * Flags return statements in JavaScript functions treated as constructors when the returned
 * expression has a primitive, null or undefined type, and offers a fix that documents that type as
 * the function's return type. The visitor filters by dialect, function kind, constructor
 * heuristics and a declared return type before it computes the expression's type. The type text is
 * taken when the problem is registered and carried in the fix. The fix then finds the same
 * enclosing function from the problem element and writes a return tag into its doc comment.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSConstructorReturnsPrimitiveInspection extends JSInspection {
  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.constructor.returns.primitive.inspection.name");
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, final @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSReturnStatement(JSReturnStatement node) {
        // Only the JavaScript dialect is checked; when no dialect is detected the check still goes
        // on.
        final DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(node);
        if (optionHolder != null && !optionHolder.isJavaScript()) return;

        super.visitJSReturnStatement(node);

        // lambda functions can return primitive types
        final JSFunction function = PsiTreeUtil.getParentOfType(node, JSFunction.class);
        // Uses the nearest enclosing function; a return outside any function is ignored.
        if (function == null || function.isArrowFunction()) return;

        // Class methods other than the constructor, and getters, are not constructors, so their
        // returns are ignored.
        if (JSClassUtils.isClassMember(function) && !function.isConstructor()) return;
        if (function.isGetProperty()) return;

        String functionName = function.getName();
        // Continues only if the function is recognized as a constructor by its definition or by
        // its name.
        if (!JSSymbolUtil.isDefinitelyConstructor(function) && !JSSymbolUtil.isConstructorName(functionName)) return;

        // A declared return type is taken as intended, so nothing is reported.
        if (function.hasExplicitlyDeclaredReturnType()) {
          return;
        }

        JSExpression returnType = node.getExpression();
        // The type is expanded and simplified so the instanceof checks below see the resulting
        // type rather than a wrapper around it.
        final JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getElementJSType(returnType, false));
        // Primitive types count only when isPrimitive() holds, while null and undefined types
        // always count; for example, `return 5;` inside `function Foo()` yields number and is
        // reported with the fix text number.
        if (type instanceof JSPrimitiveType && ((JSPrimitiveType)type).isPrimitive() || type instanceof JSNullType || type instanceof JSUndefinedType) {
          holder.registerProblem(node,
                                 JSBundle.message("js.constructor.returns.primitive.inspection.problem"),
                                 new SetJSDocReturnTypeFix(type.getTypeText(JSType.TypeTextFormat.CODE)));
        }
      }
    };
  }

  /**
   * Holds the type text captured at report time, which is used both in the fix name and in the tag
   * it writes.
   */
  private static class SetJSDocReturnTypeFix implements LocalQuickFix {
    private final String myType;

    private SetJSDocReturnTypeFix(String type) {
      myType = type;
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return JSBundle.message("js.constructor.returns.primitive.inspection.quickfix", myType);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement el = descriptor.getPsiElement();
      final JSFunction function = PsiTreeUtil.getParentOfType(el, JSFunction.class);

      if (function != null) {
        // Builds one tag from the captured type, for example "return {number}", and creates or
        // updates the function's doc comment with it.
        final List<String> tagsToCreate = Collections.singletonList("return {" + myType + "}");
        JSDocumentationUtils.createOrUpdateTagsInDocComment(function, tagsToCreate, null, null);
      }
    }
  }
}
