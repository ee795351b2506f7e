/*
 * Builds extracted-function signatures for ActionScript using one shared ECMA4 signature
 * generator. On top of the base fill step it sets the access type and a return type. It writes
 * types in short form where the short name is unambiguous at the use site. Otherwise it keeps the
 * full name, and it writes "*" when no type is known.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.ECMA4FunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ECMA4ExtractedFunctionSignatureInfoBuilder extends JSExtractedFunctionSignatureInfoBuilder {
  /**
   * Created once and shared by every instance of this builder.
   */
  private static final ECMA4FunctionSignatureGenerator ECMA4_GENERATOR = new ECMA4FunctionSignatureGenerator();

  @Override
  protected JSFunctionSignatureGenerator getGenerator() {
    return ECMA4_GENERATOR;
  }

  @Override
  protected void fill(JSFunctionSignatureInfo result,
                      JSExtractFunctionSettings methodSettings,
                      JSExtractFunctionHandler.IntroductionScope introductionScope,
                      JSSignatureContext context) {
    // The base fields are filled first, and then the access type and return type are set on the
    // same result.
    super.fill(result, methodSettings, introductionScope, context);
    setAccessType(result, methodSettings);
    setReturnType(result, introductionScope, context.getContextElement());
  }

  private static void setReturnType(final JSFunctionSignatureInfo result,
                                    JSExtractFunctionHandler.IntroductionScope introductionScope,
                                    PsiElement anchor) {
    // The return type is shortened unless the short name is ambiguous, or means something other
    // than the full name at the anchor. For example, a.b.Foo becomes Foo only if Foo at the anchor
    // refers to a.b.Foo; otherwise the full name is kept.
    String shortTypeName = JSResolveUtil.getShortTypeName(introductionScope.returnType, true);
    if (JSResolveUtil.shortReferenceIsAmbiguousOrUnequal(shortTypeName, anchor, introductionScope.returnType, true)) {
      shortTypeName = introductionScope.returnType;
    }
    result.setReturnType(shortTypeName);
  }

  @Override
  @Nullable
  protected String getStringType(@NotNull JSNamedElement variable,
                                 @Nullable JSExtractFunctionSettings.ParameterInfo parameterInfo) {
    String stringType = getStringTypeImpl(variable, parameterInfo);
    stringType = getShortenedType(stringType, variable);
    // An empty or missing type is written as "*", ActionScript's untyped marker.
    return StringUtil.isEmpty(stringType) ? "*" : stringType;
  }

  /**
   * A null type becomes "*". Otherwise the short name is used only when three things hold: it
   * resolves through imports to a non-null name, that name differs from the short name, and the
   * short reference is not ambiguous at the context. In every other case the given string is
   * returned unchanged.
   */
  private static String getShortenedType(@Nullable String stringType, @NotNull PsiElement context) {
    if (stringType == null) {
      stringType = "*";
    } else {
      String shortTypeName = JSResolveUtil.getShortTypeName(stringType, true);
      String longClassName = JSImportHandlingUtil.resolveTypeName(shortTypeName, context);
      if (longClassName != null && !longClassName.equals(shortTypeName)) {
        if (!JSResolveUtil.shortReferenceIsAmbiguousOrUnequal(shortTypeName, context, stringType, true)) {
          stringType = shortTypeName;
        }
      }
    }
    return stringType;
  }
}
