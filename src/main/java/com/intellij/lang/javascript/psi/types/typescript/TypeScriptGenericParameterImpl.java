/*
 * Represents a TypeScript generic parameter as used inside a signature, adding an already computed
 * optional constraint to the base generic parameter. The constraint decides assignability in call
 * environments and JavaScript contexts, takes part in equivalence and resolved hashing, and is
 * rewritten when the type hierarchy is transformed. Copies made for a new source or applying flag
 * keep the same constraint object.
 */
package com.intellij.lang.javascript.psi.types.typescript;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptGenericParameterImpl extends JSGenericParameterImpl {
  @Nullable
  private final JSType myConstraintType;

  public TypeScriptGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id,
                                        @NotNull JSTypeSource source,
                                        @Nullable JSType constraintType) {
    this(id, source, constraintType, false);
  }

  public TypeScriptGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id,
                                        @NotNull JSTypeSource source,
                                        @Nullable JSType constraintType,
                                        boolean isApplying) {
    super(id, source, isApplying);
    myConstraintType = constraintType;
  }

  @Nullable
  @Override
  public JSType getConstraintType() {
    return myConstraintType;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixes the base parameter's resolved hash with the resolved hash of the constraint.
    return Objects.hash(super.resolvedHashCodeImpl(),
                        JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getConstraintType()));
  }

  @Override
  protected boolean isDirectlyAssignableTypeWithoutApplying(@NotNull JSType elementType,
                                                            @NotNull ProcessingContext processingContext) {
    JSType constraintType = getConstraintType();
    final boolean currentCallEnv = isCallEnvironment(processingContext);
    // With no constraint, any element type is accepted in a call environment.
    if (constraintType == null && currentCallEnv) return true;
    // This counts as a JavaScript context when either this parameter or the element type is not a
    // TypeScript type.
    final boolean isJavaScriptContext = !this.isTypeScript() || !elementType.isTypeScript();

    if (constraintType != null) {
      // In a call environment or JavaScript context a constrained parameter accepts whatever its
      // constraint accepts; for T extends string, assigning number is decided by string's own
      // assignability check.
      if (currentCallEnv || isJavaScriptContext)
        return constraintType.isDirectlyAssignableType(elementType, processingContext);
    }

    // Every other case, including an unconstrained parameter outside a call environment, falls
    // back to the shared base check.
    return isDirectlyAssignableTypeCommon(elementType, processingContext).isAssignable();
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext processingContext,
                                                boolean allowResolve) {
    if (!super.isEquivalentToWithSameClass(type, processingContext, allowResolve)) return false;

    TypeScriptGenericParameterImpl rType = (TypeScriptGenericParameterImpl)type;
    final JSType constraintType = getConstraintType();
    final JSType rConstraintType = rType.getConstraintType();

    // The same reference, including both being null, is equivalent; a missing constraint on this
    // side against a present one on the other side is not.
    if (constraintType == rConstraintType) return true;
    if (constraintType == null) return false;
    return constraintType.isEquivalentTo(rConstraintType, processingContext, allowResolve);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // An unconstrained parameter has nothing to transform, and a transform that returns the same
    // constraint object also returns this instance.
    if (getConstraintType() == null) return this;

    final JSType transformedConstraint = getConstraintType().transformTypeHierarchy(childTransform);
    if (transformedConstraint == getConstraintType()) return this;

    // a constraint that became this very parameter is replaced by that parameter's own constraint
    if (transformedConstraint instanceof JSGenericParameterImpl) {
      final JSGenericParameterImpl genericType = (JSGenericParameterImpl)transformedConstraint;

      if (getGenericId().equals(genericType.getGenericId())) {
        return new TypeScriptGenericParameterImpl(getGenericId(), getSource(), genericType.getConstraintType());
      }
    }

    // Copies made here go through the three-argument constructor, so applying is false.
    return new TypeScriptGenericParameterImpl(getGenericId(), getSource(), transformedConstraint);
  }

  @NotNull
  @Override
  public JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source,
                                                          boolean applying) {
    return new TypeScriptGenericParameterImpl(getGenericId(), source, myConstraintType, applying);
  }
}
