/*
 * Turns TypeScript and JavaScript declarations (classes, interfaces, type aliases, enums,
 * namespaces and functions) into JSType record types and function types. Class record types come
 * from walking the class hierarchy with one processor that appends each visited class's members to
 * a shared list, then adding a construct signature and a prototype property on the static side.
 * Instance-side class records and full function types are cached per element, and the class cache
 * is guarded against re-entrant building. buildResolvedType goes the other way: it resolves a
 * JSType to its declaring elements, orders them so that classes without supers come first, and
 * merges their members while a shared visited set stops cycles. TypeParameterGenericId gives type
 * parameters an identity for substitution, keyed by name and owner.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParser {
  /**
   * Only delegates to the declaration's own getJSType and does no parsing here.
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  @NotNull
  public static JSType buildTypeFromTypeScript(@NotNull final JSTypeDeclaration type) {
    return type.getJSType();
  }

  public static void addObjectTypeProperties(
    @NotNull List<JSRecordType.TypeMember> typeMembers,
    @Nullable final TypeScriptObjectType type,
    @Nullable JSTypeSubstitutor typeSubstitutor,
    boolean skipNewSignatures) {
    // A null object type adds nothing. Members for which buildTypeMember returns null are dropped,
    // and the rest are appended after whatever the caller's list already holds.
    if (type == null) return;
    List<JSRecordType.TypeMember> members = StreamEx.of(type.getTypeMembers())
      .map(el -> TypeScriptTypeMemberParser.buildTypeMember(el, typeSubstitutor))
      .nonNull().toList();
    filterAndFillTypeMembers(members, typeMembers, skipNewSignatures);
  }

  @NotNull
  public static JSFunctionType buildFunctionType(@NotNull final JSFunctionItem function) {
    // Computed once per function and kept until the function's PSI changes. The cached result
    // always uses the declared return type through the one-argument overload.
    return CachedValuesManager.getCachedValue(function, TS_FULL_FUNCTION_CACHE_KEY, () -> {
      JSFunctionType result = buildFunctionTypeImpl(function);
      return CachedValueProvider.Result.create(result, function);
    });
  }

  @NotNull
  private static JSFunctionType buildFunctionTypeImpl(@NotNull final JSFunctionItem function) {
    return buildFunctionTypeImpl(function, function.getReturnType());
  }

  static TypeScriptJSFunctionTypeImpl buildFunctionTypeImpl(@NotNull final JSFunctionItem function,
                                                            @Nullable JSType returnType) {
    // Parameter decorators are kept in declaration order, so index i of the function type matches
    // the i-th declared parameter.
    final List<JSParameterTypeDecorator> ownParameterTypes = new SmartList<>();
    for (JSParameterItem p : function.getParameters()) {
      ownParameterTypes.add(p.getTypeDecorator());
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, true);
    // An explicit this type is read only from TypeScript functions. Other function items get a
    // null this type.
    final JSType thisType = (function instanceof TypeScriptFunction) ? ((TypeScriptFunction)function).getExplicitThisType() : null;
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(function);
    // A constructor with no type parameters of its own borrows those of its non-interface class,
    // so for class Box<T> { constructor(v: T) } the constructor's function type is generic over T.
    if (parameters.length == 0 && function instanceof JSFunction && ((JSFunction)function).isConstructor()) {
      JSClass containingClass = JSUtils.getMemberContainingClass(function);
      if (containingClass != null && !containingClass.isInterface()) {
        parameters = TypeScriptPsiUtil.getTypeParametersForOwner(containingClass);
      }
    }

    List<TypeScriptGenericDeclarationTypeImpl> typeDeclaration = TypeScriptGenericTypesEvaluator.buildGenericParameterDeclarations(parameters);
    return new TypeScriptJSFunctionTypeImpl(source, typeDeclaration, ownParameterTypes, thisType, returnType);
  }

  private static void filterAndFillTypeMembers(@NotNull List<JSRecordType.TypeMember> candidates,
                                               @NotNull List<JSRecordType.TypeMember> result,
                                               boolean skipNewSignatures) {
    // Copies candidates into result in their original order. When skipNewSignatures is set,
    // construct signatures (new(...)) are dropped and every other member is kept.
    for (JSRecordType.TypeMember typeMember : candidates) {
      if (skipNewSignatures && typeMember instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)typeMember).hasNew()) {
        continue;
      }
      result.add(typeMember);
    }
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull JSClass clazz, boolean staticContext) {
    // The instance side goes through the per-class parameterized cache, whose provider adds
    // recursion protection. The static side is rebuilt on every call and always includes supers.
    if (!staticContext) {
      return CachedValuesManager.getManager(clazz.getProject()).getParameterizedCachedValue(clazz, BUILD_CLASS_CACHE_KEY, BUILD_CLASS_PROVIDER, false,
                                                         clazz);
    }
    return buildTypeFromClass(clazz, staticContext, true);
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull JSClass clazz, boolean staticContext, boolean includeSupers) {
    // Always includes abstract and interface members, then rebinds types that come from bundled
    // library files to this result's source.
    JSRecordType originType = buildTypeFromClass(clazz, staticContext, includeSupers, true, true);
    originType = overrideSourceForLibrarySymbols(clazz, originType);
    return originType;
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull JSClass clazz,
                                                boolean staticContext,
                                                boolean includeSupers,
                                                boolean includeAbstract,
                                                boolean includeInterfaceMembers) {
    // A type alias with a parsed declaration returns that declaration's record form directly, and
    // staticContext and the other flags are not consulted. An alias with no parsed declaration
    // falls through to the normal hierarchy walk.
    if (clazz instanceof TypeScriptTypeAlias) {
      JSType type = ((TypeScriptTypeAlias)clazz).getParsedTypeDeclaration();
      if (type != null) {
        return type.asRecordType();
      }
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(clazz, true);
    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    // An enum gets a number-keyed index signature with a string value, as for enum reverse lookup,
    // where E[0] yields a member name.
    if (clazz instanceof TypeScriptEnum) {
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, source, JSTypeContext.INSTANCE),
                                                              new JSStringType(true, source, JSTypeContext.INSTANCE), clazz, false));
    }

    // The processor is called once per class in the hierarchy, together with a substitutor for
    // that class's type arguments. Every branch appends to typeMembers and returns true, so the
    // walk never stops early.
    JSClassUtils.JSClassHierarchyProcessor processor = new JSClassUtils.JSClassHierarchyProcessor() {
      // Makes sure the function members are added only once, even when the hierarchy reaches
      // several library Function classes.
      private boolean isFunctionProcessed = false;

      @Override
      public boolean process(@NotNull JSClass<?> currentClass,
                             @NotNull JSTypeSubstitutor typeSubstitutor,
                             boolean fromImplements,
                             boolean fromStaticContext,
                             int depth) {
        // Static-side classes found in the hierarchy contribute nothing when the instance type is
        // being built.
        if (fromStaticContext && !staticContext) return true;
        // When the walk reaches a library Function class other than the root, its declared members
        // are not copied. The root's function members from TypeScriptUtil are used in their place.
        if (currentClass != clazz && isFunctionClass(currentClass)) {
          if (isFunctionProcessed) return true;
          JSRecordType recordFunction = TypeScriptUtil.getFunctionTypeMembers(clazz);
          if (recordFunction != null) {
            typeMembers.addAll(recordFunction.getTypeMembers());
          }
          isFunctionProcessed = true;
          return true;
        }

        if (currentClass instanceof TypeScriptTypeAlias) {
          // On the static side, the instance members of an alias are left out. Static-side alias
          // members drop their construct signatures, so the check further down can add the root
          // class's own constructor.
          if (staticContext && !fromStaticContext) {
            /* Just skip instance members of interface or any other TS type */
          } else {
            JSRecordType recordType = TypeScriptUtil.getTypeAliasRecordTypeForSubstitutor(((TypeScriptTypeAlias)currentClass), typeSubstitutor);
            if (recordType != null) {
              filterAndFillTypeMembers(recordType.getTypeMembers(), typeMembers, fromStaticContext);
            }
          }
        }
        else if (currentClass instanceof TypeScriptInterface) {
          // Uses the same rule as for aliases: interface bodies add members only on the side that
          // matches the context, and construct signatures are filtered out on the static side.
          if (staticContext && !fromStaticContext) {
            /* Just skip instance members of interface or any other TS type */
          } else {
            final TypeScriptObjectType body = ((TypeScriptInterface)currentClass).getBody();
            addObjectTypeProperties(typeMembers, body, typeSubstitutor, fromStaticContext);
          }
        }
        else {
          for (JSElement element : currentClass.getMembers()) {
            // Abstract members are skipped only when includeAbstract is false. Non-attribute
            // members always go through to the member builder.
            if (element instanceof JSAttributeListOwner && !includeAbstract) {
              JSAttributeListOwner function = (JSAttributeListOwner)element;
              JSAttributeList list = function.getAttributeList();
              if (list != null && list.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
                continue;
              }
            }
            // The root clazz and the requested staticContext are passed here, not currentClass,
            // and the builder may return null for members that should not appear.
            JSRecordType.TypeMember typeMember = TypeScriptTypeMemberParser.buildTypeMemberFromClassMember(clazz, element, staticContext, source, typeSubstitutor);
            if (typeMember != null) {
              typeMembers.add(typeMember);
            }
          }
          // For plain JavaScript classes, definitions found under the class's qualified name are
          // added as properties; for example, Foo.bar = 1 adds bar. Unnamed definitions are
          // ignored.
          if (DialectDetector.isJavaScript(currentClass)) {
            String classQname = currentClass.getQualifiedName();
            if (classQname != null) {
              JSClassResolver.getInstance().processNamespaceMembers(classQname, clazz.getContainingFile(), true, el -> {
                if (el instanceof JSDefinitionExpression && el.getName() != null) {
                  typeMembers.add(
                    new JSRecordTypeImpl.PropertySignatureImpl(el.getName(), ((JSDefinitionExpression)el).getJSType(), false, false, el));
                }
                return true;
              });
            }
          }
        }
        return true;
      }
    };
    // Without supers, only the class itself is processed, with an empty substitutor, at depth 0,
    // and no static-side origin.
    if (includeSupers) {
      JSClassUtils.processClassesInHierarchy(clazz, includeInterfaceMembers, processor);
    }
    else {
      processor.process(clazz, JSTypeSubstitutor.EMPTY, false, false, 0);
    }

    // Only the static side of a non-compile-time class receives these extras. Each extra is added
    // only if the collected members lack it.
    if ((!(clazz instanceof TypeScriptCompileTimeType) && staticContext)) {
      boolean hasConstructor = false;
      boolean hasPrototype = false;
      for (JSRecordType.TypeMember member : typeMembers) {
        if (member instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)member).hasNew()) {
          hasConstructor = true;
        }
        if (member instanceof JSRecordType.PropertySignature && "prototype".equals(((JSRecordType.PropertySignature)member).getMemberName())) {
          hasPrototype = true;
        }
      }
      // A class with no explicit construct signature gets a parameterless one; for example, class
      // Foo {} yields new () => Foo, and new <T>() => Box<T> when the class is generic.
      if (!hasConstructor) {
        JSFunctionTypeImpl functionType = createConstructorType(clazz, source);
        typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(true, functionType));
      }
      if (!hasPrototype) {
        JSImplicitPrototypeElement property = JSClassUtils.getImplicitPrototypeProperty(clazz);
        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(property.getName(), property.getJSType(), false, false, property));
      }
    }
    // An unnamed class on the instance side yields a simple record type. Every other case yields a
    // full JSRecordTypeImpl.
    return clazz.getName() == null && !staticContext ? new JSSimpleRecordTypeImpl(source, typeMembers)
                                                     : new JSRecordTypeImpl(source, typeMembers);
  }

  private static boolean isFunctionClass(JSClass<?> currentClass) {
    String elementName = currentClass.getContainingFile().getName();
    // A class counts as the Function class only if its name is one of the Function class names and
    // its containing file is a bundled library file. A user class named Function does not match.
    return JSCommonTypeNames.FUNCTION_CLASS_NAMES.contains(currentClass.getName()) &&
       TypeScriptLibraryProvider.getService(currentClass.getProject()).isLibraryFileName(elementName);
  }

  @Nullable
  public static JSType buildTypeFromClassMember(PsiElement element) {
    if (element instanceof JSFunction) {
      final JSFunction function = (JSFunction)element;
      // A getter's type is its return type. A plain method gets its full cached function type.
      if (function.isGetProperty()) {
        return function.getReturnType();
      }
      if (!function.isSetProperty()) {
        return buildFunctionType(function);
      }
      // setter: the type of its single parameter
      final JSParameterItem[] parameters = function.getParameters();
      // A setter whose parameter count is not exactly one falls through and returns null.
      if (parameters.length == 1) {
        return parameters[0].getSimpleType();
      }
    }
    else if (element instanceof JSTypeInfoOwner) {
      // Any other type owner, such as a field or variable, reports its own type. Elements of any
      // other kind give null.
      return ((JSTypeInfoOwner)element).getJSType();
    }
    return null;
  }

  @NotNull
  public static JSFunctionTypeImpl createConstructorType(@NotNull JSClass clazz, @NotNull JSTypeSource source) {
    final JSType returnType = createConstructorReturnType(clazz, source);

    // A generic class gets a generic constructor function with no parameters whose type parameters
    // are the class's. A non-generic class gets a plain parameterless function.
    final TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(clazz);
    if (parameters.length > 0) {
      List<TypeScriptGenericDeclarationTypeImpl> typeDeclaration = TypeScriptGenericTypesEvaluator.buildGenericParameterDeclarations(parameters);
      return new TypeScriptJSFunctionTypeImpl(source, typeDeclaration, ContainerUtil.emptyList(), null, returnType);
    } else {
      return new JSFunctionTypeImpl(source, ContainerUtil.<JSParameterTypeDecorator>emptyList(), returnType);
    }
  }

  @NotNull
  static JSType createConstructorReturnType(@NotNull JSClass clazz, @NotNull JSTypeSource source) {
    JSType rawConstructorType;
    final String qualifiedName = clazz.getQualifiedName();
    // With no qualified name there is nothing to refer to by name, so the return type is the
    // structural instance record of the class, including supers.
    if (StringUtil.isEmpty(qualifiedName)) {
      // no qualified name to refer to: use the instance record type itself
      rawConstructorType = buildTypeFromClass(clazz, false, true);
    } else {
      rawConstructorType = JSNamedTypeFactory.createType(qualifiedName, source, JSContext.INSTANCE);

      final TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(clazz);
      // A generic class returns itself applied to its own parameters; for example, Box<T> becomes
      // the named type Box with argument T.
      if (parameters.length > 0) {
        rawConstructorType = new JSGenericTypeImpl(source, rawConstructorType, TypeScriptGenericTypesEvaluator.buildGenericParameters(parameters));
      }
    }

    // if it's a class expression with mixin call
    JSType mixinType = getMixinInstanceType(clazz, source);
    // Without a mixin, the result is just the named or structural type. With one, it is the
    // intersection of the named type and the mixin's instance type.
    if (mixinType == null) {
      return rawConstructorType;
    }

    return JSIntersectionTypeImpl.getIntersectionType(
      StreamEx.of(rawConstructorType, mixinType).nonNull().toList(),
      source);
  }

  @Nullable
  private static JSType getMixinInstanceType(@NotNull JSClass clazz, @NotNull JSTypeSource source) {
    // Applies only to local TypeScript classes whose extends clause is an ES6 reference list. Only
    // the first extends member is examined.
    if (!(clazz instanceof TypeScriptClass && ES6PsiUtil.isLocalClass(clazz))) return null;
    JSReferenceList extendsList = clazz.getExtendsList();
    if (!(extendsList instanceof ES6ReferenceList)) return null;
    JSReferenceListMember[] referenceListMembers = extendsList.getMembers();
    JSReferenceListMember listMember = ArrayUtil.getFirstElement(referenceListMembers);
    if (listMember == null) return null;
    ES6ReferenceListImpl.ClassExpressionResolve resolve = ES6ReferenceListImpl.resolveReferenceListMember(listMember);
    JSType type = resolve.constructorType;
    // A mixin is recognised only when the resolved constructor type carries a generic parameter
    // from elsewhere. A function type gives its new-or-return type directly, and any other type is
    // wrapped in a JSApplyNewType applied on demand.
    if (type != null && JSTypeUtils.hasForeignGenericParameter(type)) {
      return (type instanceof JSFunctionType)
             ? JSTypeUtils.getNewOrReturnType(type, true)
             : new JSApplyNewType(type, source);
    }
    return null;
  }

  public static JSRecordType buildResolvedType(@NotNull Collection<? extends PsiElement> elements, @NotNull JSType type) {
    // Starts with a fresh visited set. The private overload passes its set on so that nested alias
    // resolution shares it.
    return buildResolvedType(elements, type, new THashSet<>());
  }

  private static JSRecordType buildResolvedType(@NotNull Collection<? extends PsiElement> elements,
                                                @NotNull JSType type,
                                               @NotNull Set<PsiElement> visited) {
    // The static side is chosen only for a named type in STATIC context. Every other type,
    // including generic ones, builds instance members.
    final boolean staticContext = type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC;
    List<JSRecordType.TypeMember> members = new ArrayList<>();
    // Members of all elements are concatenated in sorted order, and the record takes its source
    // from the requested type rather than from the elements.
    for (PsiElement e : sortElements(elements)) {
      addTypeMembersFromClass(type, staticContext, members, e, visited);
    }
    return new JSRecordTypeImpl(type.getSource(), members);
  }

  @NotNull
  public static Collection<? extends PsiElement> resolveElementsByType(@Nullable final JSType type) {
    // Gives an empty list for a null type or for a type whose source has no PSI element.
    if (type == null) {
      return Collections.emptyList();
    }
    PsiElement element = type.getSource().getSourceElement();
    if (element == null) {
      return Collections.emptyList();
    }
    // A function type, or a generic type wrapping one, whose source is a JSFunction resolves to
    // that function alone. Everything else is resolved through import handling.
    if (type instanceof JSFunctionTypeImpl && element instanceof JSFunction) {
      return ContainerUtil.createMaybeSingletonList(element);
    }
    if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSFunctionTypeImpl) {
      PsiElement sourceElement = ((JSGenericTypeImpl)type).getType().getSource().getSourceElement();
      if (sourceElement instanceof JSFunction) {
        return ContainerUtil.createMaybeSingletonList(sourceElement);
      }
    }
    return JSImportHandlingUtil.resolveElementsByType(type, element);
  }

  @NotNull
  private static Collection<? extends PsiElement> sortElements(@NotNull Collection<? extends PsiElement> elements) {
    // Collections of size zero or one are returned as they are. Larger ones are stably partitioned
    // so that classes without supers come first and the rest keep their order; for example, [B
    // extends A, A, f] becomes [A, B, f].
    if (elements.size() <= 1) return elements;
    List<PsiElement> result = new ArrayList<>(elements.size());
    List<PsiElement> restElements = ContainerUtil.newSmartList();
    for(PsiElement el:elements) {
      List<PsiElement> elementsToAdd = getElementsToAdd(result, restElements, el);
      elementsToAdd.add(el);
    }
    result.addAll(restElements);
    return result;
  }

  private static List<PsiElement> getElementsToAdd(List<PsiElement> result,
                                                   List<PsiElement> restElements, PsiElement el) {
    List<PsiElement> elementsToAdd;
    // Only a JSClass with an empty supers array goes to the front list. Non-class elements always
    // go to the rest list.
    if (el instanceof JSClass && ((JSClass)el).getSupers().length == 0) {
      elementsToAdd = result;
    } else {
      elementsToAdd = restElements;
    }
    return elementsToAdd;
  }

  private static void addTypeMembersFromClass(@NotNull JSType type,
                                              boolean staticContext,
                                              @NotNull List<JSRecordType.TypeMember> members,
                                              @NotNull PsiElement anEl,
                                              @NotNull Set<PsiElement> visited) {
    // An element already processed in this resolution adds nothing, which stops alias chains that
    // lead back to themselves.
    if (!visited.add(anEl)) return;

    // An enum member stands for its whole enum, so its members come from the enum declaration.
    PsiElement el = (anEl instanceof TypeScriptEnumField) ? ((TypeScriptEnumField)anEl).getOwner() : anEl;

    if (el instanceof JSClass) {
      // Non-primitive array types are turned into their generic form so that the generic-argument
      // path below can apply the element type.
      if (type instanceof JSArrayType && !((JSArrayType)type).isPrimitive()) {
        type = ((JSArrayType)type).asGenericType();
      }
      JSRecordType typeToAdd = null;
      boolean hasOuters = false;
      // Outer generics are unwrapped to the inner type, and the flag is passed on so that the
      // applied arguments take them into account.
      if (type instanceof JSTypeWithOuterGenerics) {
        type = ((JSTypeWithOuterGenerics)type).getType();
        hasOuters = true;
      }

      if (type instanceof JSGenericTypeImpl) {
        typeToAdd = JSTypeCastUtil.buildWithAppliedGenericArguments((JSClass)el, (JSGenericTypeImpl)type, hasOuters);
      }
      else if (el instanceof TypeScriptTypeAlias) {
        final JSType declaration = ((TypeScriptTypeAlias)el).getParsedTypeDeclaration();
        if (declaration instanceof JSRecordType) typeToAdd = (JSRecordType)declaration;
        else if (declaration instanceof JSFunctionTypeImpl) typeToAdd = declaration.asRecordType();
        else if (declaration != null) {
          final Collection<? extends PsiElement> elements = resolveElementsByType(declaration);
          typeToAdd = buildResolvedType(elements, declaration, visited);
        }
      }
      else {
        typeToAdd = buildTypeFromClass((JSClass)el, staticContext);
      }

      if (typeToAdd != null) {
        members.addAll(typeToAdd.getTypeMembers());
      }
    }
    else if (el instanceof TypeScriptModule && staticContext) {
      JSRecordType recordForModule = buildTypeForModule((TypeScriptModule)el);
      if (recordForModule != null) {
        members.addAll(recordForModule.getTypeMembers());
      }
    }
    else if (el instanceof JSFunction) {
      // A TypeScript function adds one call signature per overload signature. The function itself
      // always adds one more after them.
      if (el instanceof TypeScriptFunction) {
        final Collection<? extends JSFunctionItem> allOverloadSignatures = TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)el);

        for (JSFunctionItem signature : allOverloadSignatures) {
          members.add(createCallSignatureForFunction(signature));
        }
      }
      members.add(createCallSignatureForFunction((JSFunction)el));
    }
  }

  @NotNull
  private static JSRecordTypeImpl.CallSignatureImpl createCallSignatureForFunction(@NotNull JSFunctionItem resolvedElement) {
    // Always builds a plain call signature, not a construct signature, with parameters and return
    // type taken from the element itself.
    return new JSRecordTypeImpl.CallSignatureImpl(false, new JSFunctionTypeImpl(
      JSTypeSourceFactory.createTypeSource(resolvedElement, true),
      TypeScriptSignatureChooser.getTypeDecoratorsWithAppliedGenerics(resolvedElement.getParameterVariables(), null),
      resolvedElement.getReturnType()));
  }

  @Nullable
  public static JSRecordType buildTypeForModule(@NotNull TypeScriptModule module) {
    // A namespace that is not instantiated has no runtime value, so it yields null instead of an
    // empty record.
    if (!module.isInstantiated()) {
      return null;
    }
    final JSSourceElement[] moduleElements = JSResolveUtil.getSourceElements(module);
    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    for (JSSourceElement moduleElement : moduleElements) {
      // Var statements pass this check whatever their access type, because each of their variables
      // is checked for public access separately below.
      if (moduleElement instanceof JSVarStatement ||
          (moduleElement instanceof JSElementBase && ((JSElementBase)moduleElement).getAccessType() == JSAttributeList.AccessType.PUBLIC)) {
        if (moduleElement instanceof JSVarStatement) {
          // Every public, named variable becomes a non-optional property typed by the variable's
          // own type.
          for (JSVariable variable : ((JSVarStatement)moduleElement).getStubSafeVariables()) {
            if (variable.getAccessType() == JSAttributeList.AccessType.PUBLIC) {
              final String name = variable.getName();
              if (name != null) {
                typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, variable.getJSType(), false, false, variable));
              }
            }
          }
        }
        else if (moduleElement instanceof JSFunction) {
          final JSFunction function = (JSFunction)moduleElement;
          final String name = function.getName();
          if (name != null) {
            typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, buildFunctionType(function), false, false, function));
          }
        }
        else if (moduleElement instanceof JSClass) {
          // A class becomes a property of the static named type built from its simple name; for
          // example, namespace N { export class C {} } gives a property C whose type is the
          // constructor side of C.
          final JSTypeSource source = JSTypeSourceFactory.createTypeSource(moduleElement, true);
          final String name = moduleElement.getName();
          if (name != null) {
            final JSType type = JSNamedTypeFactory.createType(name, source, JSContext.STATIC);
            typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, false, moduleElement));
          }
        }
      }
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(module, true);
    return new JSRecordTypeImpl(source, typeMembers);
  }

  @NotNull
  public static JSType buildTypeForFunctionItem(@NotNull final JSFunctionItem type, JSTypeSource source) {
    // The argument must be a JSFunction, because the cast below is unconditional. A constructor
    // becomes a record with one construct signature, and any other function returns its function
    // type unchanged.
    final JSFunctionType jsType = buildFunctionType(type);
    if (((JSFunction)type).isConstructor() && jsType instanceof JSFunctionTypeImpl) {
      List<JSRecordType.TypeMember> typeMembers = new SmartList<>();
      typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(true, jsType));
      return new JSRecordTypeImpl(source, typeMembers);
    } else {
      return jsType;
    }
  }

  private static final ParameterizedCachedValueProvider<JSRecordType, JSClass> BUILD_CLASS_PROVIDER =
    currentClass -> {
      // If building this class re-enters itself through its hierarchy, the recursion guard returns
      // null. An empty record is then cached for that class.
      JSRecordType result = RecursionManager.doPreventingRecursion(
          currentClass, false, (Computable<JSRecordType>)() -> buildTypeFromClass(currentClass, false, true));

      if (result == null) {
        result = new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(currentClass, false), ContainerUtil.<JSRecordType.TypeMember>emptyList());
      }
      // The cached record is dropped whenever the shared type-invalidation dependency changes, not
      // just when this class changes.
      return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
    };

  private static final Key<ParameterizedCachedValue<JSRecordType, JSClass>> BUILD_CLASS_CACHE_KEY = Key.create("ts.create.record.cl");

  private static final Key<CachedValue<JSFunctionType>> TS_FULL_FUNCTION_CACHE_KEY = Key.create("ts.fn.full.type.cache");

  @NotNull
  private static JSRecordType overrideSourceForLibrarySymbols(@NotNull PsiElement context, @NotNull JSRecordType resultType) {
    // Rewriting happens only when at least one member has a source element in a bundled library
    // file. Otherwise the same instance is returned.
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(context.getProject());

    boolean needToOverride = false;
    for (JSRecordType.TypeMember member : resultType.getTypeMembers()) {
      for (PsiElement sourceElement : member.getMemberSource().getAllSourceElements()) {
        VirtualFile file = PsiUtilCore.getVirtualFile(sourceElement);
        if (file != null && libraries.contains(file)) {
          needToOverride = true;
          break;
        }
      }
    }

    if (!needToOverride) return resultType;

    final JSTypeSource resultTypeSource = resultType.getSource();
    JSType result = JSTypeBaseImpl.replaceSourceRecursive(resultType, el -> {
      // Only named and generic types from library files take the record's source. Types that
      // already have that source, and all other types, are kept unchanged.
      if (el instanceof JSNamedType || el instanceof JSGenericTypeImpl) {
        if (el.getSource() == resultTypeSource) return el;
        VirtualFile file = PsiUtilCore.getVirtualFile(el.getSource().getSourceElement());
        if (file != null && libraries.contains(file)) {
          return el.withNewSource(resultTypeSource);
        }
      }
      return el;
    });
    // The original record is kept if the recursive replacement does not produce a record type.
    return result instanceof JSRecordType ? (JSRecordType)result : resultType;
  }

  @NotNull
  public static JSRecordType buildResolvedType(@NotNull JSType type) {
    final Collection<? extends PsiElement> elements = resolveElementsByType(type);
    return buildResolvedType(elements, type);
  }

  /**
   * Identifies a type parameter for substitution. Two ids are equal when the names match and the
   * owners match, either as elements or by qualified name.
   */
  public static final class TypeParameterGenericId implements JSTypeSubstitutor.JSTypeGenericId {
    private final PsiElement myOwner;
    private final String myName;
    private final String myOwnerQName;

    public TypeParameterGenericId(@NotNull TypeScriptGenericOrMappedTypeParameter parameter, @Nullable String name) {
      myName = StringUtil.notNullize(name);
      // Completion copies are mapped back to their original element, so ids built in a completion
      // copy equal those from the real file.
      TypeScriptGenericOrMappedTypeParameter originalElement = ObjectUtils.notNull((TypeScriptGenericOrMappedTypeParameter)CompletionUtilCoreImpl.getOriginalElement(parameter), parameter);
      JSElement owner = originalElement.getOwner();
      // A parameter with no owner uses itself as the owner. The qualified name is kept only for
      // owners that have one.
      myOwner = ObjectUtils.notNull(owner, originalElement);
      myOwnerQName = myOwner instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)myOwner).getQualifiedName() : null;
    }

    @Override
    public int hashCode() {
      // Hashing by name only stays consistent with equals, because equal ids always have equal
      // names.
      return myName.hashCode();
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    @Override
    public boolean equals(final Object obj) {
      if (!(obj instanceof TypeParameterGenericId)) return false;
      if (!getName().equals(((TypeParameterGenericId)obj).getName())) {
        return false;
      }
      // Distinct owner elements still match when both have the same non-null qualified name. An
      // owner with a null qualified name matches only itself.
      return myOwner.equals(((TypeParameterGenericId)obj).myOwner) ||
             myOwnerQName != null && Objects.equals(myOwnerQName, ((TypeParameterGenericId)obj).myOwnerQName);
    }

    public String toString() {
      // Renders as owner name and parameter; for example, Box with T gives Box@<T>. Unnamed owners
      // use the owner's class name.
      String ownerText = myOwner instanceof PsiNamedElement ? ((PsiNamedElement)myOwner).getName() : myOwner.getClass().getSimpleName();
      return ownerText + "@<" + getName() + ">";
    }
  }
}
