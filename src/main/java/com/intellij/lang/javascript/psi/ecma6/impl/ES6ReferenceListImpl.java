/*
 * Resolves each member of an ES6 or TypeScript heritage list to the classes it names and, when the
 * member is a value expression, to the construct signatures of its type.
 * resolveReferenceListMember caches one ClassExpressionResolve per member, computed under a
 * recursion guard so that re-entering the same member yields CIRCLE_ERROR. The name text is first
 * resolved to classes; failing that, the types of resolved non-class elements are intersected, or
 * the member's expression is type-evaluated. resolveConstructorSignatures then filters the
 * signatures and flags errors, and ClassExpressionResolve lazily turns constructor return types
 * into classes with substitutors.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSElementWithSubstitutor;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ReferenceListImpl extends JSReferenceListImpl<ES6ReferenceListStub> implements ES6ReferenceList {
  /**
   * Key under which each member's resolution is stored as a parameterized cached value on the
   * member itself.
   */
  public static final Key<ParameterizedCachedValue<ClassExpressionResolve, JSReferenceListMember>> CACHE_KEY = Key.create("ES6.Ref.list");

  /**
   * Shared result with no classes, no type arguments and no constructor type, returned when no
   * type can be found for the member.
   */
  public static final @NotNull ClassExpressionResolve NO_CONSTRUCTOR = create(Errors.NO_CONSTRUCTOR);
  /**
   * Shared result for circular heritage; getDirectOrTypeClasses returns an empty collection for
   * it.
   */
  public static final @NotNull ClassExpressionResolve CIRCLE_ERROR = create(Errors.CIRCLE);
  public static final ParameterizedCachedValueProvider<ClassExpressionResolve, JSReferenceListMember> CACHED_VALUE_PROVIDER =
    member -> {
      // doPreventingRecursion returns null when resolution of this member re-enters itself on the
      // same thread, and that null is stored as CIRCLE_ERROR. The cache is dropped whenever the
      // type invalidation dependency changes.
      ClassExpressionResolve value = RecursionManager.doPreventingRecursion(member, false, () -> resolveReferenceListMemberNoCache(member));
      return CachedValueProvider.Result.create(value == null ? CIRCLE_ERROR : value, JSTypeUtils.getTypeInvalidationDependency());
    };

  @NotNull
  private static ClassExpressionResolve create(@Nullable Errors constructorError) {
    // Used only for the shared constants, so their collections are the immutable empty lists.
    return new ClassExpressionResolve(ContainerUtil.emptyList(), ContainerUtil.emptyList(), constructorError);
  }

  @NotNull
  private static ClassExpressionResolve resolveMemberType(@NotNull JSReferenceListMember member,
                                                          @Nullable PsiElement expression,
                                                          @Nullable JSType type,
                                                          @NotNull Collection<JSClass> directClassesAndInterfaces) {
    // The text path passes a null expression, so the cycle check below runs only for the
    // expression path.
    type = JSTypeUtils.getValuableType(type);
    if (type instanceof JSNamedType && isCycleDefs(type, expression)) {
      return CIRCLE_ERROR;
    }
    // A null type ends with the direct classes alone and a null error, which hasError treats as no
    // error.
    return type != null
           ? resolveConstructorSignatures(type, member, directClassesAndInterfaces, member.getTypeArgumentsAsTypes())
           : new ClassExpressionResolve(directClassesAndInterfaces, member.getTypeArgumentsAsTypes(), null);
  }

  /**
   * True when the type resolves to an element that is, or whose chain of non-interface
   * superclasses reaches, the class owning the list that contains the expression. Example: an
   * expression in A's extends list whose type resolves to class B, where B extends A, returns
   * true.
   */
  public static boolean isCycleDefs(@NotNull JSType type, @Nullable PsiElement expressionToResolve) {
    if (expressionToResolve == null) return false;
    Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);
    PsiElement refList = PsiTreeUtil.getParentOfType(expressionToResolve, JSReferenceList.class);
    if (refList != null) {
      // The parent of the reference list is taken as the class whose heritage is being checked.
      PsiElement parentClass = refList.getParent();
      if (matchCycleDefs(elements, parentClass, new HashSet<>())) {
        return true;
      }
    }
    return false;
  }

  public ES6ReferenceListImpl(ASTNode node) {
    super(node);
  }

  public ES6ReferenceListImpl(ES6ReferenceListStub stub) {
    super(stub);
  }

  @Override
  public JSClass @NotNull [] getReferencedClassesImpl() {
    // Classes reached only through the constructor type itself as an instance-context named type
    // are marked static and dropped here, leaving classes from constructor return types and direct
    // resolution.
    return StreamEx.of(getMembers())
      .flatMap(el -> el.getClassesWithSubstitutors().stream())
      .filter(el -> !el.isStaticContext())
      .map(el -> el.myElement)
      .toArray(JSClass.EMPTY_ARRAY);
  }

  private static @NotNull Collection<JSElementWithSubstitutor<JSClass>> getClassesForTypes(@NotNull ClassExpressionResolve classExpressionResolve) {
    JSType type = classExpressionResolve.constructorType;
    // Without a constructor type, or with a generic parameter foreign to this context, no classes
    // are derived from constructors.
    if (type == null || JSTypeUtils.hasForeignGenericParameter(type)) return Collections.emptyList();
    Collection<JSFunctionType> types = classExpressionResolve.constructorFunctions;
    // LinkedHashSet keeps discovery order and drops duplicate class and substitutor pairs.
    Set<JSElementWithSubstitutor<JSClass>> result = new LinkedHashSet<>();
    List<JSType> typeArguments = classExpressionResolve.myDirectTypeArguments;
    for (JSFunctionType functionType : types) {
      // An intersection return type contributes each of its parts separately.
      Collection<JSType> expanded = getExpandedReturnTypes(functionType);
      for (var returnType : expanded) {
        resolveAndAddElement(result, typeArguments, returnType, false);
      }
    }
    // The constructor type itself is added last and is the only call that requests the static
    // flag.
    resolveAndAddElement(result, typeArguments, classExpressionResolve.constructorType, true);
    return result;
  }

  private static void resolveAndAddElement(@NotNull Set<JSElementWithSubstitutor<JSClass>> result,
                                           @NotNull List<JSType> typeArguments,
                                           @NotNull JSType type,
                                           boolean staticContext) {
    Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);
    // The static flag survives only when requested and the type is a named type in instance
    // context, so constructor return types are never marked static.
    staticContext &= type instanceof JSNamedType && ((JSNamedType)type).getJSContext() == JSContext.INSTANCE;
    for (PsiElement psiElement : elements) {
      if (!(psiElement instanceof JSClass)) continue;
      JSTypeSubstitutor jsTypeSubstitutor = JSTypeSubstitutor.EMPTY;
      // Type arguments written on the member take priority; only when there are none are the
      // generic type's own arguments used. Example: a member with no arguments and a return type
      // Foo<number> gives [number].
      List<JSType> arguments = typeArguments.isEmpty() && type instanceof JSGenericTypeImpl
                               ? ((JSGenericTypeImpl)type).getArguments()
                               : typeArguments;
      // A substitutor is built only for type parameter owners when some arguments exist; otherwise
      // the class keeps the empty substitutor.
      if (psiElement instanceof TypeScriptTypeParameterListOwner && !arguments.isEmpty()) {
        jsTypeSubstitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(
          (TypeScriptTypeParameterListOwner)psiElement, arguments);
      }
      result.add(new JSElementWithSubstitutor<>((JSClass)psiElement, jsTypeSubstitutor, staticContext));
    }
  }

  /**
   * For an expression, all evaluation results are merged into one type, and every class that is a
   * result's source or its type's source element is collected. A non-expression gets only its
   * element type and no class collection. Null means no type was found.
   */
  private static @Nullable Pair<JSType, Collection<JSClass>> getTypeWithSourceClass(@NotNull PsiElement element) {
    JSType type = null;
    if (element instanceof JSExpression) {
      JSTypeEvaluationResult typeResult = JSTypeEvaluator.getExpressionType((JSExpression)element);
      if (typeResult != null) {
        JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
        typeResult.applyToProcessor(processor);
        type = processor.getType();
        Set<JSClass> possibleClasses = new HashSet<>();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement result: typeResult.getResults()) {
          if (result.getSource() instanceof JSClass) {
            possibleClasses.add((JSClass)result.getSource());
          }
          JSType jsType = result.getType();
          if (jsType != null) {
            PsiElement sourceElement = jsType.getSourceElement();
            if (sourceElement instanceof JSClass) {
              possibleClasses.add((JSClass)sourceElement);
            }
          }
        }
        // Returned even if the merged type is null, so the caller still gets the collected
        // classes.
        return Pair.create(type, possibleClasses);
      }
    }
    else {
      type = JSTypeUtils.getTypeOfElement(element);
    }
    return type == null ? null : Pair.create(type, null);
  }

  public static @NotNull ClassExpressionResolve resolveReferenceListMember(@NotNull JSReferenceListMember member) {
    // The member is both the data holder and the provider's parameter, so each member has its own
    // cached result.
    return CachedValuesManager
      .getManager(member.getProject()).getParameterizedCachedValue(member, CACHE_KEY, CACHED_VALUE_PROVIDER, false, member);
  }

  /**
   * Order matters: named classes win, then intersected types of other resolved elements, then
   * JavaScript stops with an empty result, and only TypeScript or text-less members fall through
   * to expression evaluation.
   */
  private static @NotNull ClassExpressionResolve resolveReferenceListMemberNoCache(@NotNull JSReferenceListMember member) {
    JSImportHandler handler = getImportHandler(member);
    String text = member.getReferenceText();
    if (text != null) {
      Collection<? extends PsiElement> resolved = handler.resolveObjectOrTypeName(text, member);
      Collection<JSClass>
        classes = StreamEx.of(resolved).map(obj -> ObjectUtils.tryCast(obj, JSClass.class)).nonNull().toList();
      // A resolution to interfaces only skips the direct return, so those interfaces travel on as
      // direct classes with the type-based result.
      if (classes.isEmpty() || classes.stream().anyMatch(el -> !el.isInterface())) {
        if (classes.isEmpty() && !DialectDetector.isTypeScript(member)) { // low level resolve for js to handle a, a.b.c expressions
          classes = resolveDirectlyToClasses(text, member);
        }
        // Any class found returns at once with no constructor type and the member's written type
        // arguments.
        if (classes.size() > 0) {
          return new ClassExpressionResolve(classes, member.getTypeArgumentsAsTypes(), null);
        }
      }
      if (!resolved.isEmpty()) {
        // Class elements are excluded here because they are already held in classes; each
        // remaining element's valuable type joins the intersection.
        List<JSType> types = StreamEx.of(resolved)
          .filter(el -> !(el instanceof JSClass))
          .map(JSTypeUtils::getTypeOfElement)
          .map(JSTypeUtils::getValuableType)
          .nonNull()
          .collect(Collectors.toList());
        JSType type = JSIntersectionTypeImpl.getIntersectionType(types, JSTypeSourceFactory.createTypeSource(member, true));
        return resolveMemberType(member, null, type, classes);
      }
      if (!DialectDetector.isTypeScript(member)) {
        // Plain JavaScript names that resolve to nothing return an empty result with no error
        // instead of evaluating the expression.
        return new ClassExpressionResolve(ContainerUtil.emptyList(), ContainerUtil.emptyList(), null); // otherwise value types check
      }
    }
    return resolveExpression(member);
  }

  private static ClassExpressionResolve resolveExpression(@NotNull JSReferenceListMember member) {
    PsiFile containingFile = member.getContainingFile();
    // Tree loading is forced because the member may be stub-backed while getting its expression
    // needs the AST.
    JSExpression expressionToResolve = AstLoadingFilter.forceAllowTreeLoading(containingFile, () -> member.getExpression());
    Pair<JSType, Collection<JSClass>> typeWithSourceClasses = getTypeWithSourceClass(expressionToResolve);
    if (typeWithSourceClasses == null) {
      // No evaluated type at all is reported as a missing constructor.
      return NO_CONSTRUCTOR;
    }
    return resolveMemberType(member, expressionToResolve, typeWithSourceClasses.first, typeWithSourceClasses.second);
  }

  public static @NotNull ClassExpressionResolve resolveConstructorSignatures(@Nullable JSType type,
                                                                             @NotNull PsiElement typeArgumentsOwner,
                                                                             @NotNull Collection<JSClass> directClassesAndInterfaces,
                                                                             @NotNull List<JSType> directTypeArguments) {
    if (type == null) return NO_CONSTRUCTOR;
    // Substitution is applied first so that generic parameters are replaced before signatures are
    // looked up.
    type = type.substitute();

    // Generic types are converted to their record form so that their signatures can be enumerated.
    JSType forFunctionTypes = type instanceof JSGenericTypeImpl ? type.asRecordType() : type;
    Collection<JSType> allFunctionTypes = JSTypeUtils.getFunctionType(forFunctionTypes, true, typeArgumentsOwner).collect(Collectors.toList());
    if (allFunctionTypes.isEmpty()) {
      // constructor was not found
      return new ClassExpressionResolve(type, ContainerUtil.emptyList(), directClassesAndInterfaces, directTypeArguments,
                                        Errors.NO_CONSTRUCTOR);
    }
    // Type arguments written on the owner, such as the two in extends Base<A, B>, set argSize.
    List<JSType> argumentsForExpression = TypeScriptGenericTypesEvaluator.getTypeArgumentsForDeclarations(
      TypeScriptPsiUtil.getNestedTypeArguments(typeArgumentsOwner), null);
    // An instanceof right-hand side is exempt from the type argument count check below.
    boolean isInstanceOf = typeArgumentsOwner instanceof JSBinaryExpression
                           && ((JSBinaryExpression)typeArgumentsOwner).getOperationSign() == JSTokenTypes.INSTANCEOF_KEYWORD;
    ArrayList<JSFunctionType> functionTypes = new ArrayList<>();
    int argSize = argumentsForExpression.size();
    for (JSType constructorType : allFunctionTypes) {
      // Function types found that are not JSFunctionType instances are skipped.
      JSFunctionType functionType = constructorType instanceof JSFunctionType ? (JSFunctionType)constructorType : null;
      if (functionType != null) {
        JSType returnType = getExpandedReturnType(functionType);
        if (DialectDetector.isTypeScript(typeArgumentsOwner)) {
          // In TypeScript a signature is dropped when its expanded return type is null, or,
          // outside instanceof, when argSize differs from its source's type parameter count.
          // Example: Base<string> against a signature declared with <T, U> compares 1 with 2 and
          // drops it.
          if (returnType == null || argSize != getParameterListSize(constructorType) && !isInstanceOf) {
            continue; // no return type or type argument count doesn't match type parameter count
          }
        }
        functionTypes.add(functionType);
      }
    }
    if (functionTypes.isEmpty()) {
      // Every candidate was filtered out, so the result carries the type but no function types.
      return new ClassExpressionResolve(type, ContainerUtil.emptyList(), directClassesAndInterfaces, directTypeArguments,
                                        Errors.NO_COUNT_TYPE_ARGUMENTS);
    }
    if (functionTypes.size() > 1) {
      // Mixin-style signatures are left out of the comparison but stay in functionTypes.
      List<JSFunctionType> notMixins = excludeMixins(functionTypes);
      if (notMixins.size() > 1) {
        // The first non-mixin return type is the reference, and every other one must be comparable
        // to it.
        JSType item = getExpandedReturnType(notMixins.get(0));
        assert item != null;
        boolean isFirst = true;
        ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(typeArgumentsOwner);
        for (JSFunctionType jsType : notMixins) {
          if (isFirst) {
            isFirst = false;
            continue;
          }
          if (!TypeScriptTypeRelations.areTypesComparable(item, getExpandedReturnType(jsType), context)) {
            // One incomparable pair is enough to report the error, and all signatures, including
            // mixins, are still carried.
            return new ClassExpressionResolve(type,
                                              functionTypes,
                                              directClassesAndInterfaces,
                                              directTypeArguments,
                                              Errors.MANY_CONSTRUCTORS_WITH_DIFF_TYPES);
          }
        }
      }
    }
    // NO_ERROR differs from a null error only in value; hasError is false for both.
    return new ClassExpressionResolve(type, functionTypes, directClassesAndInterfaces, directTypeArguments, Errors.NO_ERROR);
  }

  private static @Nullable JSType getExpandedReturnType(@NotNull JSFunctionType type) {
    JSType returnType = type.getReturnType();
    // Return types are expanded and optimized so that aliases and intersections can be compared
    // and split.
    return TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(returnType);
  }

  public static @NotNull Collection<JSType> getExpandedReturnTypes(@NotNull JSFunctionType type) {
    JSType returnType = getExpandedReturnType(type);
    if (returnType instanceof JSIntersectionType) {
      return ((JSIntersectionType)returnType).getTypes();
    }
    // A null return type yields an empty list, and any other non-intersection type a one-element
    // list.
    return ContainerUtil.createMaybeSingletonList(returnType);
  }

  private static @NotNull List<JSFunctionType> excludeMixins(@NotNull Collection<JSFunctionType> functionTypes) {
    return StreamEx.of(functionTypes).filter(current -> !isMixinConstructor(current)).toList();
  }

  /**
   * Matches a signature whose only parameter is a rest parameter with no type or any, as in new
   * (...args: any[]) => X.
   */
  public static boolean isMixinConstructor(@NotNull JSFunctionType functionType) {
    List<JSParameterTypeDecorator> parameters = functionType.getParameters();
    if (parameters.size() != 1) return false;
    JSParameterTypeDecorator decorator = parameters.get(0);
    if (!decorator.isRest()) return false;

    JSType decoratorType = decorator.getSimpleType();
    return decoratorType == null || decoratorType instanceof JSAnyType;
  }

  /**
   * Number of type parameters on the signature's source element, 0 when the source declares none
   * or is not a type parameter owner.
   */
  private static int getParameterListSize(@NotNull JSType constructorType) {
    PsiElement sourceElement = constructorType.getSource().getSourceElement();
    if (!(sourceElement instanceof TypeScriptTypeParameterListOwner)) return 0;
    TypeScriptTypeParameterListOwner owner = (TypeScriptTypeParameterListOwner)sourceElement;
    TypeScriptTypeParameterList list = owner.getTypeParameterList();
    if (list == null) return 0;
    return list.getTypeParameters().length;
  }

  /**
   * Depth-first walk over the elements and their superclasses, returning true on reaching toFind
   * or on meeting an element already in visited. Interfaces are not descended into.
   */
  private static boolean matchCycleDefs(@NotNull Collection<? extends PsiElement> elements, @Nullable PsiElement toFind,
                                        @NotNull Collection<PsiElement> visited) {
    if (elements.isEmpty() || toFind == null) return false;
    for (PsiElement element : elements) {
      if (!visited.add(element)) return true;
      if (element.isEquivalentTo(toFind)) return true;
      if (element instanceof JSClass) {
        JSClass jsClass = (JSClass)element;
        if (!jsClass.isInterface()) {
          JSClass[] classes = jsClass.getSuperClasses();
          if (classes.length > 0 && matchCycleDefs(ContainerUtil.newArrayList(classes), toFind, visited)) return true;
        }
      }
    }
    return false;
  }

  @Override
  public @NotNull Collection<JSElementWithSubstitutor<JSClass>> resolveMemberClasses(@NotNull JSReferenceListMember member) {
    // Reads the cached resolution so repeated queries for one member do not re-resolve it.
    ClassExpressionResolve resolve = resolveReferenceListMember(member);
    return resolve.getDirectOrTypeClasses();
  }

  @Override
  public @NotNull Collection<JSFunction> getIndirectSuperConstructors() {
    // Only the first member is examined, since the first member carries the extends target whose
    // constructors are needed.
    JSReferenceListMember[] members = getMembers();
    JSReferenceListMember member = ArrayUtil.getFirstElement(members);
    if (member != null) {
      ClassExpressionResolve resolve = resolveReferenceListMember(member);
      // A resolved non-interface class means the member names a class directly, so no indirect
      // constructors are reported.
      if (resolve.directClassesAndInterfaces.stream().anyMatch(el -> !el.isInterface())) {
        return ContainerUtil.emptyList();
      }
      // Each signature whose source element is a JSFunction becomes a result; others are skipped.
      if (!resolve.hasError() && resolve.constructorFunctions.size() > 0) {
        List<JSFunction> result = ContainerUtil.newSmartList();
        for (JSFunctionType functionType: resolve.constructorFunctions) {
          PsiElement sourceElement = functionType.getSource().getSourceElement();
          if (sourceElement instanceof JSFunction) {
            result.add((JSFunction)sourceElement);
          }
        }
        return result;
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Immutable outcome of resolving one member: the constructor type, its accepted construct
   * signatures, the classes resolved by name, the member's type arguments and an error code.
   */
  public static class ClassExpressionResolve {
    public final @Nullable JSType constructorType;
    public final @NotNull Collection<JSFunctionType> constructorFunctions;
    public final @NotNull Collection<JSClass> directClassesAndInterfaces;
    private final @NotNull List<JSType> myDirectTypeArguments;

    public final @Nullable Errors constructorError;
    /**
     * Derived from constructor return types at most once per instance, on first call to
     * getDirectOrTypeClasses.
     */
    private final AtomicNotNullLazyValue<Collection<JSElementWithSubstitutor<JSClass>>> classesFromConstructors =
      AtomicNotNullLazyValue.createValue(() -> getClassesForTypes(this));

    /**
     * Form used when a member resolves by name only, with no constructor type and no signatures.
     */
    public ClassExpressionResolve(@NotNull Collection<JSClass> directClassesAndInterfaces,
                                  @NotNull List<JSType> directTypeArguments,
                                  @Nullable Errors constructorError) {
      this(null, ContainerUtil.emptyList(), directClassesAndInterfaces, directTypeArguments, constructorError);
    }

    public ClassExpressionResolve(@Nullable JSType constructorType,
                                  @NotNull Collection<JSFunctionType> constructorFunctions,
                                  @NotNull Collection<JSClass> directClassesAndInterfaces,
                                  @NotNull List<JSType> directTypeArguments,
                                  @Nullable Errors constructorError) {
      this.constructorType = constructorType;
      this.constructorFunctions = constructorFunctions;
      this.directClassesAndInterfaces = directClassesAndInterfaces;
      myDirectTypeArguments = directTypeArguments;

      this.constructorError = constructorError;
    }

    /**
     * A null error and NO_ERROR both count as success.
     */
    public boolean hasError() {
      return constructorError != null && constructorError != Errors.NO_ERROR;
    }

    public @NotNull Collection<JSElementWithSubstitutor<JSClass>> getDirectOrTypeClasses() {
      // A circular heritage yields no classes at all, so callers cannot loop through it.
      if (constructorError == Errors.CIRCLE) return ContainerUtil.emptyList();
      Set<JSElementWithSubstitutor<JSClass>> objects = new LinkedHashSet<>();
      // Directly resolved classes come first, paired with the member's type arguments, then
      // classes from constructor return types, with duplicates removed.
      objects.addAll(ES6ReferenceListImpl.toListWithSubstitutor(directClassesAndInterfaces, myDirectTypeArguments));
      objects.addAll(classesFromConstructors.getValue());

      return objects;
    }
  }
}
