/*
 * Builds the text of the extracted function's signature from the user's extract settings and the
 * placement context. getSignature fills a JSFunctionSignatureInfo through getSignatureInfo and
 * fill, then renders it with the generator against the context element. Generator, scope,
 * parameter and type steps are protected hooks that subclasses can replace. The base getStringType
 * yields no types, so this builder produces untyped parameters; getStringTypeImpl is a typed
 * variant available to subclasses.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.openapi.util.Couple;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtractedFunctionSignatureInfoBuilder {
  /**
   * One generator instance is shared by all builders unless getGenerator is overridden.
   */
  private static final JSFunctionSignatureGenerator JS_GENERATOR = new JSFunctionSignatureGenerator();

  @NotNull
  public String getSignature(@NotNull JSExtractFunctionSettings settings, JSSignatureContext context) {
    return getGenerator().getSignature(getSignatureInfo(settings, context), context.getContextElement()).toString();
  }

  protected JSFunctionSignatureGenerator getGenerator() {
    return JS_GENERATOR;
  }

  protected JSFunctionSignatureInfo getSignatureInfo(@NotNull JSExtractFunctionSettings settings, JSSignatureContext context) {
    JSExtractFunctionHandler.IntroductionScope introductionScope = settings.getIntroductionScope();
    JSFunctionSignatureInfo result = new JSFunctionSignatureInfo(settings.getMethodName());
    fill(result, settings, introductionScope, context);
    return result;
  }

  protected void fill(JSFunctionSignatureInfo result, JSExtractFunctionSettings settings,
                      JSExtractFunctionHandler.IntroductionScope introductionScope, JSSignatureContext context) {
    result.setAsync(context.isAsync());
    result.setScope(getScope(settings));
    // The scope must be set first because this reads it back; class-scoped functions never become
    // function expressions.
    result.setFunctionExpression(settings.makeFunctionExpression() && result.getScope() != JSFunctionSignatureInfo.Scope.CLASS);
    setParams(result, settings);
    PsiElement anchor = context.getContextElement();
    // Object-literal members get no function anchor; other scopes use the text of the class
    // reference found for the introduction parent, or null when none is found.
    if (result.getScope() != JSFunctionSignatureInfo.Scope.JS_OBJECT) {
      PsiElement ref = ExtractedFunctionSignatureGenerator.findClassRefForScope(anchor, introductionScope.getParent());
      result.setFunctionAnchor(ref == null ? null : ref.getText());
    }
    // Static is decided only where the dialect supports classes and the target is a class. The
    // function is static when the context is static, or when extracting static from an instance is
    // possible and the user asked for it.
    if (DialectDetector.hasFeature(anchor, JSLanguageFeature.CLASSES)) {
      if (introductionScope.isClassContext()) {
        result.setStatic(context.getJSContext() == JSContext.STATIC ||
                         JSExtractFunctionHandler.possibleToExtractStaticFromInstance(context, introductionScope) &&
                         settings.makeStatic());
      }
    }
  }

  /**
   * Class context takes precedence over property context, and anything else becomes global.
   */
  protected JSFunctionSignatureInfo.Scope getScope(@NotNull JSExtractFunctionSettings settings) {
    JSExtractFunctionHandler.IntroductionScope introductionScope = settings.getIntroductionScope();

    if (introductionScope.isClassContext()) {
      return JSFunctionSignatureInfo.Scope.CLASS;
    }
    if (JSExtractFunctionHandler.isPropertyContext(introductionScope.parent)) {
      return JSFunctionSignatureInfo.Scope.JS_OBJECT;
    }
    return JSFunctionSignatureInfo.Scope.GLOBAL;
  }

  /**
   * Parameters are added in the handler's order. A parameter with settings uses its configured
   * name and is dropped when marked unused, while one without settings keeps its own name. Any
   * reference to `arguments` is not emitted in place; instead a single "arguments" parameter with
   * the "$varArgs$" type marker is appended at the end.
   */
  protected void setParams(@NotNull JSFunctionSignatureInfo result, @NotNull JSExtractFunctionSettings settings) {
    JSExtractFunctionSettings.ParametersInfo parametersInfo = JSExtractFunctionHandler.getNotNullParametersInfo(settings);
    List<JSNamedElement> parameters = JSExtractFunctionHandler.getOrderedParameters(parametersInfo);
    boolean referencesArguments = false;
    for (JSNamedElement parameter : parameters) {
      if (JSExtractFunctionHandler.isArgumentsReference(parameter)) {
        referencesArguments = true;
      }
      else {
        JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(parameter);
        if (parameterInfo == null || parameterInfo.used) {
          result.addParameter(Couple.of(
            parameterInfo != null ? parameterInfo.name : parameter.getName(),
            getStringType(parameter, parameterInfo)));
        }
      }
    }
    if (referencesArguments) {
      result.addParameter(Couple.of("arguments", "$varArgs$"));
    }
  }

  /**
   * The base builder supplies no parameter type, so every parameter is emitted untyped.
   */
  @Nullable
  protected String getStringType(@NotNull JSNamedElement variable, @Nullable JSExtractFunctionSettings.ParameterInfo parameterInfo) {
    return null;
  }

  protected static void setAccessType(JSFunctionSignatureInfo result, JSExtractFunctionSettings settings) {
    result.setAccessType(settings.getAccessType());
  }

  /**
   * A type from the settings wins. Otherwise a variable's JS type is rendered as code text, unless
   * it is a JSCodeBasedType, in which case the result is null, as it is for non-variables.
   */
  @Nullable
  protected static String getStringTypeImpl(@NotNull JSNamedElement variable, @Nullable JSExtractFunctionSettings.ParameterInfo parameterInfo) {
    String type = null;
    if (parameterInfo != null) {
      type = parameterInfo.type;
    }
    else if (variable instanceof JSVariable) {
      JSType variableType = ((JSVariable)variable).getJSType();
      if (variableType != null && !(variableType instanceof JSCodeBasedType)) {
        type = variableType.getTypeText(JSType.TypeTextFormat.CODE);
      }
    }
    return type;
  }
}
