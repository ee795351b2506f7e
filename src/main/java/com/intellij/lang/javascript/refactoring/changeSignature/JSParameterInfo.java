/*
 * Holds the editable state of one parameter in a JavaScript change-signature refactoring:
 * declaration text, type text, default initializer, call-site value, modifiers, old position, and
 * flags for optional, destructuring and rest. build reads these from an existing parameter in the
 * code, and the setters let the values be changed afterward. Rest and optional markers are kept
 * inside the declaration or type text, and the getters and isRest read them back from there.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.intellij.util.ArrayFactory;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParameterInfo implements ParameterInfo {
  public static final JSParameterInfo[] EMPTY_ARRAY = new JSParameterInfo[0];
  public static final ArrayFactory<JSParameterInfo> ARRAY_FACTORY =
    count -> count == 0 ? EMPTY_ARRAY : new JSParameterInfo[count];
  /**
   * Position in the original parameter list; build stores the index it is given.
   */
  private final int myOldIndex;
  private String myTypeText = "";
  /**
   * Value to pass at call sites, exposed through getDefaultValue; build leaves it null.
   */
  private String myCallValue = "";
  private String myInitializer = "";
  private String myModifiers = "";
  private String myDeclarationText = "";
  private boolean myIsDestructuring;
  private boolean myIsOptional;
  @Nullable
  private DialectOptionHolder myDialect;

  public static JSParameterInfo build(@NotNull final JSParameterListElement parameterListElement, final int index) {
    final JSExpression initializerExpr = parameterListElement.getInitializer();
    // Null when the parameter has no default, which replaces the field's "" default.
    final String initializer = initializerExpr == null ? null : initializerExpr.getText();

    final String typeText = buildTypeText(parameterListElement);

    final JSParameter jsParameter = ObjectUtils.tryCast(parameterListElement, JSParameter.class);
    // Attribute-list text only exists for JSParameter elements; other list elements get "".
    String modifiers = jsParameter != null && jsParameter.getAttributeList() != null ? jsParameter.getAttributeList().getText() : "";

    final JSParameterInfo result =
      new JSParameterInfo(buildDeclarationText(parameterListElement), typeText, initializer, null, index, parameterListElement.isOptional());
    result.myModifiers = modifiers;
    result.myIsDestructuring = parameterListElement instanceof JSDestructuringParameter;
    result.myDialect = DialectDetector.dialectOfElement(parameterListElement);
    return result;
  }

  @NotNull
  private static String buildTypeText(@NotNull final JSParameterListElement parameter) {
    final DialectOptionHolder parameterDialect = DialectDetector.dialectOfElement(parameter);
    // Dialects without the TYPES feature always get an empty type text.
    if (parameterDialect == null || !parameterDialect.hasFeature(JSLanguageFeature.TYPES)) return "";

    JSType type;
    // TypeScript parameters take their type from the declaration rather than from getJSType.
    if (parameter instanceof TypeScriptParameterImpl) type = TypeScriptPsiUtil.getTypeFromDeclaration((StubBasedPsiElementBase)parameter);
    else type = parameter.getJSType();
    // An ECMA4 rest parameter records "..." as its type text, which isRest relies on.
    if (parameterDialect.isECMA4 && parameter.isRest()) {
      return "...";
    }
    else if (type != null) {
      // TypeScript and Flow keep the type as written in code; other typed dialects use the
      // resolved type text.
      if (parameterDialect.isTypeScript || parameterDialect.isFlow) {
        return type.getTypeText(JSType.TypeTextFormat.CODE);
      }
      return type.getResolvedTypeText();
    }

    return "";
  }

  private static String buildDeclarationText(@NotNull final JSParameterListElement parameterListElement) {
    // Outside ActionScript the rest marker goes into the name, so rest parameter args becomes
    // "...args"; a TypeScript optional x becomes "x?".
    if (!DialectDetector.isActionScript(parameterListElement) && parameterListElement.isRest()) {
      return "..." + parameterListElement.getName();
    }
    else if (parameterListElement instanceof TypeScriptParameterImpl && ((TypeScriptParameterImpl)parameterListElement).isDeclaredOptional()) {
      return parameterListElement.getName() + "?";
    }
    return parameterListElement.getName();
  }

  public JSParameterInfo(final String declarationText, final String type, final String initializer, final String callValue, final int oldIndex, final boolean optional, @Nullable final DialectOptionHolder dialectOptionHolder) {
    this(declarationText, type, initializer, callValue, oldIndex);
    myIsOptional = optional;
    myDialect = dialectOptionHolder;
  }

  public JSParameterInfo(final String declarationText, final String type, final String initializer, final String callValue,
                         final int oldIndex, final boolean optional) {
    this(declarationText, type, initializer, callValue, oldIndex);
    myIsOptional = optional;
  }

  /**
   * Base constructor: optional stays false, modifiers stay "", destructuring stays false and the
   * dialect stays null unless a caller sets them.
   */
  public JSParameterInfo(final String declarationText, final String type, final String initializer, final String callValue, final int oldIndex) {
    myDeclarationText = declarationText;
    myInitializer = initializer;
    myOldIndex = oldIndex;
    myTypeText = type;
    myCallValue = callValue;
  }

  public String getDeclarationText() {
    return myDeclarationText;
  }

  public void setDeclarationText(final String value) {
    myDeclarationText = value;
  }

  @Override
  public String getName() {
    // The name is the declaration text, so it can carry a leading "..." or a trailing "?".
    return getDeclarationText();
  }

  public void setName(final String name) {
    // Renaming is not supported through this method; setDeclarationText changes the text instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public int getOldIndex() {
    return myOldIndex;
  }

  public String getDefaultValue() {
    return myCallValue;
  }

  public void setCallValue(final String defaultValue) {
    myCallValue = defaultValue;
  }

  public String getTypeText() {
    // A stored "null" type is shown as "*"; the field itself is unchanged, so isRest still sees
    // the raw value.
    return "null".equals(myTypeText) ? "*" : myTypeText;
  }

  public String getModifiersText() {
    return myModifiers;
  }

  public void setTypeText(final String type) {
    myTypeText = type;
  }

  public boolean isUseAnySingleVariable() {
    // Always false, and the matching setter throws.
    return false;
  } 

  public void setUseAnySingleVariable(final boolean b) {
    throw new UnsupportedOperationException();
  }

  public String getInitializer() {
    return myInitializer;
  }

  public void setInitializer(final String initializer) {
    myInitializer = initializer;
  }

  public boolean isOptional() {
    return myIsOptional;
  }

  public void setOptional(final boolean optional) {
    myIsOptional = optional;
  }

  public boolean isDestructuringParameter() {
    return myIsDestructuring;
  }

  public boolean isRest() {
    // Covers both rest forms that build can produce: type text "..." in ECMA4, or a declaration
    // such as "...args" in other dialects.
    return StringUtil.equals(myTypeText, "...") || StringUtil.startsWith(myDeclarationText, "...");
  }

  @Nullable
  public DialectOptionHolder getDialect() {
    return myDialect;
  }
}
