/*
 * Models a TypeScript conditional type of the form "Checked extends Test ? True : False" and
 * evaluates it during type substitution. The constructor collects the generic ids of the
 * conditional's own parameters found in the test type. Substitution first distributes over a union
 * checked type, then substitutes the test and checked types and rules out the true branch when
 * neither is assignable to the other once generic parameters become any. It then infers the own
 * parameters by matching the checked type against the test type and picks a branch. Text output
 * shows own parameters as "infer X".
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConditionalTypeJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure,
                                                                                         JSEvaluableType,
                                                                                         JSTypeWithIncompleteSubstitution,
                                                                                         JSDistributedType,
                                                                                         JSTypeWithGenericParameters {

  @NotNull
  private final JSType myCheckedType;
  @NotNull
  private final JSType myTestType;
  @NotNull
  private final JSType myTypeIfTrue;
  @NotNull
  private final JSType myTypeIfFalse;

  /**
   * Filled once by the constructor through calcOwnGenericParameters; read by inference, by text
   * rendering and by getGenericIds, which hands out this same set.
   */
  @NotNull
  private final Set<JSTypeSubstitutor.JSTypeGenericId> myOwnGenericIds = new HashSet<>();

  /**
   * Computed once on first use, because the checked type is final; when it is true, substituteImpl
   * leaves the conditional unevaluated and returns this.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue.createValue(() -> {
    return JSTypeUtils.hasForeignGenericParameter(getCheckedType());
  });

  @NotNull
  public JSType getCheckedType() {
    return myCheckedType;
  }

  @NotNull
  public JSType getTestType() {
    return myTestType;
  }

  @NotNull
  public JSType getTypeIfTrue() {
    return myTypeIfTrue;
  }

  @NotNull
  public JSType getTypeIfFalse() {
    return myTypeIfFalse;
  }

  public TypeScriptConditionalTypeJSTypeImpl(@NotNull JSTypeSource source,
                                             @NotNull JSType checkedType,
                                             @NotNull JSType testType,
                                             @NotNull JSType typeIfTrue,
                                             @NotNull JSType typeIfFalse) {
    super(source);
    myCheckedType = checkedType;
    myTestType = testType;
    myTypeIfTrue = typeIfTrue;
    myTypeIfFalse = typeIfFalse;

    // Must run after myTestType is assigned, since it walks the test type to fill myOwnGenericIds.
    calcOwnGenericParameters();
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    if (myHasForeignParameters.getValue() == Boolean.TRUE) {
      return this;
    }
    return substituteInternal(context);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // Cached under SUBSTITUTE_COMPLETE and evaluated with a fresh context; a new result is
    // substituted again so that a chosen branch is itself resolved, while null or this fall back
    // to this.
    return getLocalCachedType(() -> {
                                JSType result = substituteInternal(new JSTypeSubstitutionContextImpl());
                                return result == this || result == null ? this : result.substitute();
                              },
                              SUBSTITUTE_COMPLETE);
  }

  private @Nullable JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    // A union checked type yields a composite of per-member conditionals, which is returned
    // without evaluating any branch here.
    JSType distributedType = distributeType(context);
    if (distributedType != this) return distributedType;

    JSType testType = context.substituteNested(myTestType);
    // A null from substituteNested is passed straight up to the caller as null.
    if (testType == null) return null;
    JSType checkedType = context.substituteNested(myCheckedType);
    if (checkedType == null) return null;

    // Generic parameters become any before the quick check so unresolved parameters cannot rule
    // out the true branch; the false branch is taken early only when neither type is assignable to
    // the other, e.g. a checked type of string against a test type of number.
    JSRecursiveTypeTransformer transformer = TypeScriptTypeRelations.genericParametersToAnyTransformer();
    JSType checkedSubstituted = checkedType.transformTypeHierarchy(transformer);
    JSType testSubstituted = testType.transformTypeHierarchy(transformer);

    final var processingContext = JSTypeComparingContextService.getProcessingContextWithCache(getSourceElement());
    if (!testSubstituted.isDirectlyAssignableType(checkedSubstituted, processingContext)
        && !checkedSubstituted.isDirectlyAssignableType(testSubstituted, processingContext)) {
      return context.substituteNested(myTypeIfFalse);
    }

    // The true branch is substituted before inference so that the inferred arguments are applied
    // on top of the context's substitution.
    JSType typeIfTrue = context.substituteNested(myTypeIfTrue);

    // Only when the test type contains this conditional's own parameters: candidate bindings are
    // collected by matching checkedType against testType, merged by intersectGenerics and applied
    // to both the test type and the true branch.
    if (hasOwnGenericParameters(testType)) {
      var genericArguments = new JSGenericMappings();
      JSGenericTypesEvaluatorBase.matchGenericTypes(genericArguments, processingContext, checkedType, testType);
      JSTypeSubstitutor finalGenerics = intersectGenerics(genericArguments.getMapping(), processingContext.get(JSGenericTypesEvaluator.ourHadContravariantGenerics)==Boolean.TRUE);
      testType = JSTypeUtils.applyGenericArguments(testType, finalGenerics);
      typeIfTrue = JSTypeUtils.applyGenericArguments(typeIfTrue, finalGenerics);
    }

    // If the test type still has a foreign generic parameter after inference, no branch is chosen
    // and the conditional stays as it is.
    if (JSTypeUtils.hasForeignGenericParameter(testType)) return this;

    // The false branch is substituted with the context, as at the early exit above.
    return testType.isDirectlyAssignableType(checkedType, processingContext)
           ? typeIfTrue
           : context.substituteNested(myTypeIfFalse);
  }

  private JSTypeSubstitutor intersectGenerics(MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> arguments, boolean hadContravariantGenerics) {
    var result = new JSTypeSubstitutor();
    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : arguments.entrySet()) {
      // Null candidates are dropped; a single candidate is used directly, e.g. U bound only to
      // string gives string. Several candidates are combined: a composite of string and number
      // normally, or an intersection when the contravariant flag was set during matching.
      var types = StreamEx.of(entry.getValue()).nonNull().toList();
      if (types.size() == 1) {
        result.put(entry.getKey(), types.get(0));
      }
      else {
        JSType type = hadContravariantGenerics ? new JSIntersectionTypeImpl(getSource(), types) : new JSCompositeTypeImpl(getSource(), types);
        result.put(entry.getKey(), JSCompositeTypeImpl.optimizeTypeIfComposite(type));
      }
    }
    return result;
  }

  /**
   * True when the type contains a conditional generic parameter whose id belongs to this
   * conditional.
   */
  private boolean hasOwnGenericParameters(JSType type) {
    return JSTypeUtils.hasTypes(type, true, t ->
      t instanceof TypeScriptConditionalTypeGenericParameterImpl && myOwnGenericIds.contains(((TypeScriptConditionalTypeGenericParameterImpl)t).getGenericId()));
  }

  private void calcOwnGenericParameters() {
    // The visitor records a generic parameter's id and does not descend into it; any other type is
    // traversed further.
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof TypeScriptConditionalTypeGenericParameterImpl) {
          myOwnGenericIds.add(((TypeScriptConditionalTypeGenericParameterImpl)type).getGenericId());
        }
        else {
          super.visitJSType(type);
        }
      }
    };
    myTestType.acceptChildren(visitor);
    // acceptChildren visits only the parts of the test type, so a test type that is itself a
    // generic parameter is recorded here.
    if (myTestType instanceof TypeScriptConditionalTypeGenericParameterImpl) {
      myOwnGenericIds.add(((TypeScriptConditionalTypeGenericParameterImpl)myTestType).getGenericId());
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext) {

    // When substitution resolves the conditional, the resolved type decides; otherwise the element
    // must fit the true branch if the test type accepts it, and the false branch if not.
    JSType testSubstituted = substitute();
    if (testSubstituted != this) return testSubstituted.isDirectlyAssignableType(elementType, processingContext);

    if (myTestType.isDirectlyAssignableType(elementType, processingContext)) {
      return myTypeIfTrue.isDirectlyAssignableType(elementType, processingContext);
    }
    else {
      return myTypeIfFalse.isDirectlyAssignableType(elementType, processingContext);
    }
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // A new instance is built only when some part changed; returning this otherwise keeps
    // identity, which the "result == this" checks in substitution depend on.
    JSType newChecked = JSTypeUtils.transformTypeHierarchySafe(myCheckedType, childTransform);
    JSType newTest = JSTypeUtils.transformTypeHierarchySafe(myTestType, childTransform);
    JSType newTrue = JSTypeUtils.transformTypeHierarchySafe(myTypeIfTrue, childTransform);
    JSType newFalse = JSTypeUtils.transformTypeHierarchySafe(myTypeIfFalse, childTransform);
    if (newChecked == myCheckedType
        && newTest == myTestType
        && newTrue == myTypeIfTrue
        && newFalse == myTypeIfFalse) {
      return this; // everything was same
    }
    else {
      return new TypeScriptConditionalTypeJSTypeImpl(getSource(), newChecked, newTest, newTrue, newFalse);
    }
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Goes through the constructor, so the own generic ids are collected again for the copy.
    return new TypeScriptConditionalTypeJSTypeImpl(source, myCheckedType, myTestType, myTypeIfTrue, myTypeIfFalse);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    TypeScriptConditionalTypeJSTypeImpl otherConditional = (TypeScriptConditionalTypeJSTypeImpl)type;

    // All four parts must be equivalent, compared in order and stopping at the first mismatch.
    return myCheckedType.isEquivalentTo(otherConditional.myCheckedType, context, allowResolve) &&
           myTestType.isEquivalentTo(otherConditional.myTestType, context, allowResolve) &&
           myTypeIfTrue.isEquivalentTo(otherConditional.myTypeIfTrue, context, allowResolve) &&
           myTypeIfFalse.isEquivalentTo(otherConditional.myTypeIfFalse, context, allowResolve);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Renders, for example, "T extends (A | B) ? X : Y"; parts whose class is listed in
    // TO_PARENTHESIZE are wrapped, while the checked type is appended without parentheses.
    builder
      .append(myCheckedType, format).append(" extends ")
      .appendWithParentheses(getPresentableTestType(), format, TO_PARENTHESIZE)
      .append(" ? ")
      .appendWithParentheses(myTypeIfTrue, format, TO_PARENTHESIZE)
      .append(" : ")
      .appendWithParentheses(myTypeIfFalse, format, TO_PARENTHESIZE);
  }

  private @NotNull JSType getPresentableTestType() {
    // Used only for display: each own parameter is shown as a local named type called "infer "
    // plus its name, e.g. U becomes "infer U"; with no own ids the test type is used unchanged.
    return myOwnGenericIds.isEmpty() ? myTestType : myTestType.transformTypeHierarchy(t -> {
      if (t instanceof TypeScriptConditionalTypeGenericParameterImpl) {
        JSTypeSubstitutor.JSTypeGenericId id = ((TypeScriptConditionalTypeGenericParameterImpl)t).getGenericId();
        if (myOwnGenericIds.contains(id)) {
          return new JSLocalNamedType(Objects.requireNonNull(JSQualifiedNameImpl.fromComponents("infer " + id.getName())), t.getSource(),
                                      JSTypeContext.INSTANCE, false);
        }
      }
      return t;
    });
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Including the class gives a different hash from other types built from the same parts; the
    // four parts match those compared in isEquivalentToWithSameClass.
    return Objects.hash(getClass(),
                        myCheckedType.resolvedHashCode(),
                        myTestType.resolvedHashCode(),
                        myTypeIfTrue.resolvedHashCode(),
                        myTypeIfFalse.resolvedHashCode());
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myCheckedType.accept(visitor);
    myTestType.accept(visitor);
    myTypeIfTrue.accept(visitor);
    myTypeIfFalse.accept(visitor);
  }

  @Override
  public @NotNull JSType distributeType() {
    // Uses a fresh context; a null result is mapped to this, so the public result is never null.
    JSType type = distributeType(new JSTypeSubstitutionContextImpl());
    return type == null ? this : type;
  }

  public @Nullable JSType distributeType(@NotNull JSTypeSubstitutionContext context) {
    JSType originalChecked = getCheckedType();
    JSType checkedType = context.substituteNested(originalChecked);
    if (checkedType == null) {
      return null;
    }

    // Only unions and contextual unions distribute: checked A | B gives a composite of "A extends
    // Test ? ..." and "B extends Test ? ...", built with the union's source. In each branch, the
    // original checked type is replaced by the member.
    if (checkedType instanceof JSUnionType || checkedType instanceof JSContextualUnionTypeImpl) {
      List<JSType> types = ((JSUnionOrIntersectionType)checkedType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      for (JSType type : types) {
        newTypes.add(new TypeScriptConditionalTypeJSTypeImpl(getSource(),
                                                             type,
                                                             getTestType(),
                                                             replaceCheckedType(originalChecked, type, getTypeIfTrue()),
                                                             replaceCheckedType(originalChecked, type, getTypeIfFalse())));
      }
      return new JSCompositeTypeImpl(checkedType.getSource(), newTypes);
    }
    else {
      return this;
    }
  }

  /**
   * Replacement is by reference (==), so only the very instance passed as toReplace is swapped
   * out; an equivalent but distinct instance stays unchanged.
   */
  private static @NotNull JSType replaceCheckedType(@NotNull JSType toReplace,
                                                    @NotNull JSType newType,
                                                    @NotNull JSType toProcess) {
    return toProcess.transformTypeHierarchy(t -> {
      if (t == toReplace) {
        return newType;
      }
      return t;
    });
  }

  /**
   * Classes whose instances are wrapped in parentheses when they appear as the test type or as
   * either branch.
   */
  private final Class[] TO_PARENTHESIZE = new Class[]{JSUnionOrIntersectionType.class, JSFunctionTypeImpl.class,
    TypeScriptConditionalTypeJSTypeImpl.class};

  @Override
  public Set<JSTypeSubstitutor.JSTypeGenericId> getGenericIds() {
    // Returns the live set filled at construction, not a copy.
    return myOwnGenericIds;
  }
}
