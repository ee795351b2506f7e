/*
 * Flags suspicious constructor use in three places: a `new` expression and a `X.prototype` access
 * whose name the configured rule treats as not a constructor, and a plain call without `new` of a
 * function that looks like a constructor, which gets a fix prepending `new`. Each visit first
 * filters through mayHaveProblem, which resolves the reference and exempts parameters, function
 * expressions, classes, functions with declared return types, a few built-ins and references
 * qualified by a variable or `this`. getConstructorProblemKey then picks the message from the
 * first letter of the name and the public option field, which the options panel binds by its name.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.codeStyle.CodeStyleManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class JSPotentiallyInvalidConstructorUsageInspection extends JSInspection {
  /**
   * The options panel binds this field through the string
   * "myConsiderUppercaseFunctionsToBeConstructors", so renaming it detaches the checkbox; it
   * defaults to true.
   */
  public boolean myConsiderUppercaseFunctionsToBeConstructors = true;

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.potentially.invalid.constructor.usages.inspection.name");
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitJSNewExpression(final JSNewExpression node) {
        if (mayHaveProblem(node)) {
          // The cast cannot fail here because mayHaveProblem(node) returns true only when the
          // method expression is a reference.
          final JSReferenceExpression methodRefExpr = (JSReferenceExpression)node.getMethodExpression();
          final String name = methodRefExpr == null ? null :
                              methodRefExpr.getReferenceName();
          if (!StringUtil.isEmpty(name)) {
            // A null key means the name fits the configured rule and nothing is reported.
            final String messageKey = getConstructorProblemKey(methodRefExpr, name);
            if (messageKey != null) {
              final PsiElement element = methodRefExpr.getReferenceNameElement();
              // The name token is highlighted when present, otherwise the whole reference.
              holder.registerProblem(element != null? element:methodRefExpr, JSBundle.message(messageKey));
            }
          }
        }
      }

      @Override
      public void visitJSCallExpression(JSCallExpression node) {
        if (mayHaveProblem(node)) {
          if (!JSInheritedLanguagesHelper.constructorCallWithoutNewActual(node)) {
            return;
          }
          JSReferenceExpression methodRefExpr = (JSReferenceExpression)node.getMethodExpression();

          // Qualified calls such as `a.Foo()` are never reported by this check; only a bare name
          // is examined.
          if (methodRefExpr == null || methodRefExpr.getQualifier() != null) {
            return;
          }

          final String name = methodRefExpr.getReferenceName();
          if (!StringUtil.isEmpty(name) &&
              !"Object".equals(name) &&
              !"Boolean".equals(name) // Boolean() produces primitive
          ) {
            // An unresolved name, or one that does not lead to a function, ends the check without
            // a report.
            final JSFunction resolve = JSPsiImplUtils.getPossibleFunction(methodRefExpr.resolve());
            if (resolve == null) {
              return;
            }
            // Example: with the option on, `Point()` is a problem if Point is a capitalised
            // function whose body references `this`; a lowercase `point()` is a problem only if
            // isDefinitelyConstructor says so.
            boolean constructorProblem = (JSSymbolUtil.isConstructorName(name) &&
                                  myConsiderUppercaseFunctionsToBeConstructors && resolve.isReferencesThis()) ||
                                 JSSymbolUtil.isDefinitelyConstructor(resolve);

            // Either clearing condition wins over the heuristics above: a function that allows
            // calls without `new`, or one that declares a return type, is not reported.
            if (constructorProblem && resolve.constructorCanBeInvokedWithoutNew()) constructorProblem = false;
            if (constructorProblem && resolve.hasExplicitlyDeclaredReturnType()) constructorProblem = false;

            if (constructorProblem) {
              final InsertNewFix insertNewFix = new InsertNewFix(node);
              final PsiElement element = methodRefExpr.getReferenceNameElement();
              holder.registerProblem(
                element != null? element : methodRefExpr,
                JSBundle.message("javascript.constructor.call.without.new.message"),
                insertNewFix
              );
            }
          }
        }
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // Example: `foo.prototype` with the option on reaches getConstructorProblemKey for `foo`
        // and gets the lower-case-name message.
        if ("prototype".equals(node.getReferenceName())) {
          final JSExpression qualifier = node.getQualifier();


          if (qualifier instanceof JSReferenceExpression) {
            final JSReferenceExpression referenceExpression = (JSReferenceExpression)qualifier;

            final String name = referenceExpression.getReferenceName();

            // Here the reference's parent is the `prototype` access, not a call, so the
            // Number/String/Error exemption in mayHaveProblem does not apply.
            if (!StringUtil.isEmpty(name) && mayHaveProblem(referenceExpression)) {
              final String messageKey = getConstructorProblemKey(referenceExpression, name);
              if (messageKey != null) {
                final PsiElement element = referenceExpression.getReferenceNameElement();
                holder.registerProblem(element != null? element:referenceExpression, JSBundle.message(messageKey));
              }
            }
          }
        }
      }

      // Callees that are not references, such as `(f)()` or `f()()`, are never reported.
      private boolean mayHaveProblem(JSCallExpression node) {
        final JSExpression methodExpression = node.getMethodExpression();
        if (methodExpression instanceof JSReferenceExpression) {
          return mayHaveProblem((JSReferenceExpression)methodExpression);
        }
        return false;
      }

      private boolean mayHaveProblem(final JSReferenceExpression methodRefExpr) {
        PsiElement parent = methodRefExpr.getParent();
        // True when the reference sits directly under a call that is not a `new` expression;
        // several exemptions below apply only in that case.
        boolean isJustCallContext = parent instanceof JSCallExpression && !(parent instanceof JSNewExpression);

        if (isJustCallContext) {
          // Number(), String() and Error() may be called without new
          String name = methodRefExpr.getReferenceName();
          // Number and String are matched ignoring case, so `string()` is also exempt, while Error
          // must match exactly.
          if ("Number".equalsIgnoreCase(name) ||
              "String".equalsIgnoreCase(name) ||
              "Error".equals(name)
          ) {
            return false;
          }
        }


        // With several resolve results, the first one hitting an exemption returns false for the
        // whole reference; a reference with no usable results falls through to the qualifier
        // check.
        final ResolveResult[] resolveResults = methodRefExpr.multiResolve(false);
        for (ResolveResult r : resolveResults) {
          PsiElement elt = r.getElement();
          if (elt == null) continue;
          JSType type = null;

          // When the resolved element maps to a function item, that function is examined instead
          // of the element itself.
          JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(elt, methodRefExpr, true);
          if (functionItem != null) elt = functionItem;

          if (elt instanceof JSVariable) {
            if (elt instanceof JSParameter) return false; // better not check anything that we don't know
            // Variables are examined further only in ECMAScript L4 files, where their declared
            // type is checked after this chain of branches.
            if (!elt.getContainingFile().getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) return false;
            type = ((JSVariable)elt).getJSType();
          }
          else if (elt instanceof JSFunctionExpression) {
            return false;
          }
          else if (elt instanceof JSFunction) {
            PsiElement eltParent = elt.getContext();
            // Functions declared in a class, a package or at the top of an ECMAScript L4 file are
            // exempt only for plain calls; under `new` they continue to the checks below.
            if ((eltParent instanceof JSClass || eltParent instanceof JSPackageStatement ||
                 (eltParent instanceof JSFile && eltParent.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)))
                 && isJustCallContext
                ) {
              return false;
            }

            if (((JSFunction)elt).hasExplicitlyDeclaredReturnType()) {
              return false; // constructors don't declare a return type
            }
          }
          else if (elt instanceof JSClass) {
            return false;
          }

          if (type != null) {
            if (type instanceof JSPrimitiveFunctionType) {
              return false; // for example Function
            }

            // A variable whose type text is "Class" may legitimately be called or instantiated, so
            // it is exempt.
            if ("Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
              return false;
            }
          }
        }

        // walk up to the outermost qualifier
        PsiElement qualifier = methodRefExpr;
        // Example: for `a.b.Foo` the loop stops at `a`, whose getQualifier() is null.
        while (qualifier instanceof JSReferenceExpression) {
          JSExpression newQualifier = ((JSReferenceExpression)qualifier).getQualifier();
          if (newQualifier == null) break;
          qualifier = newQualifier;
        }

        // Continuing the example, if `a` resolves to a variable, the target is data of unknown
        // shape and is not reported; a `this.Foo` chain is also exempt, while a bare `Foo`
        // (qualifier is the reference itself) or any other root yields true.
        if (qualifier instanceof JSReferenceExpression && qualifier != methodRefExpr) {
          final PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();
          return !(resolve instanceof JSVariable);
        } else if (qualifier instanceof JSThisExpression) {
          return false;
        }
        return true;
      }
    };
  }


  /**
   * Requires a non-empty name, which every caller checks before calling; the first character
   * decides the lower-case case.
   */
  private String getConstructorProblemKey(JSReferenceExpression methodRefExpr, String name) {
    String messageKey = null;
    // Example with the option on: `new foo()` where foo is not definitely a constructor gives the
    // lower-case message, while `new Foo()` gives null.
    final boolean lowerCasedConstructorProblem = Character.isLowerCase(name.charAt(0)) &&
                    myConsiderUppercaseFunctionsToBeConstructors &&
                    !JSSymbolUtil.isDefinitelyConstructor(methodRefExpr.resolve());
    if (lowerCasedConstructorProblem) {
      messageKey = "javascript.constructor.with.lower.case.name.used.message";
    } else {
      // With the option off, any name not definitely a constructor, whatever its case, gets the
      // not-a-constructor message.
      boolean constructorProblem = (!myConsiderUppercaseFunctionsToBeConstructors)
          && !JSSymbolUtil.isDefinitelyConstructor(methodRefExpr.resolve());

      if (constructorProblem) {
        messageKey = "javascript.not.a.constructor.call.message";
      }
    }
    return messageKey;
  }

  public JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(
      JSBundle.message("javascript.assume.uppercase.functions.to.be.constructors"),
      this, "myConsiderUppercaseFunctionsToBeConstructors"
    );
  }

  /**
   * Fix for a call missing `new`, built around the call expression found by visitJSCallExpression.
   */
  private static class InsertNewFix extends FixAndIntentionAction {
    InsertNewFix(JSCallExpression node) {
      registerElementRefForFix(node, null);
    }

    @NotNull
    @Override
    public String getName() {
      return JSBundle.message("insert.new.keyword.fix.name");
    }

    @Override
    public boolean startInWriteAction() {
      // Replacing a PSI element changes the document, so the fix must run inside a write action.
      return true;
    }

    @Override
    protected void applyFix(Project project, PsiElement psiElement, PsiFile file, Editor editor) {
      CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(() -> {
        // Example: `Foo(1)` is rebuilt from its text as `new Foo(1)`, parsed as a JSNewExpression
        // and swapped in; the formatter is disabled so the text stays as typed instead of being
        // reformatted.
        psiElement.replace(JSPsiElementFactory.createJSExpression("new " + psiElement.getText(), psiElement, JSNewExpression.class));
      });
    }
  }
}
