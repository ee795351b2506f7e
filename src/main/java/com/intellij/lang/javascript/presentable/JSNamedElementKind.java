/*
 * Maps a PSI element from JavaScript, TypeScript, ActionScript or XML code to one of a fixed set
 * of kinds, each of which carries a key into the JavaScript message bundle for a human-readable
 * term. The static kind method walks a chain of instanceof branches in a fixed order. For some
 * element types it refines the choice using validity, modifiers, the enclosing parent, the dialect
 * or the file's module status. An element that matches no branch gets UNKNOWN. The only state is
 * the key stored in each constant.
 */
package com.intellij.lang.javascript.presentable;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6NamespaceExportImpl;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Each constant holds its bundle key; the AS_ kinds are the ones returned for file-local
 * ActionScript symbols.
 */
enum JSNamedElementKind {
  PARAMETER("javascript.language.term.parameter"),
  LOCAL_VAR("javascript.language.term.local.variable"),
  VAR("javascript.language.term.variable"),
  FIELD("javascript.language.term.field"),
  CONSTANT("javascript.language.term.const"),
  CONSTANT_FIELD("javascript.language.term.const.field"),
  READONLY_FIELD("javascript.language.term.readonly.field"),
  METHOD("javascript.language.term.method"),
  CONSTRUCTOR("javascript.language.term.constructor"),
  CLASS("javascript.language.term.class"),
  AS_INNER_CLASS("javascript.language.term.inner.class"),

  INTERFACE("javascript.language.term.interface"),
  AS_INNER_INTERFACE("javascript.language.term.inner.interface"),
  ENUM("javascript.language.term.enum"),
  TYPE_ALIAS("javascript.language.term.type.alias"),
  DEFINITION("javascript.language.term.definition"),
  PROPERTY("javascript.language.term.property"),
  DESTRUCTURING_PROPERTY("javascript.language.term.destructuring.property"),
  NAMESPACE("javascript.language.term.namespace"),
  FUNCTION("javascript.language.term.function"),
  AS_INNER_FUNCTION("javascript.language.term.inner.function"),

  MODULE_REFERENCE("javascript.language.term.external.module.reference"),
  ES6_IMPORT("javascript.language.term.import.specifier"),
  ES6_DEFAULT_IMPORT("javascript.language.term.imported.default.binding"),
  ES6_EXPORT_SPECIFIER("javascript.language.term.export.specifier"),
  ES6_DEFAULT_EXPORT("javascript.language.term.default.export"),
  ES6_EXPORT_BINDING("javascript.language.term.exported.default.binding"),

  XML_ATTRIBUTE_VALUE("javascript.language.term.attribute.value"),
  XML_TAG("javascript.language.term.tag"),
  LABEL("javascript.language.term.label"),
  PACKAGE("javascript.language.term.package"),
  JSDOC_TAG("javascript.language.term.jsdoc.tag"),
  TS_IMPORT("javascript.language.term.import.statement"),
  TYPE_PARAMETER("javascript.language.term.type.parameter"),
  TYPE_NAME("javascript.language.term.entity.name"),
  ES6_NAMESPACE_EXPORT("javascript.language.term.namespace.export"),

  FILE("javascript.language.term.file"),
  JS_ATTRIBUTE("javascript.language.term.attribute"),
  DECORATOR("javascript.language.term.decorator"),

  /**
   * Fallback returned by kind when no branch matches the element.
   */
  UNKNOWN("javascript.kind.unknown");

  /**
   * Bundle key fixed per constant at construction.
   */
  private final String myHumanReadableKey;

  /**
   * The PropertyKey annotation ties each argument to messages.JavaScriptBundle, so every key here
   * is expected to exist in that bundle.
   */
  JSNamedElementKind(@PropertyKey(resourceBundle = "messages.JavaScriptBundle") String humanReadableKey) {
    myHumanReadableKey = humanReadableKey;
  }
  /**
   * Returns the raw key, not translated text; the bundle lookup is left to the caller.
   */
  @NotNull
  @NonNls
  public String humanReadableKey() {
    return myHumanReadableKey;
  }

