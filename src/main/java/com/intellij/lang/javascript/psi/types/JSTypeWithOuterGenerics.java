/*
 * Pairs a type with a substitutor for generic arguments of enclosing scopes. Namespace queries,
 * assignability, equivalence, type text and visiting are all delegated to the wrapped type. The
 * outer arguments take effect only when the record type is computed, and that result is cached.
 * Nesting is flattened at construction by merging substitutors and unwrapping the inner type, so
 * the wrapped type is never itself an instance of this class. Transformations return this instance
 * unless the type or the substitutor object changes.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a type which referenced outer generic type arguments and provides functionality for
 * resolving this outer variables.
 */
public final class JSTypeWithOuterGenerics extends JSTypeBaseImpl implements JSType.CompositeStructure, JSNamespace, JSWrapperType {
  /**
   * Kept private; callers get a newly constructed substitutor from getOuterArguments instead of
   * this object.
   */
  @NotNull
  private final JSTypeSubstitutor myOuterArguments;
  @NotNull
  private final JSType myType;

  public JSTypeWithOuterGenerics(@NotNull JSType type, @NotNull JSTypeSubstitutor outer) {
    this(type, outer, type.getSource());
  }

  public JSTypeWithOuterGenerics(@NotNull JSType type, @NotNull JSTypeSubstitutor outer, @NotNull JSTypeSource source) {
    super(source);
    // Flattening: wrapping W(T, S1) with S2 yields W(T, S2.combine(S1)), where the new outer
    // substitutor receives the inner one's arguments.
    if (type instanceof JSTypeWithOuterGenerics) {
      outer = outer.combine(((JSTypeWithOuterGenerics)type).myOuterArguments);
      type = ((JSTypeWithOuterGenerics)type).getOriginalType();
    }
    
    myType = type;
    myOuterArguments = outer;
  }

  public @NotNull JSType getType() {
    return myType;
  }

  @Override
  public @Nullable JSQualifiedName getQualifiedName() {
    JSType type = getType();
    return type instanceof JSNamespace ? ((JSNamespace)type).getQualifiedName() : null;
  }

  @Override
  public boolean hasQualifiedName() {
    JSType type = getType();
    // When the wrapped type is not a JSNamespace there is no name, so the answer is false.
    return type instanceof JSNamespace ? ((JSNamespace)type).hasQualifiedName() : false;
  }

  @Override
  public boolean isLocal() {
    // getNamespace returns null for non-namespace types, so this and the next two checks report
    // false for them.
    JSNamespace namespace = getNamespace();
    return namespace != null && namespace.isLocal();
  }

  @Override
  public boolean isDeclaration() {
    JSNamespace type = getNamespace();
    return type != null && type.isDeclaration();
  }

  @Override
  public boolean inheritsFunction() {
    JSNamespace type = getNamespace();
    return type != null && type.inheritsFunction();
  }
  
  @Override
  @NotNull
  public JSContext getJSContext() {
    JSNamespace type = getNamespace();
    // UNKNOWN is the fallback when the wrapped type carries no namespace context.
    return type != null ? type.getJSContext() : JSContext.UNKNOWN;
  }

  public @NotNull JSType distributeType() {
    if(myType instanceof JSDistributedType) {
      final JSType distributeType = ((JSDistributedType) myType).distributeType();
      // A reference comparison detects "nothing distributed"; otherwise the result is re-wrapped
      // with the same outer arguments, taking its source from the distributed type.
      return myType == distributeType ? this : new JSTypeWithOuterGenerics(distributeType, myOuterArguments);
    }
    return this;
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {

    JSType newType = childTransform.fun(myType);
    JSTypeSubstitutor oldOuterArgs = getOuterArguments();
    // The outer argument values are transformed with the same child transform as the wrapped type.
    JSTypeSubstitutor newOuterArgs = oldOuterArgs.transformValues(o -> JSTypeUtils.transformTypeHierarchySafe(o, childTransform));

    // Changes are detected by reference identity; only when both the substitutor and the type are
    // the same objects is this instance reused.
    boolean hasNewOuters = oldOuterArgs != newOuterArgs;
    if (!hasNewOuters && myType == newType) {
      return this;
    }
    return new JSTypeWithOuterGenerics(newType, newOuterArgs);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSTypeWithOuterGenerics(myType, myOuterArguments, source);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Assignability is decided by the wrapped type alone, without applying the outer arguments.
    return myType.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // The cast relies on this being called only with another instance of this class, and only the
    // wrapped types are compared.
    return myType.isEquivalentTo(((JSTypeWithOuterGenerics)type).myType, context, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    JSTypeSubstitutor outer = getOuterArguments();
    int outerKeys = JSTypeResolvedHashCodeUtil.getHashCode(outer.keys());
    int outerValues = JSTypeResolvedHashCodeUtil.getResolvedHashCode(outer.types());
    // The hash mixes the substitutor's keys, the resolved hashes of its values and the wrapped
    // type's resolved hash.
    return Objects.hash(outerValues, outerKeys, myType.resolvedHashCode());
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The printed text is that of the wrapped type; outer arguments do not appear in it.
    myType.buildTypeText(format, builder);
  }

  @Override
  public @NotNull JSType getOriginalType() {
    return myType;
  }

  @Nullable
  public static JSTypeSubstitutor getGenericArguments(@NotNull JSNamespace namespace) {
    // Any other namespace yields null, meaning it has no outer arguments.
    if (namespace instanceof JSTypeWithOuterGenerics) {
      return ((JSTypeWithOuterGenerics)namespace).getOuterArguments();
    }
    return null;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @Nullable
  private JSNamespace getNamespace() {
    return myType instanceof JSNamespace ? (JSNamespace)myType : null;
  }

  public @NotNull JSTypeSubstitutor getOuterArguments() {
    return new JSTypeSubstitutor(myOuterArguments);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    JSRecordType type = myType.asRecordType();
    JSType applied = JSTypeUtils.applyGenericArguments(type, myOuterArguments);
    // If applying the outer arguments produces something other than a record type, the
    // unsubstituted record of the wrapped type is returned instead.
    return applied instanceof JSRecordType ? (JSRecordType)applied : type;
  }
}
