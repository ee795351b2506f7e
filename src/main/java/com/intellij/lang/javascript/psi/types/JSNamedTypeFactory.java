package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNamedTypeFactory {
  static final char QUOTE_ESCAPE_MARK = 'q';
  static final String QUOTE_ESCAPE =  '\u0001' + Character.toString(QUOTE_ESCAPE_MARK);
  private static final String PROTOTYPE_SUFFIX = ".prototype";
  private static final String PROTOTYPE_CONSTRUCTOR_SUFFIX = ".prototype.constructor";
  // marks a type string whose type inherits from Function
  static final String FUNCTION_TYPE_SUFFIX = '\u0001' + "f";

  @NotNull
  public static JSType createExplicitlyDeclaredType(@NotNull String typeString, @Nullable PsiElement scopeElement) {
    return createType(typeString,
                      JSTypeSourceFactory.createTypeSource(scopeElement, true),
                      JSContext.INSTANCE);
  }

  @NotNull
  public static JSType createType(@NotNull final String typeTextWithPrefix, @NotNull JSTypeSource typeSource, @NotNull final JSContext jsContext) {
    return createType(typeTextWithPrefix, typeSource, JSTypeContext.fromJSContext(jsContext));
  }

  @NotNull
  public static JSType createType(@NotNull final String typeTextWithPrefix, @NotNull JSTypeSource typeSource, @NotNull final JSTypeContext jsContext) {
    return createType(typeTextWithPrefix, typeSource, jsContext, true);
  }

  @NotNull
  public static JSType createType(@NotNull final String typeText, @NotNull JSTypeSource typeSource, @NotNull final JSTypeContext jsContext,
                                  boolean typeTextFromJSDoc) {
    return createType(typeText, typeSource, jsContext, typeTextFromJSDoc, false);
  }

  @NotNull
  public static JSType createType(@NotNull final String typeTextWithPrefix, @NotNull JSTypeSource typeSource, @NotNull final JSTypeContext jsContext,
                                  boolean typeTextFromJSDoc, boolean isFunction) {
    if ("*".equals(typeTextWithPrefix) || ("any".equals(typeTextWithPrefix) && (
      typeSource.getLanguage() == JSTypeSource.SourceLanguage.TS ||
      typeSource.getSourceElement() instanceof JSTypeDeclaration))) {
      return JSAnyType.getWithLanguage(typeSource.getLanguage(), true);
    }
    final PsiFile containingFile = typeSource.getScope();

    if (typeSource.getLanguage() == JSTypeSource.SourceLanguage.TS && "unknown".equals(typeTextWithPrefix)) {
      return JSUnknownType.TS_INSTANCE;
    }

    // refer to the original file instead of a copy
    if (containingFile != null && containingFile != containingFile.getOriginalFile()) {
      typeSource = new JSTypeSource(containingFile.getOriginalFile(), typeSource.getSourceElement(), typeSource.getLanguage(), typeSource.isStrict());
    }

    String typeText = typeTextWithPrefix;

    if (typeSource.getLanguage() == JSTypeSource.SourceLanguage.AS) {
      JSType specializedComponent = null;
      if ("Vector$object".equals(typeTextWithPrefix)) {
        specializedComponent = createType("Object", typeSource, JSContext.INSTANCE);
      }
      if ("Vector$int".equals(typeTextWithPrefix)) {
        specializedComponent = createType("int", typeSource, JSContext.INSTANCE);
      }
      if ("Vector$uint".equals(typeTextWithPrefix)) {
        specializedComponent = createType("uint", typeSource, JSContext.INSTANCE);
      }
      if ("Vector$double".equals(typeTextWithPrefix)) {
        specializedComponent = createType("Number", typeSource, JSContext.INSTANCE);
      }
      if (specializedComponent != null) {
        return new JSGenericTypeImpl(typeSource, createType("Vector", typeSource, jsContext), specializedComponent);
      }
    }

    // restore escaped quotes
    typeText = StringUtil.replace(typeText, QUOTE_ESCAPE, "\"");

    JSTypeContext calculatedJsContext = jsContext;
    if (typeText.endsWith(FUNCTION_TYPE_SUFFIX)) {
      typeText = typeText.substring(0, typeText.length() - FUNCTION_TYPE_SUFFIX.length());
      isFunction = true;
    } else if (typeText.endsWith(PROTOTYPE_SUFFIX)) {
      typeText = typeText.substring(0, typeText.length() - PROTOTYPE_SUFFIX.length());
      calculatedJsContext = JSTypeContext.PROTOTYPE;
    } else if (typeText.endsWith(PROTOTYPE_CONSTRUCTOR_SUFFIX)) {
      typeText = typeText.substring(0, typeText.length() - PROTOTYPE_CONSTRUCTOR_SUFFIX.length());
      calculatedJsContext = JSTypeContext.STATIC;
    } else if (typeText.endsWith(".")) {
      typeText = typeText.substring(0, typeText.length() - 1);
      calculatedJsContext = JSTypeContext.STATIC;
    } else if (typeText.endsWith("#")) {
      typeText = typeText.substring(0, typeText.length() - 1);
      calculatedJsContext = JSTypeContext.INSTANCE;
    }

    if (typeSource.getLanguage() == JSTypeSource.SourceLanguage.JS && typeSource.getSourceElement() instanceof JSFunctionItem &&
        calculatedJsContext != JSTypeContext.INSTANCE) {
      isFunction = true;
    }

    if (typeText.startsWith("typeof import(")) {
      calculatedJsContext = JSTypeContext.STATIC;
      typeText = typeText.substring("typeof ".length());
    }

    JSType specialType = JSSpecialNamedTypeImpl.getSpecialType(typeText, typeSource, calculatedJsContext, typeTextFromJSDoc);

    return specialType != null ? specialType :
           new JSTypeImpl(typeText,
                          typeSource,
                          calculatedJsContext,
                          isFunction);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable final JSQualifiedName qualifiedName,
                                            @NotNull final JSContext jsContext,
                                            @Nullable final PsiElement scopeElement) {
    return createNamespace(qualifiedName, jsContext, scopeElement, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable final JSQualifiedName qualifiedName,
                                            @NotNull final JSContext jsContext, @Nullable PsiElement scopeElement, boolean strict) {
    return createNamespace(qualifiedName, jsContext, scopeElement, strict, true);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable final JSQualifiedName qualifiedName,
                                            @NotNull final JSContext jsContext, @Nullable PsiElement scopeElement, boolean strict,
                                            boolean explicitlyDeclared) {
    return createNamespace(qualifiedName, jsContext, scopeElement, strict, explicitlyDeclared, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable final JSQualifiedName qualifiedName,
                                            @NotNull final JSContext jsContext, @Nullable PsiElement scopeElement, boolean strict,
                                            boolean explicitlyDeclared, boolean isLocal) {
    return createNamespace(qualifiedName, jsContext, scopeElement, strict, explicitlyDeclared, isLocal, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable final JSQualifiedName qualifiedName,
                                            @NotNull final JSContext jsContext, @Nullable PsiElement scopeElement, boolean strict,
                                            boolean explicitlyDeclared, boolean isLocal, boolean isFunction) {

    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, strict);
    JSTypeContext typeContext = JSTypeContext.fromJSContext(jsContext, explicitlyDeclared);
    return createNamespace(qualifiedName, typeSource, typeContext, isLocal, isFunction);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable final JSQualifiedName qualifiedName, @NotNull JSTypeSource typeSource,
                                            @NotNull final JSTypeContext typeContext, boolean isLocal, boolean isFunction) {
    if (qualifiedName == null) {
      return new JSTopLevelNamespace(typeSource, isLocal, typeContext.toJSContext());
    }
    else if (isLocal) {
      return new JSLocalNamedType(qualifiedName, typeSource, typeContext, isFunction);
    }
    else {
      String qualifiedNameString = qualifiedName.getQualifiedName();
      JSType type = createType(qualifiedNameString, typeSource, typeContext, false, isFunction);
      if (type instanceof JSGenericTypeImpl) type = ((JSGenericTypeImpl)type).getType();
      return type instanceof JSNamespace
             ? (JSNamespace)type
             : (JSNamespace)JSAnyType.get(JSTypeSourceFactory.copyTypeSource(typeSource, false));
    }
  }

  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull final JSElementBase element, boolean strict) {
    return buildProvidedNamespace(element, strict, null);
  }

  /**
   * Creates a namespace for a member introduced by the given element.
   */
  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull final JSElementBase element, boolean strict, @Nullable Set<PsiElement> visited) {
    final String elementName = element.getName();
    if (StringUtil.isEmpty(elementName)) {
      return null;
    }
    JSNamespace ns = visited != null && element instanceof JSDefinitionExpressionImpl ? ((JSDefinitionExpressionImpl)element).calculateSymbolNamespace(visited) : element.getJSNamespace();
    final JSQualifiedName qualifiedName;
    final JSContext resultingContext;
    if ("prototype".equals(elementName)) {
      qualifiedName = ns.getQualifiedName();
      resultingContext = JSContext.INSTANCE;
    } else {
      qualifiedName = JSQualifiedNameImpl.create(elementName, ns.getQualifiedName());
      resultingContext = JSContext.STATIC;
    }
    return createNamespace(qualifiedName,
                           resultingContext,
                           element instanceof PsiElement ? (PsiElement)element : null,
                           ns.isSourceStrict() && strict && !ns.isLocal(),
                           true,
                           ns.isLocal());
  }

  public static JSNamespace buildJSNamespace(@NotNull final JSElementBase variable) {
    return createNamespace(variable.getNamespace(),
                           variable.getJSContext(),
                           variable instanceof PsiElement ? (PsiElement)variable : null,
                           variable.isNamespaceExplicitlyDeclared());
  }

  @NotNull
  public static JSNamespace fromNamepath(@NotNull String namepath, boolean strict) {
    JSContext jsContext = JSContext.STATIC;
    if (namepath.endsWith(".prototype")) {
      namepath = namepath.substring(0, namepath.length() - "prototype".length() - 1);
      jsContext = JSContext.INSTANCE;
    } else if (namepath.endsWith("#")) {
      namepath = namepath.substring(0, namepath.length() - 1);
      jsContext = JSContext.INSTANCE;
    }
    return createNamespace(JSQualifiedNameImpl.fromNamepath(namepath), jsContext, null, strict);
  }

  @NotNull
  public static JSNamespace copyWithJSContext(@NotNull JSNamespace namespace, @NotNull JSContext jsContext) {
    return namespace instanceof JSNamedType ? ((JSNamedType)namespace).copyWithJSContext(jsContext) : namespace;
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(final JSResolvableType enumType, @NotNull JSFieldVariable jsVariable) {
    return createEnumLiteralType(enumType.getTypeText(), jsVariable, enumType.getSource());
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(final String enumName, JSFieldVariable jsVariable, final JSTypeSource typeSource) {
    return createEnumLiteralType(enumName, jsVariable.getName(), typeSource);
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(final String enumName, final String name, final JSTypeSource typeSource) {
    return (JSTypeImpl) createType(enumName + "." + name, typeSource, JSTypeContext.INSTANCE, false);
  }

  public static JSType createFunctionType(@NotNull JSTypeSource source, @NotNull JSTypeContext context, boolean newable) {
    return createType(JSTypeUtils.getFunctionTypeName(source.getScope(), newable), source, context);
  }
}
