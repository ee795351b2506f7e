/*
 * Builds display strings for JavaScript, TypeScript and ActionScript declarations (fields,
 * functions, parameters, type members), driven by PsiFormatUtilBase bit flags plus a few raw flag
 * values. The public entry points choose a flag mask, and formatMethod or formatField then
 * assemble the text in a fixed order: a leading type, an optional containing-class prefix, the
 * name, the parameter list, then a trailing ": type". All type text passes through formatType,
 * which reads the element's dialect to decide between hiding a type, printing "any" or "*", and
 * shortening names. The other helpers pick accessor icons, localized visibility words, package and
 * anonymous names, and longer descriptions built with JSNamedElementPresenter. The only shared
 * state is the three localized constants.
 */
package com.intellij.lang.javascript.presentable;

import com.intellij.icons.AllIcons;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiFormatUtilBase;
import com.intellij.util.BitUtil;
import com.intellij.util.ObjectUtils;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; each call builds its own StringBuilder, so calls share nothing between
 * them.
 */
public class JSFormatUtil extends PsiFormatUtilBase {
  /**
   * Placeholder printed for unnamed functions, and the fallback returned by getAnonymousName.
   */
  public static final String ANONYMOUS_ELEMENT_PRESENTATION = JSBundle.message("element.name.anonymous");
  /**
   * Name used when an element's parent is an ES6 default export.
   */
  public static final String DEFAULT_MEMBER_NAME = JSBundle.message("element.name.default");
  /**
   * Text for an empty or null package and for package wrapper or statement elements.
   */
  public static final String TOP_LEVEL_PACKAGE_NAME = JSBundle.message("top.level.package");

  public static @NotNull @NlsSafe String formatField(final @NotNull JSTypeDeclarationOwner field, int options) {
    // The null cast picks the private overload, so the containing class is looked up from the
    // field itself.
    return formatField(field, options, (JSClass)null);
  }

  private static @NotNull @NlsSafe String formatField(final @NotNull JSTypeDeclarationOwner field, int options, @Nullable JSClass parentClassOverride) {
    final StringBuilder text = new StringBuilder();
    // Without TYPE_AFTER the type goes before the name, as in "int count", and no ":" separator is
    // added.
    if (BitUtil.isSet(options, SHOW_TYPE) && !BitUtil.isSet(options, TYPE_AFTER)) {
      text.append(getType(field, options));
    }
    appendContainingClassIfNeeded(options, parentClassOverride, text, field);

    if (BitUtil.isSet(options, SHOW_NAME)) {
      // When the class prefix flag is set, the prefix already ends with '.', so the name must
      // follow it directly.
      if (!BitUtil.isSet(options, 0x1000)) appendSpaceIfNeeded(text);
      text.append(field.getName());
    }
    
    if (BitUtil.isSet(options, SHOW_TYPE) && BitUtil.isSet(options, TYPE_AFTER)) {
      // The trailing form goes through appendTypeAfter, giving "count: number", or "count:int" in
      // ActionScript.
      appendTypeAfter(field, options, text, field.getJSType());
    }

    return text.toString();
  }

  private static void appendContainingClassIfNeeded(int options, @Nullable JSClass parentClassOverride, @NotNull StringBuilder text, @Nullable PsiElement context) {
    // 0x1000: prefix with the containing class, 0x800: use its qualified name
    if (BitUtil.isSet(options, 0x1000)) {
      // An explicit override wins, which lets callers show an inherited member under a subclass
      // rather than its declaring class.
      final JSClass jsClass = parentClassOverride != null ? parentClassOverride : JSResolveUtil.getClassOfContext(context);
      if (jsClass != null && (BitUtil.isSet(options, SHOW_NAME) || BitUtil.isSet(options, 0x800))) {
        JSNamedElementPresenter tempPresenter = new JSNamedElementPresenter(jsClass);
        // SHOW_NAME takes priority, so a short class name is used whenever names are shown and the
        // qualified name only with 0x800 alone.
        final String containerName = BitUtil.isSet(options, SHOW_NAME) ? tempPresenter.getShortName() : tempPresenter.getQualifiedName();
        // An empty class name is skipped so the text never starts with a bare '.'.
        if (containerName.length() > 0) {
          appendSpaceIfNeeded(text);
          text.append(containerName).append('.');
        }
      }
    }
  }
  