  /**
   * The first matching branch wins, so a type tested earlier takes precedence for elements that
   * implement several of these interfaces.
   */
  @NotNull
  static JSNamedElementKind kind(@NotNull PsiElement element) {
    if (element instanceof JSImplicitElement) {
      final JSImplicitElement nameIdentifierOwner = (JSImplicitElement) element;
      JSImplicitElement.Type type = nameIdentifierOwner.getType();
      // Implicit elements are classified only by their declared type, never by their position in
      // the tree; a Tag is reported as an XML attribute value.
      switch (type) {
        case Function:  return FUNCTION;
        case Class:     return CLASS;
        case Interface: return INTERFACE;
        case Namespace: return NAMESPACE;
        case Property:  return PROPERTY;
        case Variable:  return VAR;
        case Tag:       return XML_ATTRIBUTE_VALUE;
      }
      // For an unlisted type this fails only when assertions are enabled; otherwise the element
      // falls through to the instanceof branches below.
      assert false: "find usages type is not provided for implicit element with type " + type;
    }

    if (element instanceof JSParameter) {
      // An invalid parameter is reported as a plain parameter without looking at its modifiers.
      if (!element.isValid()) return PARAMETER;
      // The readonly check comes first, so a parameter with both readonly and an explicit access
      // modifier gives READONLY_FIELD. With only an access modifier it gives FIELD, and with
      // neither it gives PARAMETER.
      return JSPsiImplUtils.hasModifier((JSParameter)element, JSAttributeList.ModifierType.READONLY)
             ?
             READONLY_FIELD
             :
             JSPsiImplUtils.getExplicitAccessType((JSParameter)element) != null ? FIELD : PARAMETER;
    }
    else if (element instanceof JSDestructuringArrayRestElement) {
      // Tested before JSVariable, so a destructuring rest element is always a plain VAR whatever
      // its scope.
      return VAR;
    }
    else if (element instanceof JSVariable) {
      if (!element.isValid()) return VAR;
      // The parent found here decides whether the variable is treated as a class member.
      final PsiElement parent = JSResolveUtil.findParent(element);
      boolean clazzMember = parent instanceof JSClass;
      if (((JSVariable)element).isConst()) {
        // A const class member gives CONSTANT_FIELD in ActionScript and READONLY_FIELD elsewhere;
        // a const outside a class gives CONSTANT.
        return clazzMember ? DialectDetector.isActionScript(element) ? CONSTANT_FIELD:READONLY_FIELD : CONSTANT;
      }
      else if (clazzMember) return FIELD;

      // A non-const, non-member variable counts as VAR if any of these holds: it sits in a package
      // statement, it is a file-local ActionScript symbol, it is exported by name or as default,
      // or it sits directly in a file whose module status is NONE. Everything else, such as a
      // variable inside a function body, is LOCAL_VAR.
      return (parent instanceof JSPackageStatement ||
              ActionScriptResolveUtil.isFileLocalSymbol(element) ||
              ES6ImportHandler.isExportedWithNameOrDefault(element) ||
              parent instanceof JSFile && ((JSFile)parent).getModuleStatus() == JSFile.ModuleStatus.NONE
             ) ? VAR:LOCAL_VAR;
    }
    else if (element instanceof JSFunction) {
      // Decorator declarations are matched before the validity check, so even an invalid one
      // yields DECORATOR.
      if (element instanceof ES6DecoratorDeclaration) return DECORATOR;
      if (!element.isValid()) return FUNCTION;
      // Getters and setters are reported as properties, and this is checked before the constructor
      // test.
      if (((JSFunction)element).isGetProperty() || ((JSFunction)element).isSetProperty()) return PROPERTY;
      if (((JSFunction)element).isConstructor()) {
        return CONSTRUCTOR;
      }
      final PsiElement parent = JSResolveUtil.findParent(element);
      boolean clazzMember = parent instanceof JSClass;
      // Class members become METHOD. Outside a class, a file-local ActionScript function is
      // AS_INNER_FUNCTION and any other function is FUNCTION.
      return clazzMember
             ? METHOD
             : ActionScriptResolveUtil.isFileLocalSymbol(element) ? AS_INNER_FUNCTION : FUNCTION;
    }
    else if (element instanceof TypeScriptEnum) {
      return ENUM;
    }
    else if (element instanceof TypeScriptTypeAlias) {
      return TYPE_ALIAS;
    }
    else if (element instanceof JSClass) {
      // An invalid class skips the file-local and interface checks.
      if (!element.isValid()) return CLASS;
      // local element
      if (ActionScriptResolveUtil.isFileLocalSymbol(element)) {
        // The same file-local test as for functions picks the AS_ inner variant, and isInterface
        // picks between interface and class.
        return ((JSClass)element).isInterface() ? AS_INNER_INTERFACE : AS_INNER_CLASS;
      }
      return ((JSClass)element).isInterface() ? INTERFACE : CLASS;
    }
    else if (element instanceof JSNamespaceDeclaration || element instanceof TypeScriptModule || element instanceof
      TypeScriptGlobalModuleExportDeclaration) {
      // Namespace declarations, TypeScript modules and global module export declarations all share
      // the NAMESPACE kind.
      return NAMESPACE;
    } else if (element instanceof JSProperty || element instanceof TypeScriptPropertySignature) {
      return PROPERTY;
    } else if (element instanceof JSDestructuringProperty) {
      return DESTRUCTURING_PROPERTY;
    } else if (element instanceof JSDefinitionExpression) {
      return DEFINITION;
    } else if (element.getParent() instanceof ES6ExportDefaultAssignment ||
               element instanceof ES6ExportDefaultAssignment) {
      // The parent test also catches the expression after an export default, but only if no
      // earlier branch has already matched it, for example as a function or class.
      return ES6_DEFAULT_EXPORT;
    } else if (element instanceof XmlTag) {
      return XML_TAG;
    } else if (element instanceof XmlToken) {
      // A bare XML token is reported with the same kind as an implicit Tag element.
      return XML_ATTRIBUTE_VALUE;
    } else if (element instanceof TypeScriptExternalModuleReference) {
      return MODULE_REFERENCE;
    } else if (element instanceof ES6ImportSpecifier ||
               element instanceof ES6ImportSpecifierAlias ||
               element instanceof ES6ImportedBinding) {
      if (!element.isValid()) return ES6_IMPORT;
      // A namespace-style imported binding gives ES6_DEFAULT_IMPORT; every other specifier, alias
      // or binding gives ES6_IMPORT.
      return (element instanceof ES6ImportedBinding && ((ES6ImportedBinding)element).isNamespaceImport())
             ? ES6_DEFAULT_IMPORT
             : ES6_IMPORT;
    } else if (element instanceof ES6ExportSpecifier ||
               element instanceof ES6ExportSpecifierAlias
      ) {
      // Both the exported name and its alias share one kind.
      return ES6_EXPORT_SPECIFIER;
    } else if (element instanceof JSDocTag || element instanceof JSDocTagValue) {
      // A tag and its value are not told apart.
      return JSDOC_TAG;
    } else if (element instanceof TypeScriptImportStatement) {
      return TS_IMPORT;
    } else if (element instanceof TypeScriptGenericOrMappedTypeParameter) {
      return TYPE_PARAMETER;
    } else if (element instanceof ES6NamespaceExportImpl) {
      // Matched against the implementation class rather than an interface.
      return ES6_NAMESPACE_EXPORT;
    } else if (element instanceof TypeScriptEntityName) {
      return TYPE_NAME;
    } else if (element instanceof ES6ExportedDefaultBinding) {
      return ES6_EXPORT_BINDING;
    } else if (element instanceof JSFile) {
      return FILE;
    } else if (element instanceof JSPackageWrapper || element instanceof JSPackageStatement) {
      // The package wrapper and the package statement map to the same kind.
      return PACKAGE;
    } else if (element instanceof JSAttribute || element instanceof JSAttributeNameValuePair) {
      // Attributes and their name-value pairs map to the same kind.
      return JS_ATTRIBUTE;
    } else if (element instanceof ES6Decorator) {
      // Decorator usages share the kind of the decorator declarations handled in the function
      // branch.
      return DECORATOR;
    }
    // Reached for any element outside the branches above, including an implicit element with an
    // unlisted type when assertions are off.
    return UNKNOWN;
  }
}
