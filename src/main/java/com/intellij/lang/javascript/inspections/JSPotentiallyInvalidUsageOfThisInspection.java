/*
 * Reports `this.name` uses inside functions nested in another function, where the inner function
 * likely has a different `this` than the outer one. Every function expression, and each function
 * declaration not placed directly in a class, is handled in turn as the outer function. For each,
 * the names the outer body reads through `this` are gathered first. A recursive walk then tracks
 * the current nested function, whether it shares the outer `this`, and whether its `this` type is
 * declared, saving and restoring that state around each nested function. `shouldReportThis` and
 * `isSameThisAsBefore` decide the individual cases.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSPotentiallyInvalidUsageOfThisInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.potentially.invalid.usage.of.this.inspection.name");
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      // Nested function expressions are also processed as outer functions themselves, so one
      // `this` can be reached from several outer functions; this set, kept for the visitor's
      // lifetime, allows a single report per expression.
      private final Set<JSThisExpression> processedExpressions = new HashSet<>();
      
      @Override
      public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
        process(node);
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
        final PsiElement parent = JSResolveUtil.findParent(node);
        if (parent instanceof JSClass) {
          // functions declared directly in a class are skipped
          return;
        }

        process(node);
      }

      private void process(@NotNull JSFunction function) {
        final Set<String> referencedFields = getReferencedFields(function);

        function.acceptChildren(
          new JSRecursiveElementVisitor() {
            // The function whose body is currently being walked. It starts as the outer function,
            // so `this` directly in the outer body never fails the `fun != function` test and is
            // never reported.
            JSFunction fun = function;
            boolean sameThis, myThisTypeExplicitlyDeclared;

            @Override
            public void visitJSThisExpression(JSThisExpression node) {
              // Reports only inside a nested function whose `this` differs from the outer one and
              // has no declared type, and only when the reference is tied to the outer function.
              if (fun != function &&
                  !sameThis && !myThisTypeExplicitlyDeclared &&
                  shouldReportThis(node, referencedFields, function)) {
                if (processedExpressions.add(node)) {
                  holder.registerProblem(node, JSBundle.message("javascript.potentially.invalid.usage.of.this"));
                }
              }
            }

            @Override
            public boolean visitAsFunction(JSFunction function) {
              // Each nested function is routed through `proceedFun`, so the tracking state is
              // switched for its subtree.
              proceedFun(function);
              return true;
            }

            private void proceedFun(JSFunction node) {
              final JSFunction prev = fun;
              final boolean sameThisSave = sameThis;
              final boolean thisTypeExplicitlyDeclaredSave = myThisTypeExplicitlyDeclared;
              fun = node;
              // An arrow function inherits `sameThis` from the nested function around it. An arrow
              // directly inside the outer function goes through `isSameThisAsBefore`, which
              // returns true for arrows. Example: in `outer(){ setTimeout(function(){ a.map(() =>
              // this.x) }) }` the arrow keeps the inner function's false, so `this.x` is reported.
              sameThis = node.isArrowFunction() && prev != function ? sameThis : isSameThisAsBefore(node);
              myThisTypeExplicitlyDeclared = isThisTypeExplicitlyDeclared(node);
              // Children are walked with the new state; the restores below let siblings after this
              // function see the enclosing function's state again.
              super.visitJSElement(node);
              fun = prev;
              sameThis = sameThisSave;
              myThisTypeExplicitlyDeclared = thisTypeExplicitlyDeclaredSave;
            }
          }
        );
      }
    };
  }

  private static boolean isThisTypeExplicitlyDeclared(@NotNull JSFunction node) {
    return JSDocumentationUtils.findContextType(node) != null ||
           TypeScriptPsiUtil.getThisParameter(node) != null;
  }

  /**
   * Decides the report for one `this` inside a differently bound nested function. The name must
   * appear among the outer function's `this` reads or resolve into the outer function's namespace.
   * It is then suppressed if the context resolver still maps this `this` to the outer function.
   */
  private static boolean shouldReportThis(@NotNull JSThisExpression node, @NotNull Set<String> referencedFields, @NotNull JSFunction outerFunction) {
    PsiElement parent = node.getParent();
    // Only member accesses such as `this.x` are considered.
    if (!(parent instanceof JSReferenceExpression)) return false;
    final String referencedName = ((JSReferenceExpression)parent).getReferenceName();
    boolean referenceInClass = referencedName != null && referencedFields.contains(referencedName);

    // This may be null. In that case only the field set can make the reference count, and the
    // context-resolver check below cannot suppress it.
    JSQualifiedNameImpl outerFunctionQName = JSQualifiedNameImpl.fromQualifiedNamedElement(outerFunction);
    if (!referenceInClass) {
      final PsiElement resolve = ((JSReferenceExpression)parent).resolve();
      // Example: with outer function `Foo`, `this.bar` resolving to an element whose namespace is
      // `Foo` counts even if `Foo`'s body never reads `this.bar`.
      if (resolve instanceof JSPsiElementBase &&
          outerFunctionQName != null && outerFunctionQName.equals(((JSPsiElementBase)resolve).getNamespace())) {
        referenceInClass = true;
      }
    }

    if (!referenceInClass) return false;

    // If the resolver says this `this` is the outer function's context, the nested function is
    // treated as sharing it and nothing is reported.
    JSNamespace result = JSContextResolver.resolveContext(node);
    final boolean sameThisReportedByContextResolver = result != null && outerFunctionQName != null &&
                                                      outerFunctionQName.equals(result.getQualifiedName());
    return !sameThisReportedByContextResolver;
  }

  @NotNull
  private static Set<String> getReferencedFields(@NotNull JSFunction function) {
    // Collects names read as `this.name` in the outer function's own scope.
    final Set<String> referencedFields = new THashSet<>();
    
    SyntaxTraverser
      .psiTraverser(function)
      .forceIgnore(e -> e instanceof JSFunction && !((JSFunction) e).isArrowFunction())
      .filter(JSThisExpression.class)
      .forEach(node -> {
        final PsiElement parent = node.getParent();
        if (parent instanceof JSReferenceExpression) {
          final String referencedName = ((JSReferenceExpression)parent).getReferenceName();
          if (referencedName != null) {
            referencedFields.add(referencedName);
          }
        }
      });
    
    return referencedFields;
  }

  /**
   * Decides whether a nested function is called with the outer `this`. It answers true for arrow
   * functions, for functions assigned to `this.x`, for functions passed with `this` as the next
   * argument or to a method called on `this`, for `.bind(this)`, and for calls whose function type
   * declares a matching `this` type.
   */
  private static boolean isSameThisAsBefore(@NotNull JSFunction node) {
    final PsiElement parent = JSPsiImplUtils.getNonParenthesizeParent(node);
    if (node.isArrowFunction()) {
      return true;
    }
    if (parent instanceof JSAssignmentExpression) {
      JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();
      // Unwraps a definition so that `this.handler = function(){}` is seen as a reference
      // qualified by `this`.
      if (lOperand instanceof JSDefinitionExpression) {
        lOperand = ((JSDefinitionExpression)lOperand).getExpression();
      }

      if (!(lOperand instanceof JSReferenceExpression) ||
          !(((JSReferenceExpression)lOperand).getQualifier() instanceof JSThisExpression)) {
        return false;
      }

      return true;
    }

    if (parent instanceof JSArgumentList) {
      final JSExpression[] arguments = ((JSArgumentList)parent).getArguments();
      final PsiFile containingFile = node.getContainingFile();

      // Finds the function's position among the arguments to inspect the argument after it, as in
      // `arr.forEach(function(){}, this)`.
      for (int i = 0; i < arguments.length; i++) {
        if (arguments[i] != node) continue;
        //noinspection ConstantConditions
        if (i + 1 < arguments.length) {
          JSExpression argument = arguments[i + 1];
          if (argument instanceof JSReferenceExpression) {
            PsiElement resolve = ((JSReferenceExpression)argument).resolve();
            // Follows a variable such as `var self = this` to its initializer, but only when the
            // variable is declared in the same file; then `forEach(fn, self)` counts as passing
            // `this`.
            if (resolve instanceof JSVariable && resolve.getContainingFile() == containingFile) {
              final JSExpression initializer = ((JSVariable)resolve).getInitializer();
              if (initializer != null) {
                argument = initializer;
              }
            }
          }

          if (argument instanceof JSThisExpression) {
            return true;
          }
        }
        // The function's own argument was found, so the remaining arguments are not scanned.
        break;
      }
      final PsiElement grandParent = parent.getParent();
      if (grandParent instanceof JSCallExpression) {
        JSExpression methodExpression = ((JSCallExpression)grandParent).getMethodExpression();
        if (methodExpression instanceof JSReferenceExpression &&
            ((JSReferenceExpression)methodExpression).getQualifier() instanceof JSThisExpression) {
          // this.callAsync(
          //   function()
          return true;
        }
      }
      return false;
    }

    if (parent instanceof JSReferenceExpression && parent.getParent() instanceof JSCallExpression) {
      JSCallExpression callExpression = (JSCallExpression)parent.getParent();
      String name = ((JSReferenceExpression)parent).getReferenceName();
      // Only `fn.bind(this)` with exactly one argument is accepted by this check; `fn.bind(this,
      // 1)` falls through to the type check below.
      if ("bind".equals(name)) {
        final JSExpression[] arguments = callExpression.getArguments();
        if (arguments.length == 1 && arguments[0] instanceof JSThisExpression) {
          return true;
        }
      }
      JSType exprType = JSResolveUtil.getExpressionJSType(callExpression);
      // For a union type each member is checked and a single matching function type is enough; a
      // non-union type is checked on its own.
      Iterable<JSType> types = exprType instanceof JSUnionType ? ((JSUnionType)exprType).getTypes() : Collections.singletonList(exprType);
      for (JSType type : types) {
        if (type instanceof JSFunctionTypeImpl) {
          final JSType thisType = ((JSFunctionTypeImpl)type).getThisType();
          // Compares the declared `this` type's text with the name used to start the hierarchy
          // search for the function.
          if (thisType != null && StringUtil.equals(thisType.getResolvedTypeText(), JSResolveUtil.getQNameToStartHierarchySearch(node))) {
            return true;
          }
        }
      }
    }

    return false;
  }
}
