/*
 * Models a generic type parameter, identified by a generic id and an applying flag. When an
 * assignability check runs with generic mappings in the ProcessingContext and the flag set, the
 * parameter accepts any right-hand type and records it as an inferred argument. If the right side
 * is itself a generic parameter and this id is already mapped, the parameter records into the deep
 * mapping instead. Without applying mode it accepts every type and records nothing. All
 * constraint-dependent behaviour goes through getConstraintType: type text, record type, function
 * types and complete substitution. That method returns null here, so parameters are unbounded
 * unless a subclass overrides it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;

import java.text.CharacterIterator;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericParameterImpl extends JSTypeBaseImpl implements JSTypeWithIncompleteSubstitution, JSGenericParameterType {
  /**
   * Identity of the parameter: equality, hashing and serialization all depend on it.
   */
  @NotNull private final JSTypeSubstitutor.JSTypeGenericId myId;
  /**
   * When true, assignability checks record right-hand types as inferred arguments. The string and
   * deserializing constructors leave it false.
   */
  private final boolean myApplying;

  public JSGenericParameterImpl(@NotNull final String id, @NotNull final JSTypeSource source) {
    this(new JSTypeSubstitutor.StringGenericId(id), source, false);
  }

  public JSGenericParameterImpl(@NotNull final JSTypeSubstitutor.JSTypeGenericId id, @NotNull final JSTypeSource source, boolean applying) {
    super(source);
    myId = id;
    myApplying = applying;
  }

  /**
   * Reads back the name that serialize writes. The applying flag is not stored, so a deserialized
   * parameter is never applying.
   */
  protected JSGenericParameterImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myId = new JSTypeSubstitutor.StringGenericId(JSTypeSerializer.readString(inputStream));
    myApplying = false;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myId.getName(), outputStream);
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericParameter(this);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    String text = myId.getName();
    if (format == TypeTextFormat.SIMPLE) {
      // In SIMPLE format an applying parameter named T renders as " 'Applying'T", including the
      // leading space.
      text = myApplying ? " 'Applying'" + text : text;
      JSType constraint = getConstraintType();
      if (constraint != null) {
        String constraintText = constraint.getTypeText(TypeTextFormat.SIMPLE);
        // For example, T bounded by a type whose text is string gives "T(extends string)".
        builder.append(text + "(extends " + constraintText + ")");
        return;
      }
    }
    builder.append(text);
  }


  @Override
  protected int resolvedHashCodeImpl() {
    // Kept consistent with isEquivalentToWithSameClass: both id and flag take part, so applying T
    // and plain T hash differently.
    return Objects.hash(getClass(), myId, myApplying);
  }

  @Override
  protected final boolean checkAlwaysAssignableType(@NotNull final JSType rightType, @Nullable final ProcessingContext context) {
    boolean alwaysAssignable = super.checkAlwaysAssignableType(rightType, context);
    // The base check may answer true without reaching isDirectlyAssignableTypeImpl. The call below
    // still performs the recording, and its own result is ignored.
    if (alwaysAssignable && isApplying() && context != null) {
      //the type is always assignable, but we want to record the right type into the context anyway
      isDirectlyAssignableTypeImpl(rightType, context);
      return true;
    }
    return alwaysAssignable;
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull final JSType rightType, @NotNull final ProcessingContext context) {
    // The mappings exist only if an evaluator stored them under this key; without them, applying
    // mode behaves like the non-applying path.
    final JSGenericMappings map = context.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    if (map != null && isApplying()) { //we are in generic environment, this is a generic element. we evaluate this as assignable, and
      // record the right side into the dictionary
      return isDirectAssignableInApplying(rightType, context, map);
    }
    else {
      return isDirectlyAssignableTypeWithoutApplying(rightType, context);
    }
  }

  protected final boolean isDirectAssignableInApplying(@NotNull JSType rightType,
                                                       @NotNull ProcessingContext context,
                                                       @NotNull JSGenericMappings map) {
    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> argumentsMap = map.getMapping();
    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> deepArgumentsMap = map.getDeepMapping();
    JSTypeSubstitutor.JSTypeGenericId id = getGenericId();
    // Example: applying T already maps to {number}, and the right side is parameter T1. The deep
    // mapping then gets T1 -> {number}, and T's own mapping is left unchanged. In every other case
    // the right type is added to T's values.
    if (rightType instanceof JSGenericParameterType && argumentsMap.containsKey(id)) {
      deepArgumentsMap.put(((JSGenericParameterType)rightType).getGenericId(), argumentsMap.get(id)); // <T1,T> - T will be interpreted as T1
    }
    else {
      argumentsMap.putValue(id, rightType);
    }

    // Sets a flag in the context; nothing here ever resets it to false.
    if (isContravariant()) {
      context.put(JSGenericTypesEvaluator.ourHadContravariantGenerics, true);
    }
    // Applying mode never rejects a type; inference happens by recording, not by checking.
    return true;
  }

  protected boolean isDirectlyAssignableTypeWithoutApplying(@NotNull JSType rightType,
                                                            @NotNull ProcessingContext context) {
    // we are not in generic environment, so any type is accepted
    return true;
  }

  @Override
  @Nullable
  public JSType getConstraintType() {
    return null;
  }

  @Override
  public final @NotNull JSType substituteCompletely() {
    // An unbounded parameter substitutes to itself.
    final JSType constraint = getConstraintType();
    return constraint != null ? constraint : this;
  }

  public static boolean isCallEnvironment(@Nullable final ProcessingContext context) {
    // A missing key or null value counts as not being a call environment.
    return context != null && Boolean.TRUE.equals(context.get(CALL_ENV_KEY));
  }

  public final @NotNull String getName() {
    return myId.getName();
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType rightType,
                                                @Nullable final ProcessingContext context,
                                                final boolean ignoreRecursiveGenericResolve) {

    // Compares id and applying flag, matching resolvedHashCodeImpl. The cast relies on the caller
    // passing an instance of the same class.
    return myId.equals(((JSGenericParameterImpl)rightType).getGenericId()) &&
           ((JSGenericParameterImpl)rightType).myApplying == myApplying;
  }

  @Override
  protected final @NotNull JSGenericParameterImpl copyWithNewSource(@NotNull final JSTypeSource newSource) {
    return copyWithSourceAndApplying(newSource, myApplying);
  }

  public @NotNull JSGenericParameterImpl copyWithSourceAndApplying(@NotNull final JSTypeSource newSource, boolean applying) {
    // The new copy shares the same id object; only the source and flag change.
    return new JSGenericParameterImpl(myId, newSource, applying);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // A parameter has no child types, so the transform is never applied.
    return this;
  }

  protected boolean isContravariant() {
    PsiElement element = getSource().getSourceElement();
    //without a TypeScript type as source, the generic is treated as contravariant
    if (!(element instanceof TypeScriptType)) return true;
    // A TypeScript source counts as contravariant only when it sits inside a function type, such
    // as the T in (x: T) => void.
    return PsiTreeUtil.getContextOfType(element, TypeScriptFunctionType.class) != null;
  }

  @Override
  public final @NotNull JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    return myId;
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    final JSType constraint = getConstraintType();
    // An unbounded parameter exposes no members, so it gets an empty record; a bounded one uses
    // the base conversion.
    return constraint != null ? super.asRecordTypeNoCache() : emptyRecordType();
  }

  @NotNull
  @Override
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext context, boolean useNewCallAndConstructorsSignatures) {
    JSType constraint = getConstraintType();
    if (constraint != null) {
      return constraint.getFunctionTypes(context, useNewCallAndConstructorsSignatures);
    } else {
      // Without a constraint there are no call or construct signatures to offer.
      return Stream.empty();
    }
  }

  public boolean isApplying() {
    return myApplying;
  }
}
