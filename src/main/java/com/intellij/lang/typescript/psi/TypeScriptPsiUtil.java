/*
 * Static helpers over the TypeScript PSI tree and its stubs. They read type annotations, classify
 * declarations (ambient, namespace-like, type-defining, top-level), walk function overload chains,
 * and post-process lists of resolve results. Many helpers go through getStubOrPsiChildren or a
 * file's green stub, so they read stub data when a stub is present and fall back to the AST
 * otherwise. The overload helpers all build on getLastOverload, which follows
 * getNextOverloadOrImplementation to the end of the chain; the other overload sets are derived
 * from that end element. The only state is the constant THIS_NAME, and the private constructor
 * keeps the class from being instantiated.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSCoreLibraryElementsCollector;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.lang.javascript.psi.types.JSCompositeFunctionPropertySignatureImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPsiUtil {

  private TypeScriptPsiUtil() {
  }

  /**
   * Converts the first TypeScript type child, read from the stub or the PSI, into a JSType;
   * returns null when the element has no type child at all.
   */
  @Nullable
  public static JSType getTypeFromDeclaration(StubBasedPsiElementBase<?> element) {
    TypeScriptType resultType = getStubOrPsiTypeElement(element);
    return resultType == null ? null : resultType.getJSType();
  }

  /**
   * Strips any depth of parentheses, so ((string)) yields the string type node; a null input fails
   * the instanceof test and is returned as null.
   */
  @Nullable
  public static JSTypeDeclaration unparenthesizeType(@Nullable JSTypeDeclaration type) {
    while (type instanceof TypeScriptParenthesizedType) {
      type = ((TypeScriptParenthesizedType)type).getInnerType();
    }
    return type;
  }

  /**
   * Walks up from the type's parent past every parenthesized type and returns the first other
   * ancestor; getParentTypeViaUnionsAndIntersections relies on this to see through (A | B).
   */
  @Nullable
  public static PsiElement getParentSkipTypeParentheses(@NotNull JSTypeDeclaration type) {
    //noinspection ConstantConditions
    return PsiTreeUtil.skipParentsOfType(type, TypeScriptParenthesizedType.class);
  }

  /**
   * Only two shapes are recognised: an element directly inside a class, and an element inside an
   * object type that is itself a direct child of a class; any deeper nesting returns null.
   */
  @Nullable
  public static JSClass getParentClass(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement parent = element.getParent();
    if (parent instanceof JSClass) {
      return (JSClass)parent;
    } else if (parent instanceof TypeScriptObjectType) {
      PsiElement superParent = parent.getParent();
      if (superParent instanceof JSClass) return (JSClass)superParent;
    }

    return null;
  }

  /**
   * Modules answer for themselves; a file qualifies only when it is a CommonJS module and a
   * definition file with no export statements; every other case, including null and non-definition
   * files, returns false.
   */
  public static boolean hasImplicitExportForDeclarations(@Nullable PsiElement moduleOrFile) {
    if (moduleOrFile instanceof TypeScriptModule) {
      return ((TypeScriptModule)moduleOrFile).hasImplicitExportForDeclarations();
    } else if (moduleOrFile instanceof JSFile) {
      if (!((JSFile)moduleOrFile).isCommonJSModule()) return false;
      if (TypeScriptUtil.isDefinitionFile((JSFile)moduleOrFile)) return !hasExportStatements(moduleOrFile);
    }
    return false;
  }

  public static boolean hasExportStatements(@NotNull PsiElement moduleOrFile) {
    // A missing export cache (null) is treated as having no export statements.
    ES6ImportHandler.ES6ExportCache cache = ES6ImportHandler.getExportedCacheForModule(moduleOrFile);
    return cache != null && cache.hasExportStatements();
  }

  public static boolean isAmbientContext(@Nullable PsiElement element) {
    // The element is judged by the nearest attribute-list owner found through its context chain; a
    // null element or no owner gives false.
    JSAttributeListOwner owner = PsiTreeUtil.getContextOfType(element, JSAttributeListOwner.class);
    return isAmbientDeclaration(owner);
  }

  /**
   * Anything in a definition file is ambient; otherwise the loop checks the element, then each
   * enclosing class or module reached through contexts, for an ambient attribute, stopping at a
   * file or when no context is left.
   */
  public static boolean isAmbientDeclaration(@Nullable PsiElement element) {
    if (element instanceof JSAttributeListOwner) {
      PsiFile containingFile = element.getContainingFile();
      boolean isDefinitionFile = TypeScriptUtil.isDefinitionFile(containingFile);
      if (isDefinitionFile) return true;
      while (element != null && !(element instanceof JSFile)) {
        if (TypeScriptPsiUtil.hasAmbientAttribute((JSAttributeListOwner)element)) return true;
        element = PsiTreeUtil.getContextOfType(element, JSClass.class, TypeScriptModule.class, JSFile.class);
      }
    }
    return false;
  }

  public static boolean hasAmbientAttribute(@NotNull JSAttributeListOwner element) {
    // Properties, call signatures and index signatures never count as ambient here, even if they
    // carry a modifier list; a global scope augmentation always counts; everything else needs the
    // DECLARE modifier.
    if (element instanceof JSProperty || element instanceof JSRecordType.CallSignature ||
        element instanceof JSRecordType.IndexSignature) {
      return false;
    } else if (element instanceof TypeScriptModule && ((TypeScriptModule)element).isGlobalScopeAugmentation()) {
      return true;
    } else {
      JSAttributeList list = element.getAttributeList();
      return list != null && list.hasModifier(JSAttributeList.ModifierType.DECLARE);
    }
  }

  public static boolean isNamedTypeDefinition(PsiElement target) {
    // Import and export elements are accepted without being resolved, so a true result only means
    // the target may name a type.
    return target instanceof JSClass ||
           target instanceof TypeScriptGenericOrMappedTypeParameter ||
           target instanceof ES6ImportExportSpecifier ||
           target instanceof ES6ImportedBinding ||
           target instanceof ES6ImportExportSpecifierAlias ||
           target instanceof TypeScriptImportStatement ||
           target instanceof TypeScriptEnumField;
  }

  public static boolean isNamedTypeContainerDefinition(PsiElement target) {
    // Unlike isNamedTypeDefinition this accepts modules, files and default exports through
    // isNamespaceDefinition, but not enum fields.
    return target instanceof JSClass ||
           target instanceof TypeScriptGenericOrMappedTypeParameter ||
           isNamespaceDefinition(target);
  }

  public static boolean isNamespaceDefinition(@Nullable PsiElement target) {
    return target instanceof TypeScriptModule ||
           target instanceof ES6ImportedBinding ||
           target instanceof TypeScriptImportStatement ||
           target instanceof ES6ImportExportSpecifierAlias ||
           target instanceof ES6ExportDefaultAssignment ||
           target instanceof JSFile ||
           target instanceof ES6ImportExportSpecifier || // for export {X} and import {X}
           target instanceof TypeScriptGlobalModuleExportDeclaration;
  }


  /**
   * Returns null outside the TypeScript dialect and for elements that are neither a PsiFileImpl
   * nor a TypeScriptModuleImpl; only direct children are searched.
   */
  @Nullable
  public static TypeScriptExportAssignment findExportAssignment(@NotNull PsiElement module) {
    if (!DialectDetector.isTypeScript(module)) return null;
    TypeScriptExportAssignment exportAssignment = null;
    if (module instanceof PsiFileImpl) {
      // With a green stub the export assignment is found through the stub tree, without loading
      // the AST; only when no stub exists are the PSI children scanned.
      StubElement stub = ((PsiFileImpl)module).getGreenStub();
      if (stub != null) {
        StubElement assignmentElement = stub.findChildStubByType(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
        if (assignmentElement != null) exportAssignment = (TypeScriptExportAssignment)assignmentElement.getPsi();
      } else {
        exportAssignment = (TypeScriptExportAssignment)((PsiFileImpl)module).findChildByClass(TypeScriptExportAssignment.class);
      }
    } else if (module instanceof TypeScriptModuleImpl) {
      exportAssignment = (TypeScriptExportAssignment)((TypeScriptModuleImpl)module).getStubOrPsiChild(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
    }
    return exportAssignment;
  }

  public static boolean isClassMember(JSParameter parameter) {
    // A parameter counts as a class member exactly when isFieldParameter holds for it.
    return isFieldParameter(parameter);
  }

  @Nullable
  public static String getNameFromIdentifierOwner(@NotNull JSNamedElement body) {
    // A computed property name is tried first; when it yields no valid name, the plain name
    // identifier is used instead.
    if (body instanceof JSComputedPropertyNameOwner) {
      String fromComputed = JSPsiImplUtils.getValidNameFromComputedName(((JSComputedPropertyNameOwner)body).getComputedPropertyName());
      if (fromComputed != null) return fromComputed;
    }
    return getNameFromIdentifier(body.findNameIdentifier());
  }

  @Nullable
  public static String getNameFromIdentifier(@Nullable ASTNode nameIdentifier) {
    if (nameIdentifier == null) {
      return null;
    }

    // A name given as a reference expression is replaced by its first child node, which may be
    // null and then yields null.
    if (nameIdentifier.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
      nameIdentifier = nameIdentifier.getFirstChildNode();
    }
    if (nameIdentifier == null) return null;

    // String literal names are unquoted and unescaped, so a name written 'a-b' yields a-b; any
    // other token returns its raw text.
    if (JSTokenTypes.STRING_LITERALS.contains(nameIdentifier.getElementType())) {
      return JSStringUtil.unquoteAndUnescapeStringLiteralValue(nameIdentifier.getText());
    }

    return nameIdentifier.getText();
  }

  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull StubBasedPsiElementBase element) {
    // Returns the first type child, or null when the array is empty.
    return ArrayUtil.getFirstElement(getStubOrPsiTypeElements(element));

  }

  @NotNull
  public static TypeScriptType[] getStubOrPsiTypeElements(@NotNull StubBasedPsiElementBase element) {
    // getStubOrPsiChildren reads the children from the stub when one is available, else from the
    // AST; the cast relies on TypeScriptType.ARRAY_FACTORY creating a TypeScriptType array.
    TypeScriptType[] stubOrPsiChildrenCasted =
      (TypeScriptType[])element.getStubOrPsiChildren(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY);
    return stubOrPsiChildrenCasted;
  }

  @Nullable
  public static TypeScriptType getStubOrPsiTypeElement(@NotNull StubBasedPsiElementBase element, int index) {
    TypeScriptType[] children = getStubOrPsiTypeElements(element);
    // An index at or beyond the child count yields null, e.g. index 1 with a single type child;
    // the index must not be negative.
    return children.length > index ? children[index] : null;
  }

  @Nullable
  public static TypeScriptType getPsiTypeElement(@NotNull JSElementImpl element) {
    // PSI-only variant of getStubOrPsiTypeElement: it always walks the AST children of a
    // JSElementImpl.
    return ArrayUtil.getFirstElement(element.getChildrenAsPsiElements(TypeScriptElementTypes.TYPESCRIPT_TYPES, TypeScriptType.ARRAY_FACTORY));
  }

  public static boolean isTopLevelContainer(@Nullable PsiElement el) {
    // Embedded content counts as a top-level container only when its containing file is not a
    // JSFile, i.e. script content hosted in a file of another language.
    return el instanceof JSFile ||
           el instanceof TypeScriptModule ||
           (el instanceof JSEmbeddedContent && !(el.getContainingFile() instanceof JSFile));
  }

  public static boolean isTopLevelContainerMember(@NotNull PsiElement element) {
    // Only qualified named elements can qualify; the context is found by stepping over an export
    // default wrapper, then a var statement, then another export default, and the result must be a
    // top-level container.
    if (!(element instanceof JSQualifiedNamedElement)) return false;
    PsiElement contextElement = getParentOverDefaultAssignable(element);
    // For var x = 1 inside a module, the variable's context is the var statement, so its parent
    // (the module) is the one tested.
    if (contextElement instanceof JSVarStatement) {
      contextElement = contextElement.getParent();
    }
    if (contextElement instanceof ES6ExportDefaultAssignment) contextElement = contextElement.getParent();
    return isTopLevelContainer(contextElement);
  }

  public static boolean isTopLevelContainerMember(@NotNull JSQualifiedObjectStubBase<?> stubElement) {
    // Stub counterpart of the PSI overload, but it skips an export default stub before a var
    // statement stub, the reverse of that order.
    StubElement parentStub = stubElement.getParentStub();
    if (parentStub != null && parentStub.getStubType() == ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT) parentStub = parentStub.getParentStub();
    if (parentStub != null && JSElementTypes.VAR_STATEMENTS.contains(parentStub.getStubType())) parentStub = parentStub.getParentStub();
    // True when the remaining parent stub is a TypeScript module or its stub type is null, which
    // includes having no parent stub.
    IStubElementType stubType = parentStub != null ? parentStub.getStubType() : null;
    return stubType == JSStubElementTypes.TYPESCRIPT_MODULE ||
           stubType == null;
  }

  public static PsiElement getParentOverDefaultAssignable(@NotNull PsiElement o) {
    // Uses getContext rather than getParent, and skips one ES6ExportDefaultAssignment, so a class
    // in export default class A {} reports the file or module holding the export.
    PsiElement contextElement = o.getContext();
    if (contextElement instanceof ES6ExportDefaultAssignment) contextElement = contextElement.getContext();
    return contextElement;
  }

  public static boolean isAmbientModule(@NotNull TypeScriptModule module) {
    // True for global scope augmentations and for any module not marked internal.
    return module.isGlobalScopeAugmentation() || !module.isInternal();
  }

  public static boolean isAugmentationModule(@Nullable PsiElement element) {
    return element instanceof TypeScriptModule && ((TypeScriptModule)element).isAugmentation();
  }

  public static boolean isFromAugmentationModule(@NotNull PsiElement element) {
    // The nearest external module of the element is tested; when findExternalModule yields null,
    // the result is false.
    return isAugmentationModule(ES6PsiUtil.findExternalModule(element));
  }

  public static boolean isAbstractElement(@NotNull JSAttributeListOwner element) {
    final JSAttributeList modifiers = element.getAttributeList();
    // Elements without a modifier list are never abstract.
    if (modifiers == null) return false;
    return modifiers.hasModifier(JSAttributeList.ModifierType.ABSTRACT);
  }

  public static boolean referencesNamedTypeContainer(@NotNull ES6ImportExportSpecifier specifier) {
    // resolveOverAliases follows the specifier through its aliases; an unresolved specifier (no
    // results) is treated as referencing a container, and otherwise one matching result is enough.
    ResolveResult[] resolveResults = specifier.resolveOverAliases();
    if (resolveResults.length == 0) return true;
    for (ResolveResult current : resolveResults) {
      final PsiElement el = current.getElement();
      if (isNamedTypeContainerDefinition(el)) return true;
    }
    return false;
  }

  public static boolean isFieldParameter(@NotNull JSParameter parameter) {
    // True for parameters with an explicit access modifier or readonly, e.g. constructor(private
    // x) or constructor(readonly y); constructor(x) has no such modifier and gives false.
    JSAttributeList list = parameter.getAttributeList();
    return list != null && (list.getExplicitAccessType() != null || list.hasModifier(JSAttributeList.ModifierType.READONLY));
  }

  public static boolean isThisParameter(@NotNull JSParameterItem parameter) {
    // Destructuring parameters never count; any other parameter counts when its name is exactly
    // THIS_NAME.
    return !(parameter instanceof JSDestructuringParameter) &&
           THIS_NAME.equals(parameter.getName());
  }

  @Nullable
  public static JSParameter getThisParameter(@NotNull JSFunction function) {
    JSParameterList parameterList = function.getParameterList();
    // Only TypeScript parameter lists are read, through their raw parameters; any other list
    // yields null.
    if (!(parameterList instanceof TypeScriptParameterListImpl)) return null;
    JSParameter[] parameters = ((TypeScriptParameterListImpl)parameterList).getRawParameters();
    if (parameters.length == 0) return null;
    // Only the first position is checked, so function f(this: Window, a) yields the this parameter
    // while f(a, this) yields null.
    JSParameter firstParameter = parameters[0];
    return isThisParameter(firstParameter) ? firstParameter : null;
  }

  @Nullable
  public static JSType getThisParameterType(@NotNull JSFunction function) {
    JSParameter thisParameter = getThisParameter(function);
    // Returns null when the function has no this parameter.
    return thisParameter == null ? null : thisParameter.getJSType();
  }

  /**
   * Returns function's overload implementation or, if none exists, its last overload declaration
   */
  @NotNull
  public static TypeScriptFunction getLastOverload(@NotNull TypeScriptFunction function) {
    TypeScriptFunction overload = function;
    // Stays null only if the loop never ran, which cannot happen because overload starts as the
    // non-null function.
    TypeScriptFunction lastDeclaration = null;
    // Implementations and non-overloaded functions return themselves; for d1; d2; impl{} starting
    // at d1 the chain ends at impl, and without an implementation it ends at the last declaration.
    if (!function.isOverloadDeclaration()) return function;
    while (overload != null) {
      lastDeclaration = overload;
      overload = overload.getNextOverloadOrImplementation();
    }

    return lastDeclaration;
  }


  public static @NotNull Collection<? extends JSFunctionItem> getAllOverloadSignatures(@NotNull TypeScriptFunction functionItem) {
    Collection<JSFunctionItem> result;
    // The implementation itself is never part of the result; a declaration starts the set with
    // itself so it is listed along with its siblings.
    boolean isOverloadImpl = functionItem.isOverloadImplementation();
    if (!isOverloadImpl) {
      result = new LinkedHashSet<>();
      result.add(functionItem);
    }
    else {
      result = new LinkedHashSet<>();
    }
    // For declarations d1, d2 and implementation i, starting at d1 gives {d1} plus {d2, i}, then i
    // is removed, leaving d1, d2; starting at i gives {d1, d2} directly.
    result.addAll(getAllOverloadsWithImplementation(functionItem));
    // An implementation removes itself; a declaration looks its implementation up, which may be
    // null when none exists.
    TypeScriptFunction implementation = isOverloadImpl ? functionItem : getOverloadImplementation(functionItem);
    if (implementation != null) {
      result.remove(implementation);
    }
    return result;
  }

  @Nullable
  public static TypeScriptFunction getOverloadImplementation(@NotNull TypeScriptFunction function) {
    // Yields null both for the implementation itself (getLastOverload returns it unchanged) and
    // for chains that end in a declaration.
    TypeScriptFunction overload = getLastOverload(function);
    return overload != function && overload.isOverloadImplementation() ? overload : null;
  }

  /**
   * Get all overloads plus implementation, or in case of OverloadImplementation, overloads with declaration
   */
  public static @NotNull Collection<TypeScriptFunction> getAllOverloadsWithImplementation(@NotNull TypeScriptFunction function) {
    // take containing class overloads for constructors and methods
    final JSClass containingClass = JSUtils.getMemberContainingClass(function);
    // Members of a TypeScriptInterfaceClass are collected by name and kind from the class rather
    // than through the overload chain; only constructor or simple functions are looked up.
    String functionName = function.getName();
    if (functionName != null && containingClass instanceof TypeScriptInterfaceClass) {
      JSFunction.FunctionKind functionKind =
        "constructor".equals(functionName) ? JSFunction.FunctionKind.CONSTRUCTOR : JSFunction.FunctionKind.SIMPLE;
      TypeScriptFunction[] functions = ((TypeScriptInterfaceClass)containingClass).findFunctionsByNameAndKind(functionName, functionKind);
      // Static and instance members with the same name form separate sets, so only functions whose
      // static modifier matches the given function are kept.
      boolean isFunctionStatic = JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.STATIC);
      // This branch collects into an unordered set, while the chain branch below keeps insertion
      // order.
      Set<TypeScriptFunction> result =
        Arrays.stream(functions).filter(f -> JSPsiImplUtils.hasModifier(f, JSAttributeList.ModifierType.STATIC) == isFunctionStatic)
          .collect(Collectors.toSet());
      result.remove(function);
      return result;
    }
    TypeScriptFunction overload = getLastOverload(function);
    // For d1, d2, i starting at d2, the chain end is i, so the set becomes {i} plus {d1, d2} with
    // d2 then removed, leaving i, d1; a function that is its own chain end starts empty.
    Set<TypeScriptFunction> result = overload == function ? new LinkedHashSet<>() : ContainerUtil.newLinkedHashSet(overload);
    result.addAll(overload.getOverloadDeclarations());
    result.remove(function);
    return result;
  }

  public static @NotNull <T, Q extends Collection<T>> Q removeDuplicates(@NotNull Q resultByName,
                                                                         @NotNull Function<T, PsiElement> getResolveResult,
                                                                         @Nullable PsiElement place) {
    // large result sets are returned unchanged
    int size = resultByName.size();
    // This size check runs before the place and dialect checks, so a set of 21 results is returned
    // even when place is null.
    if (size > 20) {
      return resultByName;
    }

    // Nothing can be merged without a place or with at most one result.
    if (place == null || resultByName.size() <= 1) {
      return resultByName;
    }

    DialectOptionHolder dialect = DialectDetector.dialectOfElement(place);
    // An unknown dialect or ECMAScript 4 leaves the results unchanged.
    if (dialect == null || dialect.isECMA4) {
      return resultByName;
    }

    // One result whose element cannot be merged keeps the whole collection unchanged.
    if (resultByName.stream().map(getResolveResult)
      .anyMatch((current) -> !JSCoreLibraryElementsCollector.canBeMerged(current))) return resultByName;

    // Library elements go to the collector, keyed by the results that produced them; non-library
    // results are copied straight into the new list in their original order.
    JSCoreLibraryElementsCollector<T> collector = new JSCoreLibraryElementsCollector<>(place);
    ArrayList<T> newResult = new ArrayList<>();
    for (T result: resultByName) {
      PsiElement element = getResolveResult.apply(result);

      if (collector.isLibraryElement(element)) {
        collector.addElement(element, result);
      } else {
        newResult.add(result);
      }
    }

    Collection<T> libElements = collector.getValues();
    // Library results the collector keeps are appended after all non-library ones, in their
    // original order; e.g. [a(lib), b, c(lib)] with only c kept becomes [b, c].
    for (T result: resultByName) {
      if (libElements.contains(result)) newResult.add(result);
    }

    // The result is always an ArrayList cast to Q, so Q must be a type an ArrayList satisfies,
    // such as List or Collection.
    return (Q) newResult;
  }

  public static boolean elementsPossiblyContainDuplicates(@NotNull List<? extends ResolveResult> resolveResults) {
    // Stops at the first invalid or non-mergeable result and returns false; an empty list returns
    // true.
    for (ResolveResult current: resolveResults) {
      if (!current.isValidResult()) return false;
      PsiElement element = current.getElement();
      if (!JSCoreLibraryElementsCollector.canBeMerged(element)) return false;
    }
    return true;
  }

  public static boolean isImplementationAndOverloadFunction(PsiElement resolveResult, PsiElement element) {
    // True when element is an overload declaration and resolveResult is the implementation whose
    // declaration list contains it.
    return resolveResult instanceof TypeScriptFunction &&
           element instanceof TypeScriptFunction &&
           ((TypeScriptFunction)element).isOverloadDeclaration() &&
           ((TypeScriptFunction)resolveResult).isOverloadImplementation() &&
           ((TypeScriptFunction)resolveResult).getOverloadDeclarations().contains(element);
  }

  public static @NotNull String getMemberName(@NotNull JSComputedPropertyNameOwner function) {
    // Never null: the declared name is preferred, then the computed name without brackets, and an
    // empty string when neither exists; a bracket-free text of 'foo' is unquoted to foo.
    String name = function.getName();
    if (name == null) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(function);
    }
    return name == null ? "" : JSStringUtil.unquoteAndUnescapeString(name);
  }

  public static boolean isLiteralModuleAugmentationName(@Nullable PsiElement literal) {
    // True for the string literal naming its parent module, such as the literal in declare module
    // "x" {}; equivalence with the module's name identifier is checked, not just position.
    if (literal instanceof JSLiteralExpression) {
      PsiElement parent = literal.getParent();
      return parent instanceof TypeScriptModule &&
             literal.isEquivalentTo(((TypeScriptModule)parent).getNameIdentifier());
    }

    return false;
  }

  public static @NotNull TypeScriptTypeParameter[] getTypeParametersForOwner(@Nullable PsiElement parentType) {
    // Returns an empty array, never null, when the element has no type parameter list or cannot
    // own one.
    if (!(parentType instanceof TypeScriptTypeParameterListOwner)) return TypeScriptTypeParameter.EMPTY_ARRAY;
    TypeScriptTypeParameterList typeParamList = ((TypeScriptTypeParameterListOwner)parentType).getTypeParameterList();
    return typeParamList == null ? TypeScriptTypeParameter.EMPTY_ARRAY : typeParamList.getTypeParameters();
  }

  public static @NotNull JSTypeDeclaration[] getNestedTypeArguments(@Nullable PsiElement parentType) {
    // New expressions expose their type arguments directly; other elements are searched for a
    // direct TypeScriptTypeArgumentList child, with an empty array when none is found.
    if (parentType instanceof TypeScriptNewExpression) {
      return ((TypeScriptNewExpression)parentType).getTypeArguments();
    }
    TypeScriptTypeArgumentList callExpression = PsiTreeUtil.getStubChildOfType(parentType, TypeScriptTypeArgumentList.class);
    if (callExpression != null) {
      return callExpression.getTypeArguments();
    } else {
      return JSTypeDeclaration.EMPTY_ARRAY;
    }
  }

  /**
   * True when target is a direct child of the parameter type of an index signature; in [k:
   * string]: number the child under string qualifies and the one under number does not.
   */
  public static boolean isTsIndexerType(@Nullable PsiElement target) {
    if (target == null) return false;
    PsiElement parent = target.getParent();
    if (!(parent instanceof TypeScriptType)) return false;
    PsiElement pp = parent.getParent();
    if (!(pp instanceof TypeScriptIndexSignature)) return false;
    return ((TypeScriptIndexSignature)pp).getParameterType() == parent;
  }

  public static boolean isObjectBuiltInTypeProperty(JSRecordType.TypeMember member) {
    JSRecordType.MemberSource memberSource = member.getMemberSource();
    // Members without a source qualify only if they are composite function signatures whose parts
    // all qualify, checked recursively; a composite with no parts returns true.
    if (memberSource.isEmpty()) {
      if (member instanceof JSCompositeFunctionPropertySignatureImpl) {
        for (JSRecordType.TypeMember composite : ((JSCompositeFunctionPropertySignatureImpl)member).getMembers()) {
          if (!TypeScriptPsiUtil.isObjectBuiltInTypeProperty(composite)) {
            return false;
          }
        }
        return true;
      }
      return false;
    }
    else {
      // A member with a source qualifies when the class or interface containing its single element
      // is an interface whose qualified name is Object.
      PsiElement containingClass = JSUtils.getMemberContainingClass(memberSource.getSingleElement());
      return containingClass instanceof TypeScriptInterface && "Object".equals(((TypeScriptInterface)containingClass).getQualifiedName());
    }
  }

  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static TypeScriptType getParentTypeViaUnionsAndIntersections(@Nullable TypeScriptType type, boolean includeIntersections) {
    if (type == null) return null;
    // The parent is read past any parentheses so that (A | B) still counts as a union parent.
    PsiElement stopElement = getParentSkipTypeParentheses(type);

    // Climbing stops at a parent that is not a union or intersection, or at an intersection when
    // includeIntersections is false; for A in (A | B) & C it returns A | B with false and the
    // whole intersection with true.
    if (!(stopElement instanceof TypeScriptUnionOrIntersectionType) ||
        !includeIntersections && !((TypeScriptUnionOrIntersectionType)stopElement).isUnionType()) {
      return type;
    }

    return getParentTypeViaUnionsAndIntersections((TypeScriptType)stopElement, includeIntersections);
  }

  public static boolean returnTypeAnnotationForbidden(@NotNull JSElement node) {
    JSFunction function = node instanceof JSFunction ? (JSFunction)node : null;
    // Setters and constructors are the only cases that return true; non-function nodes return
    // false.
    return function != null && (function.getKind() == JSFunction.FunctionKind.SETTER || function.isConstructor());
  }

  @Nullable
  public static PsiElement getPsiElementByRange(@NotNull PsiFile psiFile, TextRange textRange) {
    final int startOffset = textRange.getStartOffset();
    // Starts from the leaf at the range start; no leaf there yields null.
    final PsiElement psiElementAtStart = psiFile.findElementAt(startOffset);
    if (psiElementAtStart == null) return null;
    PsiElement lastValidElement = psiElementAtStart;

    int endOffset = textRange.getEndOffset();
    PsiElement currentElement = psiElementAtStart;
    // Climbs while ancestors start at the same offset and do not extend past the range end,
    // returning the first whose end equals the range end exactly, else the largest one that still
    // fits; the file itself is never returned.
    while (currentElement != null && !(currentElement instanceof PsiFile)) {
      final TextRange currentElementRange = currentElement.getTextRange();
      if (currentElementRange.getStartOffset() != startOffset) {
        return lastValidElement;
      }
      if (currentElementRange.getEndOffset() > endOffset) {
        return lastValidElement;
      }
      if (currentElementRange.getEndOffset() == endOffset) {
        return currentElement;
      }
      lastValidElement = currentElement;
      currentElement = currentElement.getParent();
    }
    return lastValidElement;
  }

  public static @NotNull List<ResolveResultSink.JSResolveResultForSymbolProcessor> removeCompileTimeTypes(@NotNull List<ResolveResultSink.JSResolveResultForSymbolProcessor> result) {
    // Compile-time types are found among valid JSResolveResult entries; proxies are judged by
    // their backing element.
    if (result.isEmpty()) return result;
    Collection<ResolveResult> compileTypeElements = null;
    for (ResolveResultSink.JSResolveResultForSymbolProcessor resultForSymbolProcessor: result) {
      ResolveResult resolveResult = resultForSymbolProcessor.getResolveResult();
      if (resolveResult.isValidResult() && resolveResult instanceof JSResolveResult) {
        PsiElement element = resolveResult.getElement();

        if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
          element = ((TypeScriptProxyImplicitElementWithBackingItem) element).getBackingElement();
        }

        if (element instanceof TypeScriptCompileTimeType) {
          if (compileTypeElements == null) compileTypeElements = new LinkedHashSet<>();
          compileTypeElements.add(resolveResult);
        }
      }
    }

    // With no compile-time results the list is returned as is; when only some are compile-time,
    // they are filtered out by comparing the wrapped ResolveResult objects.
    if (compileTypeElements == null || compileTypeElements.isEmpty()) {
      return result;
    } else if (compileTypeElements.size() != result.size()) {
      final Collection<ResolveResult> finalCompileTypeElements = compileTypeElements;
      return ContainerUtil.filter(result, currentResult -> !finalCompileTypeElements.contains(currentResult.getResolveResult()));
    }

    // When every entry is a compile-time type, each is rewrapped with the same element and ES6
    // import plus an error message key for an inaccessible element.
    return ContainerUtil.map(compileTypeElements, resultToWrap -> {
      JSResolveResult baseFix = new JSResolveResult(resultToWrap.getElement(), ((JSResolveResult)resultToWrap).getES6Import(),
                                                    "javascript.element.is.not.accessible.message");
      return new ResolveResultSink.JSResolveResultForSymbolProcessor(baseFix);
    });
  }

  static public boolean isPlaceRuntimeOnly(@Nullable PsiElement place, boolean checkTypeContext) {
    // Only reference expressions qualify; type entity names and references directly inside an
    // export assignment never do, and with checkTypeContext a reference in a strict type context
    // is excluded too.
    return place instanceof JSReferenceExpression &&
      (!checkTypeContext || !JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)place)) &&
      !(place instanceof TypeScriptEntityName) &&
      !(place.getParent() instanceof JSExportAssignment); // J(T)SExportAssignment
  }

  /**
   * Compared against parameter names by isThisParameter.
   */
  private static final String THIS_NAME = "this";

  public static boolean isTypeSignature(@Nullable JSFunction item) {
    // True only for functions that are also type declarations or type members; a null item gives
    // false.
    return item instanceof JSTypeDeclaration || item instanceof TypeScriptTypeMember;
  }

}
