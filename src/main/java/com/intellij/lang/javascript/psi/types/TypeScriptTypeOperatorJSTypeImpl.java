/*
 * Represents TypeScript `keyof T` over a referenced type. It evaluates by substituting that type,
 * reading the public property signatures of its record form, and making one key type per property.
 * A single key is returned alone, and several keys are returned as a composite. Substitution is
 * skipped while the referenced type holds foreign generic parameters, and full substitution is
 * cached locally. Hashing, equivalence, copying and visiting all depend only on the referenced
 * type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTypeOperatorJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSTypeWithIncompleteSubstitution, JSKeyofType,
                                                                                      JSEvaluableType {
  @NotNull private final JSType myReferencedType;
  /**
   * Computed once on first use; the referenced type is final, so the cached answer never goes
   * stale.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue.createValue(this::hasForeignGenericParameters);

  public TypeScriptTypeOperatorJSTypeImpl(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    super(source);
    myReferencedType = referencedType;
  }

  @Override protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("keyof ");
    myReferencedType.buildTypeText(format, builder);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), getReferencedType().resolvedHashCode());
  }

  @Override protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSType substitute = substituteCompletely();
    // When substitution gives back this same object, calling it again would re-enter this method,
    // so the base check is used instead.
    if (substitute != this && substitute.isDirectlyAssignableType(elementType, processingContext)) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(myReferencedType, childTransform);
    // An unchanged child keeps the same instance, avoiding a copy.
    if (myReferencedType == newType) return this;
    return new TypeScriptTypeOperatorJSTypeImpl(newType, getSource());
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptTypeOperatorJSTypeImpl(myReferencedType, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    return myReferencedType.isEquivalentTo(((TypeScriptTypeOperatorJSTypeImpl)type).getReferencedType(), context, allowResolve);
  }

  @Override
  @Nullable public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Keys of a type with foreign generic parameters cannot be listed yet, so the operator stays
    // unevaluated.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) {
      return this;
    }
    return substituteInternal(context);
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    // A fresh context is used, and the result is cached under SUBSTITUTE_COMPLETE.
    return getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
  }

  private boolean hasForeignGenericParameters() {
    return JSTypeUtils.hasForeignGenericParameter(getReferencedType());
  }

  @Nullable
  private JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    JSType type = getReferencedType();
    // `keyof unknown` evaluates to never.
    if (type == JSUnknownType.TS_INSTANCE) {
      return new TypeScriptNeverJSTypeImpl(getSource());
    }
    List<JSType> resultTypes = new ArrayList<>();

    JSTypeSource typeSource = getSource();
    JSType valuableType = context.substituteNested(type);
    // A failed nested substitution makes the whole keyof result null.
    if (valuableType == null) return null;
    if (valuableType instanceof JSAnyType) {
      // `keyof any` has no members to list, so the key constraint type for the source element is
      // returned.
      return TypeScriptTypeRelations.getKeyOfConstraintType(getSourceElement());
    }
    final JSRecordType recordType = valuableType.asRecordType();
    for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
      // Only public property signatures contribute; other member kinds such as call or index
      // signatures are skipped.
      if (member instanceof JSRecordType.PropertySignature && isAccessible(member)) {
        JSRecordType.MemberSource memberSource = member.getMemberSource();
        // Each key points at its member's declaration when there is one, otherwise at this type's
        // source, keeping the same strictness.
        final JSTypeSource source =
          memberSource.isEmpty() ? typeSource : JSTypeSourceFactory.createTypeSource(memberSource.getSingleElement(), typeSource.isStrict());
        resultTypes.add(new JSTypeKeyTypeImpl(((JSRecordType.PropertySignature)member).getMemberName(), recordType, source));
      }
    }

    // For `{a, b}` two keys form a composite, `{a}` gives just the key "a", and no public
    // properties give an empty composite.
    return resultTypes.size() == 1 ? resultTypes.get(0) : new JSCompositeTypeImpl(typeSource, resultTypes);
  }

  private static boolean isAccessible(@NotNull JSRecordType.TypeMember m) {
    // Non-property members pass this check; the caller tests for a property signature first.
    return
      !(m instanceof JSRecordType.PropertySignature) ||
      ((JSRecordType.PropertySignature)m).getAccessType() == JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  @NotNull
  public JSType getReferencedType() {
    return myReferencedType;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visitors descend only into the referenced type.
    myReferencedType.accept(visitor);
  }
}