  public static @NotNull @NlsSafe String formatMethod(final @NotNull JSFunction method, int options, int jsParamsFormatOptions) {
    // Shows at most seven parameters and uses the anonymous placeholder when the function has no
    // name.
    return formatMethod(method, options, jsParamsFormatOptions, 7, null);
  }
  
  public static @NotNull @NlsSafe String formatTypeMember(final @NotNull TypeScriptTypeMember member, int options, int namedParameterFormatOptions) {
    // Call signatures are checked before the general JSFunction case because they are also
    // formatted as functions, but with an empty name placeholder, so an unnamed signature renders
    // as just "(...)" plus its type.
    if (member instanceof TypeScriptCallSignature) {
      return formatMethod((JSFunction)member, options, namedParameterFormatOptions, 7, null, "");
    } else if (member instanceof TypeScriptIndexSignature) {
      return formatIndexSignature((TypeScriptIndexSignature)member, options, namedParameterFormatOptions);
    } else if (member instanceof JSFunction) {
      return formatMethod((JSFunction)member, options, namedParameterFormatOptions);
    } else if (member instanceof TypeScriptPropertySignature) {
      return formatField((JSTypeDeclarationOwner)member, options);
    }
    // Any other member kind falls back to its bare name, or "" when it has none.
    return ObjectUtils.coalesce(member.getName(), "");    
  }

  public static @NotNull @NlsSafe String formatMethod(final @NotNull JSFunctionItem method,
                                                      int options,
                                                      int jsParamsFormatOptions,
                                                      int maxParameters,
                                                      @Nullable JSClass parentClassOverride) {
    return formatMethod(method, options, jsParamsFormatOptions, maxParameters, parentClassOverride, ANONYMOUS_ELEMENT_PRESENTATION);
  }
  
  private static @NotNull @NlsSafe String formatMethod(final @NotNull JSFunctionItem method,
                                               int options,
                                               int jsParamsFormatOptions,
                                               final int maxParameters, @Nullable JSClass parentClassOverride,
                                               final String namePlaceholder) {
    final StringBuilder text = new StringBuilder();

    if (BitUtil.isSet(options, SHOW_TYPE) && !BitUtil.isSet(options, TYPE_AFTER)) {
      // getReturnType can return null for constructors and for setters without parameters; nothing
      // is appended in that case.
      final String returnType = getReturnType(method, options);
      if (returnType != null) {
        appendSpaceIfNeeded(text);
        text.append(returnType);
      }
    }

    appendContainingClassIfNeeded(options, parentClassOverride, text, method);

    if (BitUtil.isSet(options, SHOW_NAME)) {
      if (!BitUtil.isSet(options, 0x1000)) appendSpaceIfNeeded(text);
      // A null name is replaced by the caller's placeholder: the anonymous text for ordinary
      // formatting, "" for call signatures.
      text.append(ObjectUtils.coalesce(method.getName(), namePlaceholder));
    }

    // 0x100: show parameters
    if (BitUtil.isSet(options, 0x100) && (!(method instanceof JSFunction) ||
                                                (((JSFunction)method).getKind() != JSFunction.FunctionKind.GETTER &&
                                                 ((JSFunction)method).getKind() != JSFunction.FunctionKind.SETTER)
    )) {

      // Getters and setters are read as properties, so they never get a parameter list even when
      // 0x100 is set.
      text.append('(');

      final JSParameterItem[] params = method.getParameters();
      // Parameters past maxParameters are simply not printed; with the limit of seven, a
      // ten-parameter function shows its first seven.
      for (int i = 0; i < Math.min(params.length, maxParameters); i++) {
        if (i != 0) {
          text.append(", ");
        }
        text.append(formatParameter(params[i], jsParamsFormatOptions));
      }
      text.append(')');
    }

    if (BitUtil.isSet(options, SHOW_TYPE) && BitUtil.isSet(options, TYPE_AFTER)) {
      final String returnType = getReturnType(method, options);
      // A null or empty return type is dropped inside appendReturnType, so constructors get no
      // trailing ":".
      appendReturnType(text, returnType, DialectDetector.isActionScript(method));
    }

    return text.toString();
  }

