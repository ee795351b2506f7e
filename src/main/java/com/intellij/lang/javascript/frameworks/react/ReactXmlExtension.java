/*
 * Plugs JSX tag handling into the XML support for JavaScript files and for HTML files whose
 * configured dialect enables JSX. It resolves tag names to component declarations, chooses how
 * attribute values are inserted (braces, quotes or nothing), and decides whether a tag may
 * collapse or already supplies a required attribute. Resolution has three steps.
 * resolveTopLevelTagOrComponent and resolveQualifiedComponent first gather candidates.
 * resolveComponentNameForCandidates then filters them with isPossibleReactComponent, merges
 * TypeScript overloads and builds results through getResolveResult. If that yields nothing, an
 * index lookup runs over a restricted scope. The only shared state is two stateless presentation
 * singletons.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.references.JSXNamespaceReference;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlChildRole;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.HtmlXmlExtension;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlExtension;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.XmlTagNameProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlExtension extends HtmlXmlExtension implements XmlTagNameProvider {
  /**
   * Wraps an inserted attribute value in curly braces and keeps the completion popup from opening;
   * one shared instance is enough because it holds no state.
   */
  private static final XmlExtension.AttributeValuePresentation BRACES_PRESENTATION = new XmlExtension.AttributeValuePresentation() {
    @NotNull
    @Override
    public String getPrefix() {
      return "{";
    }

    @NotNull
    @Override
    public String getPostfix() {
      return "}";
    }

    @Override
    public boolean showAutoPopup() {
      return false;
    }
  };
  /**
   * Inserts a value with no delimiters at all; returned when the JSX code style setting is NONE.
   */
  private static final XmlExtension.AttributeValuePresentation EMPTY_VALUE_PRESENTATION = new XmlExtension.AttributeValuePresentation() {
    @NotNull
    @Override
    public String getPrefix() {
      return "";
    }

    @NotNull
    @Override
    public String getPostfix() {
      return "";
    }

    @Override
    public boolean showAutoPopup() {
      return false;
    }
  };

  /**
   * Resolves a dotted tag such as Foo.Bar by expanding the qualifier and looking up the local name
   * inside it. If no candidate passes the filter, it falls back in one of two ways. When the
   * nested lookup found nothing, it searches the index using the full tag name, for example
   * "Foo.Bar" rather than "Bar". Otherwise it returns the unfiltered nested elements.
   */
  @NotNull
  public static ResolveResult[] resolveQualifiedComponent(@NotNull XmlTag element) {
    JSXNamespaceReference qualifierReference = getQualifierReference(element);
    // An unqualified tag has no namespace reference, so it yields no results here.
    if (qualifierReference == null) return ResolveResult.EMPTY_ARRAY;

    final String name = element.getLocalName();
    final Collection<PsiElement> qualifierExpansion = JSXResolveUtil.expandReferenceElements(element, qualifierReference);

    // Without qualifier targets there is nothing to search for the nested name.
    if (qualifierExpansion.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    Collection<PsiElement> nestedElements = JSXResolveUtil.resolveNestedName(element, name, qualifierExpansion, qualifierReference);

    // Only possible components survive here; an empty result triggers the fallback below.
    ResolveResult[] result = resolveComponentNameForCandidates(element, nestedElements);
    if (result.length > 0) return result;

    // global names
    Collection<? extends PsiElement> matchedElements =
      nestedElements.isEmpty() ? ContainerUtil.createMaybeSingletonList(resolveGlobalComponentElements(element, element.getName()))
                               : nestedElements;

    return JSResolveResult.toResolveResults(matchedElements);
  }

  @Nullable
  public static JSXNamespaceReference getQualifierReference(@NotNull XmlTag element) {
    PsiReference[] references = element.getReferences();
    if (references.length == 0) return null;

    PsiReference parentRef = references[references.length - 1];
    if (!(parentRef instanceof JSXNamespaceReference)) return null;

    return (JSXNamespaceReference)parentRef;
  }

  /**
   * Lowercase names in TypeScript are resolved as intrinsic elements, so "div" in a TSX file goes
   * to TypeScriptReactTagUtil. In plain JSX, "div" resolves to nothing. Component-cased names go
   * through scope lookup, filtering and then the index fallback.
   */
  @NotNull
  public static ResolveResult[] resolveTopLevelTagOrComponent(@NotNull XmlTag element) {
    String name = element.getName();
    boolean isTS = DialectDetector.isTypeScript(element);
    boolean isComponentName = isComponentName(name);

    if (isTS && !isComponentName) {
      return JSResolveResult.toResolveResults(
        ContainerUtil.createMaybeSingletonList(TypeScriptReactTagUtil.resolveTag(element))
      );
    }

    if (!isComponentName) return ResolveResult.EMPTY_ARRAY;

    final Collection<? extends PsiElement> matchedElements = JSXResolveUtil.resolveTopLevelName(element, name);

    ResolveResult[] result = resolveComponentNameForCandidates(element, matchedElements);
    if (result.length > 0) return result;

    // global names
    Collection<? extends PsiElement> possibleNativeElements =
      matchedElements.isEmpty() ? ContainerUtil.createMaybeSingletonList(resolveGlobalComponentElements(element, name))
                                : matchedElements;

    return JSResolveResult.toResolveResults(possibleNativeElements);
  }

  @Nullable
  private static PsiElement resolveGlobalComponentElements(@NotNull XmlTag element, @NotNull String name) {
    if (DialectDetector.isTypeScript(element)) {
      return null;
    }
    else {
      return resolveComponentForIndexes(element, name);
    }
  }

  @NotNull
  private static JSResolveResult getResolveResult(@NotNull PsiElement first, @NotNull XmlTag element) {
    if ((first instanceof ES6ImportedBinding) ||
        (first instanceof ES6ImportSpecifierAlias) ||
        (first instanceof TypeScriptImportStatement) ||
        (first instanceof JSVariable)) {
      return resolveResult(first, null);
    }
    else if (first instanceof ES6ImportSpecifier) {
      ES6ImportSpecifier importSpecifier = (ES6ImportSpecifier)first;
      PsiElement resolved = ContainerUtil.getFirstItem(JSResolveResult.resolveReference(importSpecifier));
      // If the specifier does not resolve, the specifier itself becomes the target with no import
      // part.
      return resolved != null ? resolveResult(resolved, importSpecifier) : resolveResult(importSpecifier, null);
    }
    else if (first instanceof TypeScriptFunction && ((TypeScriptFunction)first).isOverloadImplementation()) {
      // attempt to resolve suitable overload signature
      JSRecordTypeImpl propsType = TypeScriptReactComponentUtil.createRecordTypeFromTag(element, first);
      JSResolveResult signature = TypeScriptSignatureChooser.getOverloadSignatureForImplementation(first, ContainerUtil.createMaybeSingletonList(propsType));
      if (signature.isValidResult() && signature.getElement() != null) {
        return resolveResult(signature.getElement(), null);
      }
    }
    return resolveResult(first, null);
  }

  @Nullable
  private static PsiElement resolveComponentForIndexes(@NotNull XmlTag tag, @NotNull String name) {
    boolean hasQualifier = hasQualifiedName(tag);
    GlobalSearchScope resolveScope = getResolveScopeForIndexProcessing(tag, hasQualifier);
    if (resolveScope == null) return null;

    Collection<? extends PsiElement> elements =
      JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(name, resolveScope);

    PsiElement lastPossible = null;
    for (PsiElement candidate : elements) {
      if (isReactComponent(candidate)) return candidate;
      if (isPossibleReactComponent(candidate)) {
        lastPossible = candidate;
      }
    }
    return lastPossible;
  }


  @Nullable
  public static GlobalSearchScope getResolveScopeForIndexProcessing(@NotNull XmlTag tag, boolean hasQName) {
    // True when the tag sits inside an external module; it decides which files the scope lets
    // through.
    final boolean acceptOnlyModules = ES6PsiUtil.findExternalModule(tag) != null;

    // Don't allow resolve non-qualified component module from other modules
    if (!hasQName && acceptOnlyModules) return null;

    final PsiManager manager = tag.getManager();
    // The anonymous scope narrows the tag's normal resolve scope and looks up the PSI file for
    // each candidate virtual file.
    return new DelegatingGlobalSearchScope(JSResolveUtil.getResolveScope(tag)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        PsiFile psiFile = manager.findFile(file);
        if (!(psiFile instanceof JSFile)) return false;
        // When the tag sits in an external module, only module files are searched.
        // Otherwise only JS files that are not modules are searched. Non-JS files are always excluded.
        return ((JSFile)psiFile).isCommonJSModule() == acceptOnlyModules;
      }
    };
  }

  @Contract("null -> false")
  public static boolean isComponentName(@Nullable String name) {
    if (name == null) return false;
    if (name.indexOf(".") > 0 && name.charAt(0) != '[') return true;
    if (name.isEmpty()) return false;

    final char firstChar = name.charAt(0);
    return Character.isUpperCase(firstChar) || firstChar == '_';
  }

  @Nullable
  protected static JSExpression getInitializer(@NotNull PsiElement element) {
    if (element instanceof JSVariable) {
      return ((JSVariable)element).getInitializerOrStub();
    }
    else if (element instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)element).getInitializerOrStub();
    }
    else if (element instanceof JSProperty) {
      JSFunction function = ((JSProperty)element).tryGetFunctionInitializer();
      return function instanceof JSExpression ? (JSExpression)function : null;
    }
    return null;
  }

  @Override
  public boolean isAvailable(final PsiFile file) {
    if (file instanceof JSFile) {
      return true;
    }
    FileType fileType = file.getFileType();
    if (fileType instanceof LanguageFileType &&
        HTMLLanguage.INSTANCE.equals(((LanguageFileType)fileType).getLanguage())) {
      JSLanguageDialect version = DialectDetector.getConfiguredJSVersion(file); // target dialect
      return version.getOptionHolder().isJSX;
    }
    return false;
  }

  @Nullable
  @Override
  public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    return nameElement.getTreeParent() instanceof JSXXmlLiteralExpressionImpl
           ? new ReactTagNameReference(nameElement, startTagFlag)
           : super.createTagNameReference(nameElement, startTagFlag);
  }

  /**
   * A looser test than isReactComponent, used to filter candidates. Element kinds not handled
   * below fall through to true. That includes a JSClass that is a TypeScript type alias, since it
   * skips the inner check.
   */
  public static boolean isPossibleReactComponent(@NotNull PsiElement element) {
    if (isReactComponent(element)) return true;

    if (element instanceof JSVariable || element instanceof JSDefinitionExpression || element instanceof JSProperty) {
      // TypeScript variables are judged by their declared type; other declarations by the type of
      // their initializer.
      if (element instanceof JSVariable && DialectDetector.isTypeScript(element)) {
        return isCompatibleComponentType(((JSVariable)element).getJSType());
      }
      JSExpression initializer = getInitializer(element);
      JSType type = JSResolveUtil.getExpressionJSType(initializer);
      return isCompatibleComponentType(type);
    }
    else if (element instanceof JSClass) {
      if (!(element instanceof TypeScriptTypeAlias)) {
        // A class counts as possible when it is not an interface and has an extends list, whatever
        // that list names.
        return !((JSClass)element).isInterface() && ((JSClass)element).getExtendsList() != null;
      }
    }
    else if (element instanceof JSCallExpression) {
      // A call that records a wrapped component name is decided by that name's casing alone;
      // otherwise the call's expression type decides.
      String name = resolveCallComponentName((JSCallExpression)element);
      if (name != null) return isComponentName(name);

      JSType type = JSResolveUtil.getExpressionJSType((JSExpression)element);
      return isCompatibleComponentType(type);
    }

    return true;
  }

  /**
   * Rejects non-string primitives and record types lacking a "render" property; null and all other
   * types pass. For example, a number type gives false, a string type gives true, and an object
   * type with "render" gives true.
   */
  protected static boolean isCompatibleComponentType(JSType type) {
    if (type instanceof JSPrimitiveType && !(type instanceof JSStringType)) return false;
    if (type instanceof JSRecordType && !((JSRecordType)type).hasProperty("render")) return false;
    return true;
  }

  /**
   * Strict test for a definite component. Variables and definitions qualify through a JSX literal
   * initializer or an initializer the JSX dialect recognizes. In TypeScript, a variable also
   * qualifies through a record type with "render" or "propTypes", or through a function
   * initializer whose variable name is component-cased and whose signature fits. Imports always
   * qualify, functions need a component-cased name, and classes are checked by their extends list.
   */
  public static boolean isReactComponent(@Nullable PsiElement element) {
    if (element == null) {
      return false;
    }

    if (element instanceof JSVariable || element instanceof JSDefinitionExpression) {
      JSExpression rightmostInitializer = getInitializer(element);
      if (rightmostInitializer instanceof JSXmlLiteralExpression) return true;
      if (JSXHarmonyLanguageDialect.isReactComponent(rightmostInitializer)) return true;

      if (DialectDetector.isTypeScript(element) && element instanceof JSVariable) {
        JSType type = ((JSVariable)element).getJSType();
        JSRecordType recordType = type != null ? type.asRecordType() : null;
        if (recordType != null && (recordType.hasProperty("render") || recordType.hasProperty("propTypes"))) {
          return true;
        }

        // Once this branch is reached, the signature alone decides the answer for the variable.
        if (rightmostInitializer instanceof JSFunction && isComponentName(((JSVariable)element).getName())) {
          return isFunctionComponentBySignature((JSFunction)rightmostInitializer);
        }
      }
    }

    if (element instanceof JSCallExpression) {
      if (JSXHarmonyLanguageDialect.isReactComponent((JSCallExpression)element)) {
        return true;
      }
    }

    if (element instanceof ES6ImportExportDeclarationPart) return true;
    if (element instanceof TypeScriptImportStatement) return true;
    if (element instanceof JSFunction) {
      JSFunction function = (JSFunction)element;
      return function.getName() != null && isComponentName(function.getName());
    }
    if (element instanceof JSClass) {
      JSClass jsClass = (JSClass)element;
      ThreeState acceptableClassComponent = isAcceptableClassComponent(jsClass);
      switch (acceptableClassComponent) {
        case YES: return true;
        case NO: return false;
        // UNSURE means the extends list named no known component class directly, so the full
        // hierarchy is walked.
        case UNSURE: return checkClassHierarchyHasComponent(jsClass);
      }
    }

    return false;
  }

  @Override
  public void addTagNameVariants(final List<LookupElement> elements, @NotNull final XmlTag tag, String prefix) {
    // no tag name variants are contributed
  }


  @Override
  public boolean shouldBeInserted(XmlAttributeDescriptor descriptor) {
    if ("children".equals(descriptor.getName())) {
      return false;
    }
    return super.shouldBeInserted(descriptor);
  }

  @Override
  @NotNull
  public XmlExtension.AttributeValuePresentation getAttributeValuePresentation(@Nullable XmlTag tag, @NotNull String name, @NotNull String defaultAttrQuote) {
    if (tag instanceof JSXXmlLiteralExpressionImpl) {
      final JSCodeStyleSettings.JSXAttributeValuePresentation value = getAttributeValue(tag, name);
      if(value == JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES) {
        return createValueWithBraces();
      } else if(value == JSCodeStyleSettings.JSXAttributeValuePresentation.NONE) {
        return createEmptyValue();
      }
    }

    return super.getAttributeValuePresentation(tag, name, defaultAttrQuote);
  }

  @NotNull
  private static JSCodeStyleSettings.JSXAttributeValuePresentation getTypeBasedJSXAttributeValuePresentation(@NotNull XmlAttributeDescriptor descriptor) {
    JSType type = getType(descriptor);
    if (type != null && type.getSource().isTypeScript()) {
      type = type.substitute();
    }
    return !JSTypeUtils.isStringOrStringUnion(type, false) ? JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES : JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  @NotNull
  public static JSCodeStyleSettings.JSXAttributeValuePresentation getAttributeValue(@NotNull XmlTag tag, @NotNull String name) {
    if (tag instanceof JSXXmlLiteralExpressionImpl) {
      JSCodeStyleSettings.JSXAttributeValuePresentation value = JSCodeStyleSettings.getJSXAttributeValue(tag);

      if (value == JSCodeStyleSettings.JSXAttributeValuePresentation.TYPE_BASED) {
        XmlElementDescriptor descriptor = tag.getDescriptor();

        if (descriptor != null) {
          XmlAttributeDescriptor attributeDescriptor = descriptor.getAttributeDescriptor(name, tag);
          if (attributeDescriptor instanceof ReactAttributeDescriptor) {
            return getTypeBasedJSXAttributeValuePresentation(attributeDescriptor);
          }
        }
      }
      return value;
    }

    return JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  @NotNull
  private static XmlExtension.AttributeValuePresentation createValueWithBraces() {
    return BRACES_PRESENTATION;
  }

  @NotNull
  private static XmlExtension.AttributeValuePresentation createEmptyValue() {
    return EMPTY_VALUE_PRESENTATION;
  }

  @Nullable
  public static JSType getType(@Nullable XmlAttributeDescriptor descriptor) {
    if (!(descriptor instanceof ReactAttributeDescriptor)) {
      return null;
    }

    return ((ReactAttributeDescriptor)descriptor).getValueType();
  }

  @Nullable
  public static JSType getPropType(@Nullable PsiElement declaration) {
    if (declaration instanceof JSTypeInfoOwner) {
      JSTypeInfoOwner signature = (JSTypeInfoOwner)declaration;
      return signature.getJSType();
    }
    else if (declaration instanceof JSImplicitElement) {
      String typeString = ((JSImplicitElement)declaration).getTypeString();
      if (!StringUtil.isEmpty(typeString)) {
        return JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(declaration, false));
      }
    }
    return null;
  }

  /**
   * Accepts a function as a component when it is not a constructor, does not return a primitive or
   * void, and takes at most two parameters. For example, (a, b, c) => x gives false. A null return
   * type passes the return check.
   */
  public static boolean isFunctionComponentBySignature(@NotNull JSFunction element) {
    if (element.isConstructor()) return false;

    JSType returnedType = element.getReturnType();
    if (returnedType instanceof JSPrimitiveType || returnedType instanceof JSVoidType) return false;

    final JSParameterListElement[] parameters = element.getParameters();
    return parameters.length <= 2;
  }

  @NotNull
  private static ResolveResult[] resolveComponentNameForCandidates(@NotNull XmlTag tag, @NotNull Collection<? extends PsiElement> candidates) {
    if (candidates.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    final Collection<PsiElement> visitedOverloadImplementations = new HashSet<>();
    final ArrayList<ResolveResult> results = new ArrayList<>();
    for (PsiElement nativeComponent : candidates) {
      if (!isPossibleReactComponent(nativeComponent)) continue;

      if (nativeComponent instanceof TypeScriptFunction) {
        TypeScriptFunction function = (TypeScriptFunction)nativeComponent;
        if (function.isOverloadDeclaration()) {
          final TypeScriptFunction resolvedFunction = TypeScriptPsiUtil.getOverloadImplementation((TypeScriptFunction)nativeComponent);
          // A declaration without an implementation is kept as it is and is never deduplicated.
          nativeComponent = resolvedFunction == null ? nativeComponent : resolvedFunction; // resolve overload to implementation

          if (resolvedFunction != null && !visitedOverloadImplementations.add(resolvedFunction)) {
            continue;
          }
        }
        else if (function.isOverloadImplementation() && !visitedOverloadImplementations.add(nativeComponent)) {
          continue;
        }
      }

      results.add(getResolveResult(nativeComponent, tag));
    }

    return results.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @NotNull
  private static JSResolveResult resolveResult(@NotNull PsiElement element, @Nullable ES6ImportExportDeclarationPart import_) {
    return new JSResolveResult(element, import_, null);
  }

  /**
   * The processor returns false, which stops the walk, as soon as an ancestor's name is a known
   * component class name. The negated walk result is therefore true exactly when such an ancestor
   * was found.
   */
  static boolean checkClassHierarchyHasComponent(@NotNull JSClass jsClass) {
    final TypeScriptUtil.JSClassHierarchyProcessor processor = (parentCandidate, typeSubstitutor, fromImplements) -> {
      String parentCandidateName = parentCandidate.getName();
      return !TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(parentCandidateName);
    };

    return !JSClassUtils.processClassesInHierarchy(jsClass, false, processor);
  }

  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement resolveResult) {
    return getElementsByImport(resolveResult, true);
  }

  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement resolveResult, boolean resolveImplementation) {
    if (resolveResult == null) return ContainerUtil.emptyList();

    return JSStubBasedPsiTreeUtil.calculateMeaningfulElements(resolveResult).stream()
      .flatMap(element -> {
        if (resolveImplementation && element instanceof JSCallExpression) {
          JSCallExpression callExpression = (JSCallExpression)element;
          return resolveCallExpression(callExpression).stream();
        }

        if (element instanceof JSVariable && ((JSVariable)element).getTypeElement() == null) {
          JSExpression initializer = JSPsiImplUtils.getRightmostInitializer((JSVariable)element);
          if (initializer instanceof JSFunction) {
            element = initializer;
          }
        }

        return Stream.of(element);
      })
      .collect(Collectors.toList());
  }


  @NotNull
  public static Collection<PsiElement> resolveCallExpression(@NotNull JSCallExpression result) {
    String componentName = resolveCallComponentName(result);
    return resolveCallExpressionForName(result, componentName);
  }

  @NotNull
  public static Collection<PsiElement> resolveCallExpressionForName(@NotNull JSCallExpression result, String componentName) {
    if (!StringUtil.isEmpty(componentName)) {
      PsiElement containingFile = ES6PsiUtil.findExternalModule(result);
      if (containingFile != null) {
        PsiElement component = JSStubBasedPsiTreeUtil.resolveLocally(componentName, containingFile);
        if (component != null && isPossibleReactComponent(component)) {
          return ContainerUtil.createMaybeSingletonList(component);
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  @Nullable
  public static String resolveCallComponentName(@NotNull JSCallExpression result) {
    JSElementIndexingData indexingData = result.getIndexingData();
    if (indexingData != null) {
      Map<String, String> userStrings = indexingData.getUserStrings();
      if (userStrings != null) {
        return userStrings.get("wrapped.component.name");
      }
    }
    return null;
  }

  public static boolean nonJsxTag(@Nullable XmlTag tag) {
    // Null also counts as a non-JSX tag.
    return !(tag instanceof JSXXmlLiteralExpressionImpl);
  }

  public static boolean hasQualifiedName(@NotNull XmlTag tag) {
    // True when the full name differs from the local name, as with "Foo.Bar" against its local
    // name "Bar".
    return !tag.getLocalName().equals(tag.getName());
  }

  @NotNull
  public static ThreeState isAcceptableClassComponent(@NotNull JSClass jsClass) {
    if (jsClass.isInterface() || jsClass.getExtendsList() == null) return ThreeState.NO;

    for (String textName : jsClass.getExtendsList().getReferenceTexts()) {
      final int in = textName.lastIndexOf(".");
      if (in > 0 && textName.length() > in + 1) {
        textName = textName.substring(in + 1);
      }

      if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(textName)) {
        return ThreeState.YES;
      }
    }

    return ThreeState.UNSURE;
  }

  @Override
  @Nullable
  public XmlNSDescriptor getNSDescriptor(final XmlTag element, final String namespace, final boolean strict) {
    XmlElementDescriptor descriptor = element.getDescriptor();
    if (descriptor instanceof ReactXmlElementDescriptor) {
      return descriptor.getNSDescriptor();
    }
    return super.getNSDescriptor(element, namespace, strict);
  }

  @Override
  public boolean isCollapsibleTag(XmlTag tag) {
    final ASTNode child = XmlChildRole.START_TAG_END_FINDER.findChild(tag.getNode());

    if (child != null && TreeUtil.findSibling(child, JSStubElementTypes.XML_JS_SCRIPT) != null) {
      return false;
    }

    return child != null;
  }

  @Override
  public boolean isRequiredAttributeImplicitlyPresent(XmlTag tag, String attrName) {
    String tagName = tag.getName();
    if (isComponentName(tagName)) {
      boolean isChildrenAttr = "children".equals(attrName);
      boolean afterAttributesSection = false;
      for (PsiElement child : tag.getChildren()) {
        if ((!isChildrenAttr || afterAttributesSection) && child instanceof JSEmbeddedContent) {
          return true;
        }
        IElementType type = child.getNode().getElementType();
        if (isChildrenAttr && (child instanceof XmlText || child instanceof XmlTag || type == JSTokenTypes.XML_ENTITY_REF)) {
          return true;
        }
        if (!isChildrenAttr && (type == XmlTokenType.XML_EMPTY_ELEMENT_END || type == XmlTokenType.XML_TAG_END)) {
          break;
        }
        // Set after the first '>' that closes the start tag; |= keeps the flag set for every later
        // child.
        afterAttributesSection |= type == XmlTokenType.XML_TAG_END;
      }
      return false;
    }
    return false;
  }
}
