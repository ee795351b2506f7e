/*
 * Flags `this.name` reads inside non-arrow functions that sit within a class but are not its
 * members, where the name matches a member of that class, since such a function gets its own
 * `this` at call time. The visitor sends function expressions and non-member function declarations
 * to `process`. `process` finds the enclosing class and skips functions whose `this` type is
 * declared. It then gathers the class's member names and walks the function body, reporting each
 * matching `this`-qualified reference.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

public class JSPotentiallyInvalidUsageOfClassThisInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.potentially.invalid.usage.of.class.this.inspection.name");
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
        if (node.isArrowFunction()) { // arrow functions keep the enclosing this
          return;
        }
        process(node);
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
        final PsiElement parent = JSUtils.getMemberContainingClass(node);
        if (parent != null || node.isArrowFunction()) {
          // class members themselves are skipped, only functions nested in a class are checked
          return;
        }

        process(node);
      }

      private void process(@NotNull JSFunction function) {
        // Uses the context chain rather than only the parent chain; with no class in context there
        // is nothing to compare against, so nothing is reported.
        JSClass clazz = PsiTreeUtil.getContextOfType(function, JSClass.class);
        //noinspection ConstantConditions
        if (clazz == null) return;
        // A documentation-declared context type states what `this` is, so the function's `this` is
        // taken as intended.
        if (JSDocumentationUtils.findContextType(function) != null) return;
        // A TypeScript `this` parameter likewise declares the receiver type explicitly, so such
        // functions are skipped.
        if (DialectDetector.isTypeScript(function) && TypeScriptPsiUtil.getThisParameter(function) != null) return;

        // Only named members count. The set gives constant-time lookups per `this` reference, and
        // duplicate names such as getter/setter pairs collapse into one entry.
        Set<String> fieldNames = StreamSupport.stream(clazz.getMembers().spliterator(), false)
          .filter(m -> m instanceof JSNamedElement)
          .map(m -> ((JSNamedElement)m).getName()).collect(Collectors.toSet());
        //noinspection ConstantConditions
        function.acceptChildren(new JSRecursiveWalkingElementSkippingNestedFunctionsVisitor() {
          @Override
          public void visitJSThisExpression(final JSThisExpression node) {
            final PsiElement parent = node.getParent();
            //noinspection ConstantConditions
            if (!(parent instanceof JSReferenceExpression) || ((JSReferenceExpression)parent).getQualifier() != node) {
              return;
            }
            //noinspection ConstantConditions
            final String name = ((JSReferenceExpression)parent).getReferenceName();
            // Example: a class with member `count` containing `function () { return this.count; }`
            // gets a report on `this.count`, while `this.other` is left alone.
            if (name != null && fieldNames.contains(name)) {
              holder.registerProblem(parent, JSBundle.message("javascript.potentially.invalid.usage.of.class.this"));
            }
          }
        });
      }
    };
  }
}
