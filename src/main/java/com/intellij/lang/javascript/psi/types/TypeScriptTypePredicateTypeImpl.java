/*
 * Represents a TypeScript type predicate of the form "name is T" by holding the guard type, the
 * name of the predicated parameter and its index. Depending on the text format, it prints either
 * as plain boolean or as the full predicate text. Assignability and equivalence between two
 * predicates first require the same parameter index and then compare the guard types. Copy
 * operations build a new instance only when the guard or the source changes. Complete substitution
 * collapses the predicate to a named boolean type, dropping the guard.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TypeScript type-predicate type presentations (parameter is T).
 */
public class TypeScriptTypePredicateTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSNamespace, JSTypeWithIncompleteSubstitution {
  /**
   * Guard type may be null; then the predicate text ends right after "is " and comparisons treat
   * it as matching only another null guard.
   */
  @Nullable
  private final JSType myType;
  @Nullable
  private final String myParameterName;
  /**
   * Index of the predicated parameter; comparisons use this index rather than the parameter name.
   */
  private final int myParameterIndex;

  public TypeScriptTypePredicateTypeImpl(@Nullable JSType type, @NotNull JSTypeSource source, @Nullable String parameterName, int parameterIndex) {
    super(source);
    myType = type;
    myParameterName = parameterName;
    myParameterIndex = parameterIndex;
  }

  @Nullable
  public JSType getGuardType() {
    return myType;
  }

  /**
   * Returns parameter name of predicated function.
   */
  @Nullable
  public String getParameterName() {
    return myParameterName;
  }

  /**
   * True only for the exact name "this"; a null name gives false.
   */
  public boolean isThisParameter() {
    return "this".equals(myParameterName);
  }

  public int getParameterIndex() {
    return myParameterIndex;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // For example, with name "x" and a string guard, non-presentable formats print "x is string",
    // while a null name prints "param is string"; PRESENTABLE prints "boolean".
    if (format == TypeTextFormat.PRESENTABLE) {
      builder.append("boolean");
    }
    else {
      final String parameterName = myParameterName == null ? "param" : myParameterName;
      builder.append(parameterName + " is ");
      if (myType != null) {
        myType.buildTypeText(format, builder);
      }
    }
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The guard hash goes through the safe helper so that a null guard can still be hashed, and
    // name and index are mixed in as well.
    return Objects.hash(getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(myType), myParameterName, myParameterIndex);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Any other type, or a predicate that fails the check below, falls back to the base
    // assignability rule.
    if (elementType instanceof TypeScriptTypePredicateTypeImpl && isDirectlyAssignableTypeForPredicate((TypeScriptTypePredicateTypeImpl)elementType, processingContext)) {
      return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  private boolean isDirectlyAssignableTypeForPredicate(@NotNull TypeScriptTypePredicateTypeImpl typePredicateType, @Nullable ProcessingContext processingContext) {
    JSType thisGuardType = typePredicateType.getGuardType();
    final JSType thatGuardType = this.getGuardType();

    // Predicates on different parameters, such as index 0 and index 1, are never assignable by
    // this rule.
    if (typePredicateType.getParameterIndex() != this.getParameterIndex()) return false;

    // When both guards exist, this predicate's guard must accept the other's guard; if either is
    // null, assignability holds only when both are null.
    if (thisGuardType != null && thatGuardType != null) {
      return thatGuardType.isDirectlyAssignableType(thisGuardType, processingContext);
    }
    return thisGuardType == thatGuardType;
  }


  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean checkGenericsRecursively) {
    // The cast assumes the caller has already matched the class; equivalence is decided by index
    // and guard only.
    final TypeScriptTypePredicateTypeImpl typePredicateType = (TypeScriptTypePredicateTypeImpl)type;

    final JSType thisGuardType = this.getGuardType();
    final JSType thatGuardType = typePredicateType.getGuardType();

    if (typePredicateType.getParameterIndex() != this.getParameterIndex()) return false;

    // With both guards present, equivalence is delegated to the guards; otherwise it holds only
    // when both are null.
    if (thisGuardType != null && thatGuardType != null) {
      return thisGuardType.isEquivalentTo(thatGuardType, context, checkGenericsRecursively);
    }
    return thisGuardType == thatGuardType;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    if (myType != null) myType.accept(visitor);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType oldGuard = getGuardType();
    // The safe transform accepts a null guard; an identity check then decides whether a new
    // predicate with the same source, name and index is needed.
    final JSType newGuardType = JSTypeUtils.transformTypeHierarchySafe(oldGuard, childTransform);
    if (oldGuard != newGuardType) {
      return new TypeScriptTypePredicateTypeImpl(newGuardType, getSource(), getParameterName(), getParameterIndex());
    }
    return this;
  }

  @NotNull
  public JSType asBoolean() {
    // Builds the named boolean type with this predicate's source.
    return JSNamedType.createType("boolean", getSource(), JSContext.INSTANCE);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new TypeScriptTypePredicateTypeImpl(getGuardType(), newSource, getParameterName(), getParameterIndex());
  }

  @Nullable
  @Override
  public JSQualifiedName getQualifiedName() {
    return JSQualifiedNameImpl.create("Boolean", null);
  }

  @Override
  public boolean hasQualifiedName() {
    return true;
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    // Substitution replaces the predicate with plain boolean, so the guard and parameter
    // information are lost.
    return asBoolean();
  }
}