  /**
   * Writes ": type", or ":type" without the space for ActionScript; an empty or null type leaves
   * text unchanged.
   */
  private static void appendReturnType(StringBuilder text, String returnType, boolean actionScriptDialect) {
    if (!StringUtil.isEmpty(returnType)) {
      text.append(':');
      if (!actionScriptDialect) text.append(' ');
      text.append(returnType);
    }
  }

  /**
   * Produces the shape "Class.[key: string]: number": the key part comes from the parameter flags,
   * the value type from the member flags.
   */
  private static @NotNull @NlsSafe String formatIndexSignature(@NotNull final TypeScriptIndexSignature member, int options,
                                                               int namedParameterFormatOptions) {
    StringBuilder text = new StringBuilder();
    appendContainingClassIfNeeded(options, null, text, member);
    appendSpaceIfNeeded(text);
    text.append('[');
    // The key's name and its type appear only when the parameter flags ask for names, so without
    // SHOW_NAME the result is "[]" followed by the value type.
    if (BitUtil.isSet(namedParameterFormatOptions, SHOW_NAME)) {
      PsiElement parameterName = member.getParameterNameElement();
      if (parameterName != null) {
        text.append(parameterName.getText());
      }
      if (BitUtil.isSet(options, SHOW_TYPE)) {
        final JSType type = member.getMemberParameterType();
        appendTypeAfter(member, options, text, type);
      }
    }

    text.append(']');

    if (BitUtil.isSet(options, SHOW_TYPE)) {
      final JSType type = member.getMemberType();
      appendTypeAfter(member, options, text, type);
    }
    return text.toString();
  }

  public static void appendTypeAfter(@NotNull final PsiElement member, int options, @NotNull StringBuilder text, @Nullable final JSType type) {
    // formatType may return "", in which case appendReturnType writes nothing.
    String typeString = formatType(type, member, options);
    appendReturnType(text, typeString, DialectDetector.isActionScript(member));
  }

  private static @NotNull @NlsSafe String formatParameter(final @NotNull JSParameterItem parameter, int options) {
    // Non-PSI parameter items have no dialect, and a null holder is treated below as a dialect
    // without type support.
    DialectOptionHolder optionHolder =
      parameter instanceof PsiElement ? DialectDetector.dialectOfElement((PsiElement)parameter) : null;

    // 0x10000: keep parameter types even in dialects without type support
    if (BitUtil.isSet(options, SHOW_TYPE) &&
        !BitUtil.isSet(options, 0x10000) &&
        (optionHolder == null || !optionHolder.hasFeature(JSLanguageFeature.TYPES))
      ) {
      // Once the type is dropped the name is forced on so the parameter never renders as an empty
      // string; for example, plain JavaScript asked for types only prints "a, b".
      options &= ~SHOW_TYPE;
      options |= SHOW_NAME;
    }

    final StringBuilder text = new StringBuilder();

    if (BitUtil.isSet(options, SHOW_TYPE) && !BitUtil.isSet(options, TYPE_AFTER)) {
      // ECMA4 rest parameters always print as "Array" rather than their declared element type.
      text.append(
        parameter.isRest() && optionHolder != null && optionHolder.isECMA4 ?
        "Array" :
        formatType(parameter.getSimpleType(), ObjectUtils.tryCast(parameter,PsiElement.class), options)
      );
    }

    if (BitUtil.isSet(options, SHOW_NAME)) {
      appendSpaceIfNeeded(text);
      text.append(parameter.getName());

      // The "?" marker is added for TypeScript, ActionScript and unknown dialects, but not for
      // plain JavaScript.
      if ((optionHolder == null || !optionHolder.isJavaScript()) &&
          parameter.isOptional()) {
        text.append("?");
      }
    }

    if (BitUtil.isSet(options, SHOW_TYPE) && BitUtil.isSet(options, TYPE_AFTER)) {
      String typeName =
        parameter.isRest() && optionHolder != null && optionHolder.isECMA4 ?
        "Array" : formatType(parameter.getSimpleType(), ObjectUtils.tryCast(parameter,PsiElement.class), options);

      // Spacing here follows isECMA4, while method return types use isActionScript.
      appendReturnType(text, typeName, optionHolder != null && optionHolder.isECMA4);
    }

    return text.toString();
  }

