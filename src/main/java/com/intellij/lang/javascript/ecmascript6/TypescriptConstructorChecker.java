/*
 * Adapts the JavaScript constructor checks to TypeScript. Overload declarations and ambient
 * classes skip the check, and the base constructor call must meet one more rule: when the
 * constructor has parameter properties or the class has any field with an initializer, the
 * statement holding the call must be the first element of the constructor body. Breaking that rule
 * registers an error on the call through the inherited problem reporter and makes the call
 * invalid.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.JSConstructorChecker;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypescriptConstructorChecker extends JSConstructorChecker {
  public TypescriptConstructorChecker(@NotNull JSAnnotatorProblemReporter problemReporter) {
    super(problemReporter);
  }

  @Override
  public void checkConstructor(@NotNull JSFunction constructor, @NotNull JSClass jsClass) {
    // Overload declarations return before any inherited check runs.
    if (constructor instanceof TypeScriptFunction && ((TypeScriptFunction)constructor).isOverloadDeclaration()) return;

    JSAttributeList list = jsClass.getAttributeList();
    // The ambient test runs only when the class has an attribute list; a class without one is
    // always checked.
    if (list != null) {
      if (TypeScriptPsiUtil.isAmbientDeclaration(jsClass)) return;
    }

    super.checkConstructor(constructor, jsClass);
  }

  @Override
  protected boolean isBaseConstructorCallValid(@NotNull JSFunction constructor,
                                               @NotNull JSClass jsClass,
                                               @Nullable JSCallExpression baseConstructorCall) {
    // The inherited rules come first; if they fail, the TypeScript ordering rule is not checked
    // and nothing more is reported here.
    if (!super.isBaseConstructorCallValid(constructor, jsClass, baseConstructorCall)) {
      return false;
    }
    boolean hasPropertyParameters = ContainerUtil.or(constructor.getParameterVariables(),
                                                     TypeScriptPsiUtil::isFieldParameter);
    boolean hasInitializedFields = ContainerUtil.or(jsClass.getFields(),
                                                    field -> field.getInitializer() != null);

    JSBlockStatement constructorBody = constructor.getBlock();
    JSStatement statement = PsiTreeUtil.getParentOfType(baseConstructorCall, JSStatement.class);

    // statement is null when there is no base call or the call is not inside a statement, and that
    // case is accepted.
    if (statement == null) {
      return true;
    }

    List<JSElement> constructorBodyDeclarations = PsiTreeUtil.getChildrenOfTypeAsList(constructorBody, JSElement.class);
    // indexOf gives -1 when the statement is not a direct child of the body, which also counts as
    // not first; for example constructor(private a) { foo(); super(); } gives index 1, so the
    // error is reported on the super call.
    int statementIndex = constructorBodyDeclarations.indexOf(statement);

    if ((hasInitializedFields || hasPropertyParameters) && (statementIndex != 0)) {
      String message = JSBundle.message("typescript.validation.message.base.constructor.must.be.first.statement");
      myProblemReporter.registerGenericError(baseConstructorCall, message);
      return false;
    }
    return true;
  }
}
