/*
 * Models a base type applied to an ordered list of type arguments, and is used for JavaScript,
 * ActionScript and TypeScript sources. The constructor normalizes the arguments: named substitutor
 * entries are placed at the index of the matching type parameter, and null entries become the any
 * type. Serialization writes the base type and then the arguments, and the stream constructor
 * reads them back in that same order. Assignability checks split into a TypeScript path (tuples,
 * arrays, unions, records, class hierarchy, substitution) and a JS/ActionScript path (pairwise
 * argument compatibility and the Vector rule). Substitution rebuilds the base type with the
 * substituted arguments supplied as generics.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import gnu.trove.TIntObjectHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances never change after construction: the base type and the argument list are both final,
 * and the list is made immutable in the constructor.
 */
public final class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {

  private static final Logger LOGGER = Logger.getInstance(JSGenericTypeImpl.class);
  /**
   * Base type that the arguments apply to; assignability, printing and class resolution all
   * delegate to it first.
   */
  private final @NotNull JSType myType;
  /**
   * Always immutable and already normalized by fixArguments; its positions correspond to the base
   * type's type parameters.
   */
  private final @NotNull List<JSType> myArguments;

  /**
   * Convenience constructor for the common case of a single argument; it still passes through
   * argument normalization.
   */
  public JSGenericTypeImpl(@NotNull final JSTypeSource source, @NotNull final JSType type, @NotNull final JSType argument) {
    this(source, type, ContainerUtil.immutableList(argument));
  }