  private static @Nullable String getReturnType(final @NotNull JSFunctionItem method, int options) {
    // Adding SHOW_NAME makes formatType return "" for types that are not presentable instead of
    // printing a placeholder.
    options |= SHOW_NAME;

    JSFunction fun = ObjectUtils.tryCast(method, JSFunction.class);
    if (fun != null && fun.getKind() == JSFunction.FunctionKind.SETTER) {
      // A setter's "return type" is the type of its first parameter; without a parameter list or
      // parameters there is nothing to show.
      if (fun.getParameterList() != null && method.getParameters().length > 0) {
        return formatType(fun.getParameters()[0].getJSType(), method, options);
      }
      return null;
    } else if (fun != null && fun.getKind() == JSFunction.FunctionKind.CONSTRUCTOR &&
               !(fun instanceof TypeScriptCallSignature)) {
      return null;
    }

    return formatType(method.getReturnType(), method, options);
  }

  private static @NotNull String getType(final @NotNull JSTypeDeclarationOwner field, int options) {
    // Fields use their declared or inferred JSType.
    return formatType(field.getJSType(), field, options);
  }

  private static @NotNull String formatType(@Nullable JSType type, @Nullable final PsiElement context, int options) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(context);
    // With SHOW_NAME, a type that isPossiblyPresentableType rejects yields "" unless it is null in
    // TypeScript or ECMA4, where the null then falls through to "any" or "*".
    if (BitUtil.isSet(options, SHOW_NAME) && !isPossiblyPresentableType(type, context, false) && (type != null || dialect == null || (!dialect.isTypeScript && !dialect.isECMA4))) {
      return "";
    }
    // Outside TypeScript and ECMA4 an "any" type carries no information: it is hidden when names
    // are shown, otherwise turned into null and rendered as "*".
    if ((dialect == null || (!dialect.isTypeScript && !dialect.isECMA4)) && type instanceof JSAnyType) {
      if (BitUtil.isSet(options, SHOW_NAME)) {
        return "";
      } else {
        type = null;
      }

    }

    if (type != null) {
      // ECMA4 uses the simple text form; other dialects use the code form.
      String typeName = type.getTypeText(dialect != null && dialect.isECMA4 ? JSType.TypeTextFormat.SIMPLE : JSType.TypeTextFormat.CODE);
      // 0x2000: keep fully qualified type names
      return BitUtil.isSet(options, 0x2000) ? typeName : JSResolveUtil.getShortTypeName(typeName, true);
    }
    
