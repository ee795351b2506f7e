/*
 * Builds the one-line hover text for JavaScript and TypeScript functions, classes, variables,
 * fields, properties and XML tokens as HTML-highlighted strings. getQuickNavigateInfo unwraps
 * offset-based implicit elements, gives up while indexes are being built, and dispatches on the
 * navigation element's type to a createQuickNavigateFor* method. Each of these collects modifiers,
 * a qualified name and type text around the NAME_STUB placeholder.
 * getQuickNavigateHtmlHighlighting highlights or escapes that text and then swaps the placeholder
 * for the real name. buildResult adds the kind label and, for declarations in another file, a grey
 * file-name span. The class keeps no mutable state, and many protected hooks return null, empty or
 * EMPTY defaults so subclasses can refine types and names.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTagContextBuilder;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlToken;
import com.intellij.ui.ColorUtil;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.xml.util.XmlTagUtilBase;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQuickNavigateBuilder {

  /**
   * appendVariableInitializer cuts initializer text longer than this to its first 50 characters
   * and then adds " ...".
   */
  private static final int INITIALIZER_MAX_LENGTH = 50;

  //SIMPLE_DECLARATION: var, function, class
  public enum ObjectKind {
    /**
     * Each constant supplies the label that buildResult puts in front of the rendered text.
     * SIMPLE_DECLARATION adds nothing, so declarations that already start with their own keyword
     * stand alone.
     */
    SIMPLE_DECLARATION {
      @Override
      @NotNull
      public String toPrefix() {
        return "";
      }
    }, PROPERTY {
      @Override
      @NotNull
      public String toPrefix() {
        return "(property) ";
      }
    }, PARAMETER {
      @Override
      @NotNull
      public String toPrefix() {
        return "(parameter) ";
      }
    }, FUNCTION {
      @Override
      @NotNull
      public String toPrefix() {
        return "(function) ";
      }
    }, METHOD {
      @Override
      @NotNull
      public String toPrefix() {
        return "(method) ";
      }
    }, IMPORT_SPECIFIER {
      @Override
      public @NotNull String toPrefix() {
        return "(named import) ";
      }
    }, IMPORT_DEFAULT {
      @Override
      public @NotNull String toPrefix() {
        return "(default import) ";
      }
    }, IMPORT_ALL {
      @Override
      public @NotNull String toPrefix() {
        return "(namespace import) ";
      }
    }, EXPORT {
      @Override
      public @NotNull String toPrefix() {
        return "(export element) ";
      }
    };

    /**
     * Every constant must define this. Each non-empty prefix ends with a space, so it can be
     * joined directly to the declaration text.
     */
    @NotNull
    public abstract String toPrefix();

  }

  /**
   * The first matching instanceof branch decides the renderer, and unsupported element kinds give
   * null. For an XmlToken outside an attribute, the result is the unquoted token text, a ':' and
   * the type name found by JSTagContextBuilder.
   */
  @Nullable
  protected String getQuickNavigateInfoForNavigationElement(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    // An identifier leaf is replaced by its parent, so later identity and file checks compare
    // named elements rather than tokens.
    originalElement = getOriginalElementOrParentIfLeaf(originalElement);
    if (element instanceof JSFunction) {
      return createQuickNavigateForFunction((JSFunction)element, originalElement);
    }
    else if (element instanceof JSClass) {
      return createQuickNavigateForJSClass((JSClass)element, originalElement);
    }
    else if (element instanceof JSFieldVariable) {
      return createQuickNavigateForVariableOrField((JSFieldVariable)element, originalElement);
    }
    else if (element instanceof JSProperty) {
      return createQuickNavigateForProperty((JSProperty)element, originalElement);
    }
    else if (element instanceof XmlToken) {
      final String xmlAttributeDoc = checkAndGetXmlAttributeQuickNavigate(element);
      if (xmlAttributeDoc != null) return xmlAttributeDoc;
      final JSTagContextBuilder builder = new JSTagContextBuilder(element, "XmlTag");
      return StringUtil.unquoteString(element.getText()) + ':' + builder.typeName;
    }

    return null;
  }

  /**
   * A null original element gives null. An offset-based implicit element is first resolved to the
   * real element at its offset. In dumb mode (indexing in progress) the method returns null,
   * because resolving types needs the indexes.
   */
  @Nullable
  public final String getQuickNavigateInfo(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    if (originalElement == null) {
      return null;
    }
    if (element instanceof JSOffsetBasedImplicitElement) {
      element = ((JSOffsetBasedImplicitElement)element).getElementAtOffset();
    }
    return element != null && !DumbService.isDumb(element.getProject()) ? getQuickNavigateInfoForNavigationElement(element.getNavigationElement(), originalElement) : null;
  }

  /**
   * Returns null when the property has no computable name. The name is qualified only when the
   * hover comes from elsewhere and the property sits in an object literal held by a variable. For
   * example, with `var cfg = { port: 1 }`, hovering a use of port shows "cfg.port" with the kind
   * PROPERTY. A function-expression value switches the label to "(function) ".
   */
  @Nullable
  protected final String createQuickNavigateForProperty(@NotNull JSProperty element, @NotNull PsiElement originalElement) {
    String name = JSPsiImplUtils.getNameOrComputedPropertyName(element, true);
    if (name == null) return null;
    // Normalizing again keeps the comparison correct when this method is called directly, without
    // passing through the dispatcher.
    JSQualifiedNamedElement parent = element == getOriginalElementOrParentIfLeaf(originalElement)
                                     ? null
                                     : getPropertyParent(element);
    String qName = parent != null ? parent.getQualifiedName() + "." + name : name;

    JSTypeSubstitutor substitutor = getTypeSubstitutor(element, originalElement);
    String typeText = getTypeTextForQuickNavigate(getPropertyTypeText(element), substitutor);
    StringBuilder typePart = new StringBuilder();
    appendType(element, typeText, typePart);

    JSExpression value = element.getValue();
    ObjectKind kind = value instanceof JSFunctionExpression ? ObjectKind.FUNCTION : ObjectKind.PROPERTY;

    String result = buildHtmlForProperty(element, qName, typePart);
    return buildResult(kind, result, element, originalElement);
  }

  /**
   * Properties reuse the variable template with no modifiers and no var keyword. They are
   * therefore wrapped as a class member, and that wrapper is stripped from the output.
   */
  private static String buildHtmlForProperty(@NotNull JSProperty element, String qName, CharSequence typePart) {
    return buildHtmlForVariableOrField(element, "", qName, false, typePart);
  }

  /**
   * Overridable hook; the default widens literal types through JSTypeUtils before the type is
   * shown.
   */
  protected @Nullable JSType getPropertyTypeText(@NotNull JSProperty element) {
    return JSTypeUtils.widenLiteralTypes(element.getJSType());
  }

  /**
   * Only the direct form `var x = { p: ... }` is recognized. Deeper nesting or any other container
   * gives null, so the name stays unqualified.
   */
  @Nullable
  private static JSQualifiedNamedElement getPropertyParent(@NotNull JSProperty property) {
    PsiElement parent = property.getParent();
    if (parent instanceof JSObjectLiteralExpression) {
      PsiElement literalContainer = parent.getParent();
      if (literalContainer instanceof JSVariable) return (JSVariable)literalContainer;
    }
    return null;
  }

  /**
   * Virtual files are compared with equals. If the declaration has a file and the reference has
   * none, they count as different and the name is still required.
   */
  protected static boolean isFileNameRequired(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    final VirtualFile elementFile = PsiUtilCore.getVirtualFile(element);
    final VirtualFile originalFile = PsiUtilCore.getVirtualFile(originalElement);
    // The file name is appended when the declaration lives in a different file than the reference.
    // A declaration without a virtual file has no file name to append.
    return elementFile != null && !elementFile.equals(originalFile);
  }

  /**
   * Builds "modifiers keyword Parent.name(params): type". An unnamed function shows "[unknown]".
   * Getters and setters get no parameter list, and their shown type comes from
   * getReturnTypeTextForQuickNavigate.
   */
  @Nullable
  protected String createQuickNavigateForFunction(@NotNull JSFunction function, @NotNull PsiElement originalElement) {
    PsiElement parent = JSResolveUtil.findParent(function);
    StringBuilder attributes = new StringBuilder();
    final JSTypeSubstitutor substitutor = getTypeSubstitutor(function, originalElement);
    final boolean shouldAppendFunctionKeyword = shouldAppendFunctionKeyword(function, parent);

    appendFunctionAttributes(function, attributes, shouldAppendFunctionKeyword);

    String parentInfo = getParentInfo(parent, function, substitutor);
    String simpleName = StringUtil.notNullize(function.getName(), "[unknown]");
    String qName = !StringUtil.isEmpty(parentInfo) ? parentInfo + "." + simpleName : simpleName;

    StringBuilder parametersWithReturnType = new StringBuilder();
    boolean get = function.isGetProperty();
    boolean set = function.isSetProperty();
    boolean isGetterOrSetter = get || set;
    if (!isGetterOrSetter) {
      appendParameterList(function, parametersWithReturnType, substitutor);
    }

    // The narrowed type (null unless a subclass supplies it) is used only for getters; otherwise
    // the declared return type, or a setter's parameter type, is shown.
    String varType = getNarrowedTypeText(originalElement, substitutor);
    varType = (get && varType != null) ? varType : getReturnTypeTextForQuickNavigate(function, get, set, substitutor);

    appendType(function, varType, parametersWithReturnType);
    ObjectKind kind = getFunctionKind(function, isGetterOrSetter, shouldAppendFunctionKeyword);

    String result = buildHtmlForFunction(function, attributes, qName, shouldAppendFunctionKeyword, parametersWithReturnType);

    return buildResult(kind, result, function, originalElement);
  }

  @Nullable
  protected String getNarrowedTypeText(@NotNull PsiElement originalElement, @NotNull JSTypeSubstitutor substitutor) {
    return null;
  }

  /**
   * Without the function keyword the member text would not parse on its own, so it is wrapped in
   * "class Foo { " and that prefix is excluded from the output. Example: with modifiers "static ",
   * the 12-character prefix puts the highlighted range at 19..27, which covers the 8-character
   * placeholder.
   */
  protected static @NotNull String buildHtmlForFunction(@NotNull PsiElement context,
                                                        @NotNull CharSequence modifiers,
                                                        @NotNull CharSequence qName,
                                                        boolean hasFunctionKeyword,
                                                        @NotNull CharSequence parametersWithReturnType) {
    String prefix = hasFunctionKeyword ? "" : "class Foo { ";
    String finalText = prefix + modifiers + NAME_STUB + parametersWithReturnType;
    int beforeNameLength = prefix.length() + modifiers.length();

    TextRange toHighlight = new TextRange(beforeNameLength, beforeNameLength + NAME_STUB.length());

    return getQuickNavigateHtmlHighlighting(context, qName, prefix, finalText, toHighlight);
  }

  /**
   * Getters and setters are labelled as properties. Constructors and functions shown with their
   * keyword carry no label, because their text already says what they are. All other functions get
   * "(function) ".
   */
  protected @NotNull ObjectKind getFunctionKind(@NotNull JSFunction function,
                                                boolean isGetterOrSetter,
                                                boolean shouldAppendKeyword) {
    if (isGetterOrSetter) {
      return ObjectKind.PROPERTY;
    }
    if (function.isConstructor()) {
      return ObjectKind.SIMPLE_DECLARATION;
    }
    return shouldAppendKeyword ? ObjectKind.SIMPLE_DECLARATION : ObjectKind.FUNCTION;
  }

  /**
   * Always writes the parentheses, giving "()" when there is no parameter list. Each parameter's
   * type passes through getTypeTextForQuickNavigate, so generic substitution matches the return
   * type.
   */
  protected void appendParameterList(@NotNull JSFunction function,
                                     @NotNull StringBuilder result,
                                     @NotNull JSTypeSubstitutor substitutor) {
    result.append('(');
    JSParameterList jsParameterList = function.getParameterList();
    if (jsParameterList != null) {
      JSParameterListElement[] parameterListElements = jsParameterList.getParameters();
      for (int i = 0; i < parameterListElements.length; i++) {
        JSParameterListElement p = parameterListElements[i];
        if (i != 0) result.append(", ");
        result.append(JSParameterInfoHandler.getSignatureForParameter(p,
                                                                      substitutor,
                                                                      rawType -> getTypeTextForQuickNavigate(rawType, substitutor)));
      }
    }

    result.append(')');
  }

  /**
   * The assert holds because isFileNameRequired returns true only when the declaration's virtual
   * file is non-null. Example output: "(parameter) x: number" followed by a span holding "(a.js)".
   */
  protected static String buildResult(@NotNull ObjectKind kind,
                                      @NotNull String objectText,
                                      @NotNull PsiElement element,
                                      @NotNull PsiElement originalElement) {
    final boolean needFileName = isFileNameRequired(element, originalElement);
    if (!needFileName) {
      return kind.toPrefix() + objectText;
    }
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    assert file != null;
    String fileNameText = "(" + file.getName() + ")";
    String kindText = kind.toPrefix();
    return kindText + objectText + buildAdditionalInformationText(fileNameText);
  }


  /**
   * Renders "modifiers var-keyword Parent.name: type = initializer" for variables, fields and
   * parameters.
   */
  protected final String createQuickNavigateForVariableOrField(@NotNull JSFieldVariable variableOrField, PsiElement originalElement) {
    PsiElement parent = JSResolveUtil.findParent(variableOrField);
    final StringBuilder modifiers = new StringBuilder();
    final JSTypeSubstitutor substitutor = getTypeSubstitutor(variableOrField, originalElement);

    // Attributes come first, so any visibility or export text comes before a var, let or const
    // keyword.
    appendAttrList(variableOrField, modifiers);

    boolean hasVarPrefix = false;
    if (variableOrField instanceof JSVariable) {
      String prefix = getVarPrefix((JSVariable)variableOrField);
      if (!prefix.isEmpty()) {
        hasVarPrefix = true;
        modifiers.append(prefix);
      }
    }

    String parentInfo = getParentInfo(parent, variableOrField, substitutor);

    String name = JSDocumentationBuilder.getNameForDocumentation(variableOrField);
    String qName = "";

    // A name starting with '[' is joined without a dot. For example, parent "Foo" and name
    // "[Symbol.iterator]" give "Foo[Symbol.iterator]", while "x" gives "Foo.x".
    if (!StringUtil.isEmpty(parentInfo)) {
      qName = parentInfo;
      if (!StringUtil.startsWithChar(name, '[')) qName += ".";
    }
    qName += name;

    StringBuilder typeAndInitializer = new StringBuilder();
    String variableOrFieldTypeText = getVariableOrFieldTypeText(variableOrField, substitutor);
    String inferredType = getVariableOrFieldInferredTypeText(variableOrField, originalElement, substitutor);

    // A type is shown only when declared type text exists. Inferred text (null by default) then
    // replaces it, but it never appears on its own.
    if (variableOrFieldTypeText != null) {
      appendType(variableOrField, inferredType != null ? inferredType : variableOrFieldTypeText, typeAndInitializer);
    }

    if (variableOrField instanceof JSVariable && variableOrField.hasInitializer()) {
      appendVariableInitializer((JSVariable)variableOrField, typeAndInitializer);
    }

    ObjectKind kind = getFieldOrVariableKind(variableOrField);
    String textWithHighlighting = buildHtmlForVariableOrField(variableOrField, modifiers.toString(), qName, hasVarPrefix, typeAndInitializer);
    return buildResult(kind, textWithHighlighting, variableOrField, originalElement);
  }

  /**
   * A valid JS identifier that stands in for the name during highlighting, so the fragment still
   * parses whatever qName contains; it is replaced by the real name afterwards.
   */
  private static final String NAME_STUB = "$$Name$$";

  /**
   * Text with a var keyword parses standalone, parameters are wrapped in "function f( " and
   * everything else in "class { ". Example: parameter x typed number gives "function f( $$Name$$:
   * number", with the highlight at 12..20.
   */
  protected static @NotNull String buildHtmlForVariableOrField(@NotNull PsiElement owner,
                                                               @NotNull CharSequence modifiers,
                                                               @NotNull CharSequence qName,
                                                               boolean hasVarPrefix,
                                                               @NotNull CharSequence typeAndInitializer) {
    String prefix = hasVarPrefix ? "" : owner instanceof JSParameter ? "function f( " : "class { ";
    String finalText = prefix + modifiers + NAME_STUB + typeAndInitializer;
    int modifiersWithPrefixLength = modifiers.length() + prefix.length();

    TextRange toHighlight = new TextRange(modifiersWithPrefixLength, modifiersWithPrefixLength + NAME_STUB.length());

    return getQuickNavigateHtmlHighlighting(owner, qName, prefix, finalText, toHighlight);
  }

  /**
   * In unit-test mode no highlighting is tried, so tests see plain escaped text. The highlighter
   * receives the prefix length as its start, so the wrapper is left out of its output. Italic
   * styling is removed, and NAME_STUB is replaced only after highlighting or escaping.
   */
  protected static @NotNull String getQuickNavigateHtmlHighlighting(@NotNull PsiElement owner,
                                                        @NotNull CharSequence qName,
                                                        @NotNull String prefixToExclude,
                                                        @NotNull String finalText,
                                                        @Nullable TextRange toHighlight) {
    CharSequence result = ApplicationManager.getApplication().isUnitTestMode() ? null : JSHtmlHighlightingUtil.tryGetHtmlHighlighting(owner, finalText, toHighlight,
                                                                                                                prefixToExclude.length(), finalText.length());
    if (result == null) {
      result = XmlTagUtilBase.escapeString(finalText.substring(prefixToExclude.length()), false);
    }
    else {
      result = result.toString().replace("font-style:italic;", "");
    }
    return result.toString().replace(NAME_STUB, qName);
  }

  @Nullable
  protected String getVariableOrFieldTypeText(@NotNull JSFieldVariable variableOrField, @NotNull JSTypeSubstitutor substitutor) {
    return getTypeTextForQuickNavigate(getVariableOrFieldType(variableOrField), substitutor);
  }

  /**
   * Only parameters get a label; fields and variables start directly with their declaration text.
   */
  protected @NotNull ObjectKind getFieldOrVariableKind(@NotNull JSFieldVariable variableOrField) {
    return variableOrField instanceof JSParameter
      ? ObjectKind.PARAMETER
      : ObjectKind.SIMPLE_DECLARATION;
  }

  /**
   * Empty text gives an empty string. The label font size and the unused-element color are added
   * only outside tests, so test output is the stable ` <span style="">(a.js)</span>`.
   */
  private static String buildAdditionalInformationText(@NotNull String text) {
    if (StringUtil.isEmpty(text)) return "";
    final Color color = CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES.getDefaultAttributes().getForegroundColor();
    StringBuilder result = new StringBuilder();
    result.append(" <span");

    result.append(" style=\"");

    Font font = StartupUiUtil.getLabelFont();

    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      if (font != null) {
        result.append("font-size:").append(font.getSize()).append("pt").append(";");
      }

      if (color != null) {
        result.append("color:").append(ColorUtil.toHex(color)).append(";");
      }
    }
    result.append("\">");
    result.append(text);
    result.append("</span>");
    return result.toString();
  }

  /**
   * Returns null for a class with no qualified name. The package is the qualified name up to its
   * last dot. It is used both to rebuild the shown name and to shorten same-package names in the
   * extends and implements lists.
   */
  @Nullable
  protected String createQuickNavigateForJSClass(@NotNull JSClass jsClass, PsiElement originalElement) {
    String qName = jsClass.getQualifiedName();
    if (qName == null) return null;

    StringBuilder attributesAndKeyword = new StringBuilder();
    String packageName = StringUtil.getPackageName(qName);
    appendClassAttributes(jsClass, originalElement, packageName, attributesAndKeyword);

    qName = getClassQualifiedName(jsClass, packageName);

    StringBuilder extendsImplements = new StringBuilder();
    appendClassExtendsAndImplements(jsClass, originalElement, packageName, extendsImplements);

    String htmlForClass = buildHtmlForClass(jsClass, attributesAndKeyword, qName, extendsImplements);
    return buildResult(ObjectKind.SIMPLE_DECLARATION, htmlForClass, jsClass, originalElement);
  }

  /**
   * No wrapper prefix is needed because the text already begins with "class" or "interface". The
   * highlight starts right after the attributes and that keyword.
   */
  private static String buildHtmlForClass(@NotNull JSClass jsClass,
                                          CharSequence attributesAndKeyword,
                                          String qName,
                                          CharSequence extendsImplements) {
    String finalText = attributesAndKeyword + NAME_STUB + extendsImplements;
    TextRange range = new TextRange(attributesAndKeyword.length(), attributesAndKeyword.length() + NAME_STUB.length());
    return getQuickNavigateHtmlHighlighting(jsClass, qName, "", finalText, range);
  }

  /**
   * A class parent gives its qualified name, or "default" when it has none. Any other parent gives
   * "", which callers treat as no qualifier.
   */
  @Nullable
  protected String getParentInfo(@Nullable PsiElement parent, @NotNull PsiNamedElement element, @NotNull final JSTypeSubstitutor substitutor) {
    if (parent instanceof JSClass) {
      return StringUtil.notNullize(((JSClass)parent).getQualifiedName(), "default");
    }
    return "";
  }

  /**
   * Matches a token directly inside an attribute, or inside an attribute value whose parent is an
   * attribute. It returns "name value" with the quotes removed and a missing value shown as empty.
   */
  @Nullable
  private static String checkAndGetXmlAttributeQuickNavigate(@NotNull PsiElement element) {
    String xmlAttributeDoc = null;
    final PsiElement xmlAttribute = element.getParent() instanceof XmlAttribute ? element.getParent() : (
      element.getParent() instanceof XmlAttributeValue && element.getParent().getParent() instanceof XmlAttribute ? element.getParent()
                                                                                                                                        .getParent() : null);

    if (xmlAttribute != null) {
      String value = StringUtil.unquoteString(StringUtil.notNullize(((XmlAttribute)xmlAttribute).getValue()));
      xmlAttributeDoc = ((XmlAttribute)xmlAttribute).getName() + ' ' + value;
    }

    return xmlAttributeDoc;
  }

  /**
   * A pure setter shows its first parameter's type, or null when it has no parameters. Otherwise
   * the contextual return type is used, with a wrapper type unwrapped through substitute(). A type
   * that cannot be presented gives null, so no type suffix is added.
   */
  @Nullable
  protected String getReturnTypeTextForQuickNavigate(@NotNull JSFunction function,
                                                     boolean get,
                                                     boolean set,
                                                     @NotNull JSTypeSubstitutor substitutor) {
    if (!get && set) {
      JSParameterList jsParameterList = function.getParameterList();
      if (jsParameterList != null) {
        JSParameterListElement[] jsParameters = jsParameterList.getParameters();

        if (jsParameters.length > 0) {
          return getTypeTextForQuickNavigate(jsParameters[0].getJSType(), substitutor);
        }
      }

      return null;
    }

    JSType type = JSFunctionImpl.getReturnTypeInContext(function, null);
    if (type instanceof JSFunctionReturnWrapperType) {
      type = type.substitute();
    }

    if (!JSFormatUtil.isPossiblyPresentableType(type, function, true)) {
      return null;
    }

    return getTypeTextForQuickNavigate(type, substitutor);
  }

  /**
   * Generic arguments are applied before presentable text is produced. The default EMPTY
   * substitutor leaves types unchanged, and a null type gives null.
   */
  @Nullable
  protected String getTypeTextForQuickNavigate(@Nullable JSType rawType, @NotNull JSTypeSubstitutor substitutor) {
    JSType type = JSTypeUtils.applyGenericArguments(rawType, substitutor);

    return type != null ? type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) : null;
  }

  /**
   * Decorators get the keyword "decorator @"; all other functions get "function ".
   */
  protected void appendFunctionAttributes(@NotNull JSFunction function, @NotNull StringBuilder result, boolean shouldAppendKeyword) {
    appendAttrList(function, result);

    if (shouldAppendKeyword) {
      result.append(function.getKind() == JSFunction.FunctionKind.DECORATOR ? "decorator @" : "function ");
    }
  }

  /**
   * The keyword is left out for getters and setters, function properties, TypeScript signatures
   * and function types, and any function whose parent is a class.
   */
  protected boolean shouldAppendFunctionKeyword(@NotNull JSFunction function, @Nullable PsiElement parent) {
    if (JSPsiImplUtils.isGetterOrSetter(function)) {
      return false;
    }
    if (function instanceof JSFunctionProperty ||
        function instanceof TypeScriptFunctionSignature ||
        function instanceof TypeScriptFunctionType) {
      return false;
    }
    return ! (parent instanceof JSClass);
  }

  /**
   * Class members get formatted visibility. Otherwise "export" or "export default" is added only
   * inside a TypeScript module or an external ES module. The plain modifiers follow, e.g. "export
   * async function ".
   */
  protected void appendAttrList(@NotNull JSAttributeListOwner owner, @NotNull StringBuilder result) {
    JSAttributeList attributeList = owner.getAttributeList();
    if(attributeList == null) return;

    JSAttributeList.AccessType type = attributeList.getAccessType();

    String visibilityOrExportPart = null;
    PsiElement jsClass = JSUtils.getMemberContainingClass(owner);
    if(jsClass != null) {
      visibilityOrExportPart = JSFormatUtil.formatVisibility(type, owner);
    } else if (owner instanceof JSQualifiedNamedElement) {
      JSElement exportScope = ES6PsiUtil.getExportScope(owner);
      if (exportScope instanceof TypeScriptModule || ES6PsiUtil.isExternalModule(exportScope)) {
        if (((JSQualifiedNamedElement)owner).isExported()) {
          visibilityOrExportPart = "export";
        } else if (ES6ImportHandler.isExportedWithDefault(owner)) {
          visibilityOrExportPart = "export default";
        }
      }
    }

    if(visibilityOrExportPart != null) {
      result.append(visibilityOrExportPart);
      result.append(" ");
    }

    appendPlainModifierList(attributeList, result);
  }

  /**
   * Modifiers are always written in the order async, static, generator, whatever their order in
   * the source.
   */
  protected void appendPlainModifierList(@NotNull JSAttributeList attributeList, @NotNull StringBuilder result) {
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.ASYNC);
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.STATIC);
    appendModifierWithSpace(result, attributeList, JSAttributeList.ModifierType.GENERATOR);
  }

  @Nullable
  protected String getVariableOrFieldInferredTypeText(@NotNull JSFieldVariable resolved, @NotNull PsiElement originalElement, @NotNull JSTypeSubstitutor substitutor) {
    return null;
  }

  /**
   * Overridable hook; the default returns the element's own JS type.
   */
  protected JSType getVariableOrFieldType(@NotNull JSTypeDeclarationOwner variable) {
    return variable.getJSType();
  }

  /**
   * Overridable hook; the default EMPTY substitutor performs no generic substitution.
   */
  protected @NotNull JSTypeSubstitutor getTypeSubstitutor(@NotNull JSElement el, @NotNull PsiElement originalElement) {
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * The separator depends on the context's language presentation. A null or empty type appends
   * nothing.
   */
  protected void appendType(@NotNull PsiElement context, @Nullable String varType, @NotNull StringBuilder builder) {
    if (!StringUtil.isEmpty(varType)) {
      builder.append(JSSymbolPresentationProvider.getDefaultTypeSeparator(context)).append(varType);
    }
  }

  protected void appendClassAttributes(@NotNull JSClass jsClass,
                                             @NotNull PsiElement originalElement,
                                             @Nullable String packageOrModule,
                                             @NotNull StringBuilder result) {
    appendAttrList(jsClass, result);

    result.append(jsClass.isInterface() ? "interface " : "class ");
  }

  /**
   * An empty or null package gives just the simple name.
   */
  protected String getClassQualifiedName(@NotNull JSClass jsClass, @Nullable String packageOrModule) {
    return !StringUtil.isEmpty(packageOrModule) ? packageOrModule + "." + jsClass.getName() : jsClass.getName();
  }

  /**
   * The extends list falls back to "Object" only when the hook allows it and the class is not
   * itself named Object. The implements list goes on a new line.
   */
  protected void appendClassExtendsAndImplements(@NotNull JSClass jsClass, PsiElement originalElement, @NotNull String packageNameOrEmptyString, @NotNull StringBuilder result) {
    String extendsList = generateReferenceTargetList(jsClass.getExtendsList(), packageNameOrEmptyString);

    if (extendsList == null && isIncludeObjectInExtendsList() && !"Object".equals(jsClass.getName())) {
      extendsList = "Object";
    }

    if (extendsList != null) {
      result.append(" extends ").append(extendsList);
    }

    String implementsList = generateReferenceTargetList(jsClass.getImplementsList(), packageNameOrEmptyString);
    if (implementsList != null) {
      result.append("\nimplements ").append(implementsList);
    }
  }

  protected boolean isIncludeObjectInExtendsList() {
    return false;
  }

  /**
   * Joins the resolved names with "," and no space. Names in the given package are cut to their
   * simple name: with package "a.b", "a.b.Base" becomes "Base" while "c.Other" stays as is. An
   * empty list gives null, because the builder is never created.
   */
  @Nullable
  private static String generateReferenceTargetList(@Nullable final JSReferenceList implementsList,
                                                    @NotNull String packageName) {
    if (implementsList == null) {
      return null;
    }

    StringBuilder result = null;

    for (String refExprText : implementsList.getReferenceTexts()) {
      refExprText = JSImportHandlingUtil.resolveTypeName(refExprText, implementsList);

      if (result == null) {
        result = new StringBuilder();
      }
      else {
        result.append(",");
      }

      refExprText = StringUtil.notNullize(refExprText);
      String referencedPackageName = StringUtil.getPackageName(refExprText);
      result.append(referencedPackageName.equals(packageName) ? refExprText.substring(refExprText.lastIndexOf('.') + 1) : refExprText);
    }

    return result == null ? null : result.toString();
  }

  /**
   * Returns the keyword text plus a space, e.g. "const ". With no statement or keyword it returns
   * "", and the caller then uses the class-member template.
   */
  protected @NotNull String getVarPrefix(@NotNull JSVariable variable) {
    JSVarStatement statement = variable.getStatement();
    final JSVarStatement.VarKeyword keyword = statement != null ? statement.getVarKeyword(): null;
    return keyword != null ? keyword.getText() + " ": "";
  }

  /**
   * Prefers the literal-or-reference text and falls back to the full initializer source. A
   * 60-character initializer becomes its first 50 characters plus " ...".
   */
  protected void appendVariableInitializer(@NotNull JSVariable variable, @NotNull StringBuilder result) {
    String initializerText = variable.getLiteralOrReferenceInitializerText();
    if (initializerText == null) {
      JSExpression initializer = variable.getInitializer();
      if (initializer != null) {
        initializerText = initializer.getText();
      }
    }
    if (initializerText != null) {
      if (initializerText.length() > INITIALIZER_MAX_LENGTH) {
        initializerText = initializerText.substring(0, INITIALIZER_MAX_LENGTH) + " ...";
      }
      result.append(" = ").append(initializerText);
    }
  }

  /**
   * Appends the keyword and a space only when the list has that modifier.
   */
  protected static void appendModifierWithSpace(@NotNull final StringBuilder result, @NotNull final JSAttributeList attributeList, @NotNull JSAttributeList.ModifierType modifier) {
    if (attributeList.hasModifier(modifier)) {
      result.append(modifier.keyword).append(" ");
    }
  }

  /**
   * Renders an element with a caller-supplied declaration keyword and kind. An empty name gives
   * null.
   */
  @Nullable
  protected String createQuickNavigateForJSElement(@NotNull JSElement element, @NotNull PsiElement originalElement, @NotNull String declaration, @NotNull ObjectKind kind) {

    String qName = element instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)element).getQualifiedName() : element.getName();
    if (StringUtil.isEmpty(qName)) return null;

    StringBuilder attributesAndDeclaration = new StringBuilder();

    if (element instanceof JSAttributeListOwner) {
      appendAttrList((JSAttributeListOwner)element, attributesAndDeclaration);
    }
    attributesAndDeclaration.append(declaration);

    String result = buildHtmlForJSElement(element, attributesAndDeclaration, qName, !declaration.isEmpty());
    return buildResult(kind, result, element, originalElement);
  }

  /**
   * With a declaration keyword, the whole text is highlighted around the placeholder. Without one,
   * only the name is highlighted and the attribute text is placed in front of it.
   */
  private static String buildHtmlForJSElement(@NotNull JSElement element,
                                              CharSequence prefix,
                                              String qName,
                                              boolean hasDeclaration) {
    if (hasDeclaration) {
      String finalText = prefix + NAME_STUB;
      TextRange range = new TextRange(prefix.length(), prefix.length() + NAME_STUB.length());
      return getQuickNavigateHtmlHighlighting(element, qName, "", finalText, range);
    } else {
      return prefix + buildHtmlForName(element, qName);
    }
  }

  /**
   * Outside tests it tries name-only highlighting, and falls back to escaping the name.
   */
  private static @NotNull String buildHtmlForName(@NotNull JSElement element, @NotNull String name) {
    String result = ApplicationManager.getApplication().isUnitTestMode() ? null : JSHtmlHighlightingUtil.tryGetHtmlHighlightingForName(element, name);
    return result == null ? XmlTagUtilBase.escapeString(name, false) : result;
  }

  /**
   * For non-null input the result is non-null. Only leaves whose type is an identifier name are
   * replaced by their parent; everything else is returned unchanged.
   */
  @Contract("!null->!null")
  protected static PsiElement getOriginalElementOrParentIfLeaf(@Nullable PsiElement originalElement) {
    if (originalElement instanceof LeafPsiElement && JSKeywordSets.IDENTIFIER_NAMES.contains(originalElement.getNode().getElementType())) {
      originalElement = originalElement.getParent();
    }
    return originalElement;
  }
}