  /**
   * Reads the base type and then the argument list, mirroring the write order in serialize;
   * changing either side alone would corrupt stored types.
   */
  JSGenericTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    this(source, JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream), JSTypeSerializer.TYPES_SERIALIZER.read(source, inputStream));
  }

  public JSGenericTypeImpl(@NotNull final JSTypeSource source, @NotNull final JSType type, @NotNull final List<JSType> arguments) {
    super(source);
    myType = type;
    // fixArguments may return the caller's list unchanged, so the result is wrapped only when it
    // is not already an ImmutableList.
    List<JSType> finalGenerics = computeActualArguments(type, arguments);
    myArguments = finalGenerics instanceof ImmutableList ? finalGenerics : ContainerUtil.immutableList(finalGenerics);
  }

  private static @NotNull List<JSType> computeActualArguments(@NotNull JSType type, @NotNull List<JSType> arguments) {
    return fixArguments(arguments, type);
  }

  @SuppressWarnings("ConstantConditions")
  private static @NotNull List<JSType> fixArguments(@NotNull List<JSType> arguments, @NotNull JSType type) {
    // Fast path: when no argument is a named substitutor or null, the input list is returned as is
    // and no copy is made.
    if (arguments.stream().noneMatch(argument -> argument instanceof JSNamedTypeSubstitutorType || argument == null)) {
      return arguments;
    }

    final List<JSType> newArgs = new ArrayList<>(arguments.size());
    // Type parameter names come from the base type's declaring element; when that element owns no
    // type parameter list, the names stay null and every named substitutor argument is dropped.
    final PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> typeParameterNames = null;
    if (sourceElement instanceof TypeScriptTypeParameterListOwner) {
      typeParameterNames = ContainerUtil.map(((TypeScriptTypeParameterListOwner)sourceElement).getTypeParameters(),
                                             TypeScriptTypeParameter::getName);
    }
    // Maps a type parameter index to the real type of the named argument that targets it.
    final TIntObjectHashMap<JSType> toInsert = new TIntObjectHashMap<>();

    for (JSType arg : arguments) {
      if (arg instanceof JSNamedTypeSubstitutorType) {
        if (typeParameterNames != null) {
          // Example: the base declares <K, V> and the arguments are [string, named V -> number]; V
          // has index 1, so toInsert becomes {1: number} and newArgs becomes [string].
          final int index = typeParameterNames.indexOf(((JSNamedTypeSubstitutorType)arg).getGenericName());
          if (index != -1) {
            toInsert.put(index, ((JSNamedTypeSubstitutorType)arg).getRealType());
          }
        }
      }
      else {
        if (arg == null) {
          LOGGER.error("Generic argument must be not null");
          // A null argument is logged and replaced with any, so the argument list never holds
          // null.
          arg = JSAnyType.get(type.getSource());
        }
        newArgs.add(arg);
      }
    }
    int keys[] = toInsert.keys();
    // Sorting appends the named entries in parameter order; in the example above key 1 equals size
    // 1, so the result is [string, number].
    Arrays.sort(keys);
    for (int key : keys) {
      // A named entry whose index is already covered by a positional argument is not used; the
      // positional argument wins.
      if (key >= newArgs.size()) {
        newArgs.add(toInsert.get(key));
      }
    }
    return newArgs;
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    // The superclass writes its own part first; the two writes below must stay in the order the
    // stream constructor reads them.
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
    JSTypeSerializer.TYPES_SERIALIZER.write(myArguments, outputStream);
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visits the base type first and then each argument in order.
    myType.accept(visitor);
    for (JSType argument : getArguments()) {
      argument.accept(visitor);
    }
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    // Non-TypeScript form: the base type in parentheses when needed, a "." for ActionScript
    // sources, then the argument list, giving text such as Vector.<int>.
    if (!isTypeScript()) {
      final boolean wrapInBraces = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
      if (wrapInBraces) {
        builder.append("(");
      }
      myType.buildTypeText(format, builder);
      if (wrapInBraces) {
        builder.append(")");
      }

      if (getSource().getLanguage() == JSTypeSource.SourceLanguage.AS) {
        builder.append(".");
      }
      appendArgumentTypeText(format, builder);
    }
    else {
      // When the base is a function type, the argument list is printed before the function text;
      // otherwise the arguments follow the base name.
      final boolean isNestedFunctionType = myType instanceof JSFunctionTypeImpl;
      if (isNestedFunctionType) {
        appendArgumentTypeText(format, builder);
        myType.buildTypeText(format, builder);
      }
      else {
        myType.buildTypeText(format, builder);
        appendArgumentTypeText(format, builder);
      }
    }
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the class, the base type's resolved hash and the arguments' resolved hash, so types
    // with equal resolved parts hash alike.
    int arguments = JSTypeResolvedHashCodeUtil.getResolvedHashCode(getArguments());
    return Objects.hash(getClass(), getType().resolvedHashCode(), arguments);
  }

  /**
   * Prints the arguments comma-separated inside angle brackets; an empty list still prints "<>".
   */
  private void appendArgumentTypeText(final @NotNull TypeTextFormat format, final @NotNull JSTypeTextBuilder builder) {
    builder.append("<");
    String prefix = "";
    for (JSType argument : myArguments) {
      builder.append(prefix);
      argument.buildTypeText(format, builder);
      prefix = ", ";
    }
    builder.append(">");
  }

  @Override
  public @Nullable JSClass resolveClass() {
    // The class comes from the base type alone; the arguments have no effect on it.
    return myType.resolveClass();
  }

  /**
   * True only for a non-ECMA type that resolves to at least one declaration, all of them in
   * TypeScript; nested generic types are unwrapped down to their base, and an empty declaration
   * list gives false.
   */
  private static boolean isResolvedTypeScript(final @NotNull JSType type) {
    if (type.isEcma()) {
      return false;
    }
    if (type instanceof JSGenericTypeImpl) {
      final JSType nested = ((JSGenericTypeImpl)type).getType();
      return isResolvedTypeScript(nested);
    }
    if (type instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      Collection<? extends PsiElement> declarations = info.getDeclarations();
      return !declarations.isEmpty() && declarations.stream().allMatch(el -> DialectDetector.isTypeScript(el));
    }
    return false;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, final @NotNull ProcessingContext processingContext) {
    // Without arguments the generic adds nothing, so the base type decides.
    if (myArguments.size() == 0) {
      return myType.isDirectlyAssignableType(elementType, processingContext);
    }
    // If either side is TypeScript, the TypeScript rules apply instead of the pairwise
    // JS/ActionScript check below.
    if (isTypeScript() || isResolvedTypeScript(elementType)) {
      return isDirectAssignableTypeInTypeScript(elementType, processingContext);
    }
    if (elementType instanceof JSGenericTypeImpl) {
      // JS/ActionScript: the base types must be assignable first, then the arguments are compared
      // position by position.
      if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)elementType).myType, processingContext)) {
        return false;
      }
      List<JSType> elementTypeArgs = ((JSGenericTypeImpl)elementType).getArguments();
      ListIterator<JSType> iterator = elementTypeArgs.listIterator();
      boolean allArgumentsEquivalent = true;
      for (JSType argument : getArguments()) {
        // Once the other list runs out, hasNext short-circuits every remaining step to false; for
        // example Array<A, B> against Array<A> gives false.
        allArgumentsEquivalent &= iterator.hasNext() && jsOrASGenericsCompatible(argument, iterator.next(), processingContext);
      }
      // Extra arguments on the right also fail, so the two lists must have the same length.
      return allArgumentsEquivalent && !iterator.hasNext();
    }
    else if (isGenericActionScriptVectorType(this) && !(elementType instanceof JSNullType) && !(elementType instanceof JSAnyType)) {
      // An ActionScript Vector.<T> accepts a non-generic value only if it is null or any.
      return false;
    }
    else if (elementType instanceof JSArrayType && !((JSArrayType)elementType).isPrimitive()) {
      // A non-primitive array on the right is rewritten in generic form and checked again through
      // this same method.
      return isDirectlyAssignableType(((JSArrayType)elementType).asGenericType(), processingContext);
    }
    else {
      return myType.isDirectlyAssignableType(elementType, processingContext);
    }
  }

  private boolean isDirectAssignableTypeInTypeScript(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (processingContext == null) {
      // The parameter may be null, so a fresh context is created before it is passed to calls
      // below.
      processingContext = new ProcessingContext();
    }
    if (elementType instanceof JSTupleType) {
      // A tuple is converted to an array type and rechecked; the recheck reaches the array branch
      // below.
      return isDirectlyAssignableType(((JSTupleType)elementType).toArrayType(true), processingContext);
    }
    else if (elementType instanceof JSArrayType) {
      // The array is normalized to generic form and falls through to the hierarchy and
      // substitution checks.
      elementType = ((JSArrayType)elementType).asGenericType();
    }
    else if (elementType instanceof JSUnionType) {
      JSUnionType composite = (JSUnionType)elementType;
      boolean isAssignable = true;
      // A union is assignable only if every member is; the loop stops at the first failure, and an
      // empty union yields true.
      for (JSType type : composite.getTypes()) {
        if (!isDirectlyAssignableType(type, processingContext)) {
          isAssignable = false;
          break;
        }
      }
      return isAssignable;
    }
    else if (elementType instanceof JSRecordType) {
      // For a record on the right, this type is compared in its substituted or structural form,
      // when that form differs from this.
      JSType resolved = substituteOrRecordType();
      if (this != resolved) {
        return resolved.isDirectlyAssignableType(elementType, processingContext);
      }
    }

    if (elementType instanceof JSGenericTypeImpl || elementType instanceof JSNamedType) {
      // The hierarchy check decides only when its result is strict; NOT_SURE falls through to
      // substitution.
      final AssignableResult type = isDirectlyAssignableInClassHierarchy(elementType, processingContext);
      if (type.isStrict()) {
        return type.isAssignable();
      }
    }
    JSType resolved = substituteOrRecordType();
    if (resolved != this) {
      // The right side's id is taken from its base type when it is generic, so both ids describe
      // base types.
      JSResolvedTypeId rTypeNestedId = (elementType instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)elementType).getType() : elementType)
        .getResolvedTypeId();
      JSResolvedTypeId lTypeNestedId = getType().getResolvedTypeId();
      // The comparison runs through JSRecursiveTypeUtil with the two base type ids and the
      // GENERICS_SUBSTITUTION kind, and its result comes from the resolved type's own check.
      return JSRecursiveTypeUtil.computeWithRecursiveTypes(lTypeNestedId, rTypeNestedId, JSRecursiveTypeUtil.GENERICS_SUBSTITUTION,
                                                           elementType, processingContext, resolved::isDirectlyAssignableType);
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  private @NotNull JSType substituteOrRecordType() {
    JSType resolved = substitute();
    // When substitution leaves the type unchanged and the source is not plain JavaScript, the
    // structural record form is used instead.
    if (resolved == this && !isJavaScript()) {
      resolved = resolved.asRecordType();
    }
    return resolved;
  }

  @Override
  protected @NotNull AssignableResult isDirectlyAssignableTypeCommon(final @NotNull JSType elementType,
                                                                     final @NotNull ProcessingContext processingContext) {
    final AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict answer from the superclass is final; otherwise only the base type is checked, and
    // the result is marked strict.
    if (result.isStrict()) {
      return result;
    }

    return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToWithSameClass(final @NotNull JSType type,
                                             final @Nullable ProcessingContext processingContext,
                                             final boolean allowResolve) {
    // Base types must be equivalent; then the arguments must be pairwise equivalent, and a length
    // mismatch gives NOT_SURE, which counts as not equivalent here.
    if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext, allowResolve)) {
      return false;
    }

    return areGenericArgumentsAssignable(getArguments(), ((JSGenericTypeImpl)type).getArguments(), processingContext, true, allowResolve) == AssignableResult.ASSIGNABLE;
  }

  private boolean jsOrASGenericsCompatible(final @NotNull JSType type1, final @NotNull JSType type2, final @Nullable ProcessingContext processingContext) {
    // Equivalent arguments are always compatible; ECMA sources require equivalence.
    if (type1.isEquivalentTo(type2, processingContext)) {
      return true;
    }

    if (isEcma()) {
      return false;
    }

    // For an Array base, the check runs in one direction only: the first argument must accept the
    // second.
    if ("Array".equals(JSTypeUtils.getQualifiedNameMatchingType(myType, false))) {
      return type1.isDirectlyAssignableType(type2, processingContext);
    }

    // For other bases, assignability in either direction is enough.
    return type1.isDirectlyAssignableType(type2, processingContext) || type2.isDirectlyAssignableType(type1, processingContext);
  }

  /**
   * YES or NO is given only when both base types resolve to TypeScript library declarations; the
   * answer then comes from the resolved type names. Without a source element the result is UNSURE.
   */
  private static @NotNull ThreeState areExplicitAssignable(@NotNull JSType lMainType, @NotNull JSType rMainType) {
    PsiElement element = lMainType.getSourceElement();
    if (element == null) {
      return ThreeState.UNSURE;
    }
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(element.getProject());
    if (!isAcceptableLibraryType(lMainType, libraries) || !isAcceptableLibraryType(rMainType, libraries)) {
      return ThreeState.UNSURE;
    }
    String lText = lMainType.getResolvedTypeText();
    String rText = rMainType.getResolvedTypeText();
    return TypeScriptTypeRelations.areExplicitAssignableByNames(lText, rText);
  }

  private static boolean isAcceptableLibraryType(@NotNull JSType type, @NotNull Set<VirtualFile> libraries) {
    // Array types pass without a declaration lookup; other types must be resolvable and have a
    // declaration in one of the library files.
    if (type instanceof JSArrayType) {
      return true;
    }
    if (!(type instanceof JSResolvableType)) {
      return false;
    }

    Collection<PsiElement> declarations = ((JSResolvableType)type).getDeclarations();
    for (PsiElement declaration : declarations) {
      if (libraries.contains(PsiUtilCore.getVirtualFile(declaration))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a strict result when the base types are the same, are related by name through library
   * types, or are related through class inheritance; otherwise it returns NOT_SURE.
   */
  private AssignableResult isDirectlyAssignableInClassHierarchy(@NotNull JSType rElementType,
                                                                @NotNull ProcessingContext processingContext) {
    final JSType rMainType;
    final boolean isGenericType;
    if (rElementType instanceof JSNamedType) {
      rMainType = rElementType;
      isGenericType = false;
    }
    else if (rElementType instanceof JSGenericTypeImpl) {
      rMainType = ((JSGenericTypeImpl)rElementType).myType;
      isGenericType = true;
    }
    else {
      return AssignableResult.NOT_SURE;
    }
    // Only a generic right side can share the base type; a different base may still count as the
    // same when the library names say YES.
    boolean isSameMainType = isGenericType && myType.isEquivalentTo(rMainType, processingContext);
    if (isGenericType && !isSameMainType) {
      final ThreeState state = areExplicitAssignable(myType, rMainType);
      if (state == ThreeState.NO) {
        return AssignableResult.NOT_ASSIGNABLE;
      }
      if (state == ThreeState.YES) {
        isSameMainType = true;
      }
    }
    if (isSameMainType) {
      final AssignableResult assignableResult =
        areGenericArgumentsAssignable(getArguments(), ((JSGenericTypeImpl)rElementType).getArguments(), processingContext, false, true);
      // A non-strict argument result is treated as assignable here.
      if (assignableResult.isAssignable() || !assignableResult.isStrict()) {
        return AssignableResult.ASSIGNABLE;
      }
      // A strict failure is final only when both bases are primitive arrays; any other case ends
      // in NOT_SURE at the end of the method.
      if (myType instanceof JSArrayType && ((JSArrayType)myType).isPrimitive() && rMainType instanceof JSArrayType && (((JSArrayType)rMainType).isPrimitive())) {
        return AssignableResult.NOT_ASSIGNABLE;
      }
    }
    else if (rMainType instanceof JSNamedType && myType instanceof JSNamedType) {
      // With named bases, every pair of resolved declarations is checked for a class inheritance
      // relation.
      final Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(myType);
      final Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);

      for (PsiElement lOpElement : lOpElements) {
        for (PsiElement rOpElement : rOpElements) {
          if (lOpElement instanceof JSClass && rOpElement instanceof JSClass) {
            final JSClass lClass = (JSClass)lOpElement;
            final JSClass rClass = (JSClass)rOpElement;
            if (JSInheritanceUtil.isParentClass(rClass, lClass, false)) {
              // The right class is a subclass of the left one, so the left class's arguments are
              // inferred from the right type and compared with this type's arguments.
              final List<JSType> inferredRight = inferGenericsForSubClass(rElementType, rMainType, isGenericType, lClass, rClass);
              if (inferredRight.isEmpty()) {
                return AssignableResult.NOT_SURE;
              }
              return areGenericArgumentsAssignable(getArguments(), inferredRight, processingContext, false, true);
            }
            else if (JSInheritanceUtil.isParentClass(lClass, rClass, true)) {
              // The reverse direction is used only for a generic right side, at most one left
              // declaration, and a chain of empty, single-parent classes leading from the left
              // class to a right declaration.
              if (rElementType instanceof JSGenericTypeImpl && lOpElements.size() <= 1 && canUseReverseHierarchy(lClass, rOpElements)) {
                final List<JSType> inferredLeft = inferGenericsForSubClass(this, myType, true, rClass, lClass);
                if (inferredLeft.isEmpty()) {
                  return AssignableResult.NOT_SURE;
                }
                final List<JSType> arguments = ((JSGenericTypeImpl)rElementType).getArguments();
                return areGenericArgumentsAssignable(inferredLeft, arguments, processingContext, false, true);
              }

              // Any other reverse relation cannot be inferred, so the answer stays unsure.
              return AssignableResult.NOT_SURE;
            }
          }
        }
      }
    }

    return AssignableResult.NOT_SURE;
  }

  /**
   * Builds the parent's generic type with its own type parameters as placeholders, skipping
   * unnamed ones, and asks the evaluator to map the child's arguments onto it. The arguments of
   * the resulting generic are returned. When the parent has no type parameter list, or the result
   * is not generic, the list is empty and callers report NOT_SURE.
   */
  private static @NotNull List<JSType> inferGenericsForSubClass(@NotNull JSType genericType,
                                                                @NotNull JSType mainType,
                                                                boolean isGenericType,
                                                                @NotNull JSClass lParentCandidate,
                                                                @NotNull JSClass rChildCandidate) {
    final TypeScriptTypeParameterList lParameters = lParentCandidate instanceof TypeScriptTypeParameterListOwner
                                                    ? ((TypeScriptTypeParameterListOwner)lParentCandidate).getTypeParameterList()
                                                    : null;
    if (lParameters != null) {
      final JSTypeSource source = mainType.getSource();
      final List<JSType> rawGenerics = new ArrayList<>();
      for (TypeScriptTypeParameter parameter : lParameters.getTypeParameters()) {
        String name = parameter.getName();
        final TypeScriptGenericParameterImpl toCheck = new TypeScriptGenericParameterImpl(parameter.getGenericId(), source, null);
        if (name != null) {
          rawGenerics.add(toCheck);
        }
      }
      final JSGenericTypeImpl guessedType = new JSGenericTypeImpl(mainType.getSource(), mainType, rawGenerics);

      final List<JSType> typeArgumentsList = isGenericType ? ((JSGenericTypeImpl)genericType).getArguments() : ContainerUtil.emptyList();
      final JSType type =
        TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(rChildCandidate, typeArgumentsList, lParentCandidate, guessedType);

      if (type instanceof JSGenericTypeImpl) {
        return ((JSGenericTypeImpl)type).getArguments();
      }
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Walks up the inheritance chain from toCheck; each class must have no members and exactly one
   * extends or implements reference. The walk returns true on reaching a class in parents. The
   * visited set ends the walk if a class repeats. Example: class A<T> extends B<T> {} with B in
   * parents gives true.
   */
  private static boolean canUseReverseHierarchy(@NotNull JSClass toCheck, Collection<? extends PsiElement> parents) {
    HashSet<JSClass> visited = new HashSet<>();

    while (visited.add(toCheck)) {
      ProgressManager.checkCanceled();

      if (toCheck.getMembers().iterator().hasNext()) {
        return false;
      }

      if (!hasOnlyOneSuperReference(toCheck)) {
        return false;
      }

      final JSClass[] supers = toCheck.getSupers();
      if (supers.length == 0) {
        return false;
      }

      toCheck = supers[0];
      if (parents.contains(toCheck)) {
        return true;
      }

      // The first super was not a target, so several supers make the chain ambiguous.
      if (supers.length > 1) {
        return false;
      }
    }

    return false;
  }

  private static boolean hasOnlyOneSuperReference(@NotNull JSClass toCheck) {
    final JSReferenceList list = toCheck.getExtendsList();
    final JSReferenceList implList = toCheck.getImplementsList();

    // Extends and implements references are counted together, and the total must be exactly one.
    return (implList == null ? 0 : implList.getMembers().length) + (list == null ? 0 : list.getMembers().length) == 1;
  }

  /**
   * Compares arguments by position, using equivalence when checkEquivalent is set and
   * assignability otherwise. Any mismatch is a strict NOT_ASSIGNABLE, and a length difference in
   * either direction gives NOT_SURE; for example [string] against [string, number] is NOT_SURE.
   */
  private static AssignableResult areGenericArgumentsAssignable(@NotNull List<JSType> lArguments,
                                                                @NotNull List<JSType> rArguments,
                                                                @Nullable ProcessingContext processingContext,
                                                                boolean checkEquivalent,
                                                                boolean allowResolve) {
    final Iterator<JSType> iterator = rArguments.iterator();
    for (final JSType lArgument : lArguments) {
      if (!iterator.hasNext()) {
        //probably generic error
        return AssignableResult.NOT_SURE;
      }
      final JSType rArgument = iterator.next();
      if (checkEquivalent) {
        if (!lArgument.isEquivalentTo(rArgument, processingContext, allowResolve)) {
          return AssignableResult.NOT_ASSIGNABLE;
        }
      }
      else {
        if (!lArgument.isDirectlyAssignableType(rArgument, processingContext)) {
          return AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }

    //too much right arguments
    return iterator.hasNext() ? AssignableResult.NOT_SURE : AssignableResult.ASSIGNABLE;
  }

  public static boolean isGenericActionScriptVectorType(@Nullable final JSType type) {
    if (type == null) {
      return false;
    }

    // Only an ECMA-sourced generic whose base is named Vector and that has exactly one argument
    // qualifies.
    if (type instanceof JSGenericTypeImpl && type.getSource().isEcma()) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      return JSNamedType.isNamedTypeWithName(genericType.myType, "Vector") && genericType.getArguments().size() == 1;
    }

    return false;
  }

  public @NotNull JSType getType() {
    return myType;
  }

  public @NotNull List<JSType> getArguments() {
    return myArguments;
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    JSType oldType = getType();
    // Each part is transformed; if nothing changed by identity, this same instance is returned.
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    List<JSType> oldArgs = getArguments();
    List<JSType> newArgs = ContainerUtil.map(oldArgs, c -> JSTypeUtils.transformTypeHierarchySafe(c, childTransform));
    if (newType == oldType && ContainerUtil.equalsIdentity(oldArgs, newArgs)) {
      return this;
    }
    // If the transformed base is itself a generic, its own base and arguments are used, and the
    // transformed arguments of this type are not used.
    if (newType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl newGenericType = (JSGenericTypeImpl)newType;
      return new JSGenericTypeImpl(getSource(), newGenericType.getType(), newGenericType.getArguments());
    }
    return new JSGenericTypeImpl(getSource(), newType, newArgs);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    // The arguments are already normalized, so the constructor takes its fast path and keeps them.
    return new JSGenericTypeImpl(source, getType(), getArguments());
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    JSType type = getType();
    // With no arguments, substitution yields just the base type.
    if (myArguments.size() == 0) {
      return type;
    }
    if (type instanceof TypeScriptGenericThisTypeImpl) {
      // A generic this type with a known owner is rebuilt over the owner and then substituted.
      JSType owner = ((TypeScriptGenericThisTypeImpl)type).getOwnerType();
      if (owner != null) {
        return new JSGenericTypeImpl(getSource(), owner, getArguments()).substitute(context);
      }
    }
    PsiElement sourceElement = getSourceElement();
    if (sourceElement instanceof JSDocComment) {
      // A type whose source is a JSDoc comment is kept unsubstituted.
      return this;
    }
    return expandForGenericType(context, this);
  }

  @Override
  protected @NotNull Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {

    // The substituted or structural form is preferred; NO_RECORD_TYPE means no structural form
    // exists, so the base type's function types are used instead.
    JSType substitute = substitute();
    JSType innerType;
    if (substitute == this) {
      substitute = substitute.asRecordType();
    }
    if (substitute != this && substitute != JSTypeCastUtil.NO_RECORD_TYPE) {
      // The substituted form's function types are collected into a list before being returned.
      List<JSType> typeStream = substitute.getFunctionTypes(processingContext, newCallSignatures).collect(Collectors.toList());
      return typeStream.stream();
    }
    else {
      innerType = getType();

      return innerType.getFunctionTypes(processingContext, newCallSignatures).map(
        functionType -> {
          // Strict non-TypeScript sources with a scope apply the arguments as JS generics; when
          // that changes nothing, the TypeScript rules below are tried.
          if (isSourceStrict() && !isTypeScript()) {
            final PsiFile scope = getScope();
            final JSType resultType = scope != null
                                      ? JSTypeUtils.applyJSGenericsForType(getArguments(), innerType, scope, functionType)
                                      : functionType;
            if (resultType != functionType) {
              return resultType;
            }
          }
          final PsiElement sourceElement = functionType.getSource().getSourceElement();
          if (functionType instanceof JSFunctionTypeImpl) {
            if (sourceElement instanceof TypeScriptFunction) {
              TypeScriptTypeParameter[] tsSignatureTypeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);
              // A TypeScript function with its own type parameters gets this type's arguments
              // substituted into its signature by position.
              if (tsSignatureTypeParameters.length > 0) {
                final JSTypeSubstitutor arguments =
                  TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(tsSignatureTypeParameters, getArguments());
                return JSTypeUtils.applyGenericArguments(functionType, arguments);
              }
            }

            return functionType;
          }
          // Non-function results stay generic and keep this type's arguments.
          return new JSGenericTypeImpl(getSource(), functionType, getArguments());
        }
      );
    }
  }

  private static @Nullable JSType expandForGenericType(@NotNull JSTypeSubstitutionContext context, @NotNull JSGenericTypeImpl originalType) {
    JSType nestedType = originalType.getType();
    // Each argument is substituted, and one that substitutes to null becomes any.
    List<JSType> arguments = ContainerUtil.map(originalType.getArguments(), it -> {
      JSType result = context.substituteNested(it);
      return result == null ? JSAnyType.get(it.getSource()) : result;
    });
    // The base type is substituted with the new arguments supplied as generics.
    JSType expanded = nestedType.substitute(context.withGenerics(arguments));

    // If the base comes back as the same object, the original type is returned, so its arguments
    // stay unsubstituted; for example Box<T> stays Box<T> even when T maps to string.
    return expanded == nestedType ? originalType : expanded;
  }
}