    // A missing type reads "any" in TypeScript and "*" in every other dialect, including an
    // unknown one.
    return dialect != null && dialect.isTypeScript ? "any" : "*";
  }

  public static @Nullable Icon getPropertyIcon(final @NotNull JSFunction method) {
    // The static flag selects the static variant of each icon below.
    final boolean isStatic = method.getAttributeList() != null && method.getAttributeList().hasModifier(JSAttributeList.ModifierType.STATIC);
    final JSClass containingClass = JSUtils.getMemberContainingClass(method);

    if (method.getKind() == JSFunction.FunctionKind.GETTER) {
      // A getter with a same-named setter in its class gets the read-write icon; top-level
      // getters, which have no containing class, always get the read-only icon.
      if (containingClass != null && containingClass.findFunctionByNameAndKind(method.getName(), JSFunction.FunctionKind.SETTER) != null) {
        return isStatic ? AllIcons.Nodes.PropertyReadWriteStatic : AllIcons.Nodes.PropertyReadWrite;
      }
      return isStatic ? AllIcons.Nodes.PropertyReadStatic : AllIcons.Nodes.PropertyRead;
    } else if (method.getKind() == JSFunction.FunctionKind.SETTER) {
      if (containingClass != null && containingClass.findFunctionByNameAndKind(method.getName(), JSFunction.FunctionKind.GETTER) != null) {
        return isStatic ? AllIcons.Nodes.PropertyReadWriteStatic : AllIcons.Nodes.PropertyReadWrite;
      }
      return isStatic ? AllIcons.Nodes.PropertyWriteStatic : AllIcons.Nodes.PropertyWrite;
    }

    // Non-accessor functions have no property icon.
    return null;
  }

  public static @NotNull @NlsSafe String formatVisibility(final @NotNull JSAttributeList.AccessType accessType, @Nullable PsiElement context) {
    // The keyword may depend on the dialect; without a context none is passed.
    String keyword = JSVisibilityUtil.accessTypeToKeyword(accessType, context != null ? DialectDetector.dialectOfElement(context) : null);
    // An access type with no keyword yields "" rather than a missing bundle key.
    if (StringUtil.isEmpty(keyword)) return "";
    // The bundle key is built from the keyword, so each keyword needs a matching
    // "javascript.visibility." entry.
    return JSBundle.message("javascript.visibility." + keyword);
  }

  public static @NotNull @NlsSafe String formatVisibility(final @NotNull JSAttributeList.AccessType accessType) {
    return formatVisibility(accessType, null);
  }

  public static @NotNull @NlsSafe String formatVisibility(final @NotNull PsiElement element) {
    // The element must implement JSAttributeListOwner, or this cast throws; elements without an
    // attribute list give "".
    final JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
    return attributeList == null ? "" : formatVisibility(attributeList.getAccessType(), element);
  }

  public static @NotNull String getFunctionLongDescription(final @NotNull JSFunctionItem jsFunction, boolean addElementKind, boolean includeParent, boolean htmlEmphasize,
                                                      boolean includeParameters, @Nullable JSClass parentClassOverride) {
    // Function names are always shown; parameters and the class prefix depend on the flags.
    int options = SHOW_NAME;

    if (includeParameters) options |= 0x100;
    boolean isClassMember = JSUtils.getMemberContainingClass(jsFunction) != null;
    // Only class members get the "Class." prefix in their name; non-members get their parent
    // through describeWithPresenter instead, so the class is never named twice.
    if (includeParent && isClassMember) options |= 0x1000;
    // Parameter options hold only SHOW_TYPE, so typed dialects list parameter types without names
    // while untyped ones fall back to names in formatParameter.
    String name = formatMethod(jsFunction, options, SHOW_TYPE, 7, parentClassOverride);

    return describeWithPresenter(addElementKind, includeParent, htmlEmphasize, parentClassOverride, isClassMember, name, jsFunction);
  }

  private static @NotNull String describeWithPresenter(boolean addElementKind,
                                                       boolean includeParent,
                                                       boolean htmlEmphasize,
                                                       @Nullable JSClass parentClassOverride,
                                                       boolean isClassMember,
                                                       String name,
                                                       final PsiElement element) {
    final JSNamedElementPresenter presenter = new JSNamedElementPresenter(
      element,
      Capitalization.LowerCase,
      addElementKind
    );

    // The presenter's default name is replaced by the formatted text, so the description carries
    // the signature.
    presenter.overrideShortName(name);

    // Class members already carry the class in their formatted name, so only non-members are
    // wrapped in the "in parent" message.
    if (includeParent && !isClassMember) {

      final JSClass jsClass = parentClassOverride != null ? parentClassOverride : JSResolveUtil.getClassOfContext(element);

      if (null != jsClass) {
        // If no class is found the element is described alone, as if includeParent were false.
        return presentInParent(htmlEmphasize, presenter, jsClass);
      }
    }

    return presenter.describeWithShortName(htmlEmphasize);
  }

  private static @NotNull String presentInParent(boolean htmlEmphasize,
                                                 final @NotNull JSNamedElementPresenter presenter,
                                                 final @NotNull JSClass jsClass) {
    JSNamedElementPresenter parentPresenter = new JSNamedElementPresenter(jsClass);

    // The bundle message places the element's description and its parent's into one sentence.
    return JSBundle.message("entity.in.parent.description",
                            presenter.describeWithShortName(htmlEmphasize),
                            parentPresenter.describeWithShortName(htmlEmphasize));
  }

  public static @NotNull String getVariableLongDescription(final @NotNull JSVariable jsVariable, boolean includeParent, boolean htmlEmphasize, @Nullable JSClass parentClassOverride) {
    // Variables are formatted by name only; no type is requested.
    int options = SHOW_NAME;
    boolean isClassMember = JSUtils.getMemberContainingClass(jsVariable) != null;
    if (includeParent && isClassMember) options |= 0x1000;
    String name = formatField(jsVariable, options, parentClassOverride);
    // The element kind is always included for variables, unlike functions where the caller
    // decides.
    return describeWithPresenter(true, includeParent, htmlEmphasize, parentClassOverride, isClassMember, name, jsVariable);
  }

  public static @NotNull String formatPackage(@Nullable String pkg) {
    // Covers both null and "", which are read as the top-level package.
    if (StringUtil.isEmpty(pkg)) return TOP_LEVEL_PACKAGE_NAME;

    return JSBundle.message("package.description", pkg);
  }

  @NotNull
  public static String getAnonymousName(@NotNull PsiElement psiElement) {
    final PsiElement parent = psiElement.getParent();
    // The default-export check runs first, so a default-exported package-like element still reads
    // as the default member.
    if (parent instanceof ES6ExportDefaultAssignment) {
      return DEFAULT_MEMBER_NAME;
    }
    if (psiElement instanceof JSPackageWrapper || psiElement instanceof JSPackageStatement) return TOP_LEVEL_PACKAGE_NAME;
    return ANONYMOUS_ELEMENT_PRESENTATION;
  }

  @NotNull
  public static String buildFunctionSignaturePresentation(@NotNull JSFunctionItem psiElement) {
    // No SHOW_NAME is set, so the function name is left out and the result is just "(params)" plus
    // the return type.
    int options = 0x2000 | 0x100 | SHOW_TYPE;
    // Parameters keep their names, types and qualified type names even in dialects without type
    // support.
    int namedParameterFormatOptions = 0x10000 | 0x2000 | SHOW_NAME | SHOW_TYPE;

    // Both masks put types after names, so a TypeScript function renders like "(x: number):
    // string".
    options |= TYPE_AFTER;
    namedParameterFormatOptions |= TYPE_AFTER;

    return formatMethod(psiElement, options, namedParameterFormatOptions, 7, null);
  }

  /**
   * A null type is never presentable, as the contract states.
   */
  @Contract("null, _, _ -> false")
  public static boolean isPossiblyPresentableType(@Nullable JSType jsType,
                                                  @Nullable PsiElement parent,
                                                  boolean possiblyEvaluate) {
    if (jsType == null) {
      return false;
    }

    if (possiblyEvaluate && jsType instanceof JSFunctionReturnWrapperType) {
      // Return-type wrappers are resolved only when the caller allows evaluation; formatType never
      // does.
      jsType = jsType.substitute();
    }

    if (parent == null) {
      // Without a caller context the type's own source element stands in for the declaration.
      parent = jsType.getSource().getSourceElement();
    }

    // Void on a constructor symbol is hidden, since constructors have no meaningful return type.
    if (jsType instanceof JSVoidType && parent instanceof JSPsiElementBase && JSSymbolUtil.isConstructorSymbol((JSPsiElementBase)parent)) {
      return false;
    }

    // Presentable when evaluation is allowed and the source is not plain JavaScript, or when the
    // type contains no code-based parts at all.
    if (possiblyEvaluate && !jsType.getSource().isJavaScript() || !JSTypeUtils.hasTypes(jsType, JSCodeBasedType.class)) {
      return true;
    }

    // Remaining types contain code-based parts and are left out of the text.
    return false;
  }
}
