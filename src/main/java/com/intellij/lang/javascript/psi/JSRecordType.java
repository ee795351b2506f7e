package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type described by its members: properties, call signatures and index signatures.
 */
public interface JSRecordType extends JSType {
  @NotNull
  List<TypeMember> getTypeMembers();

  /**
   * Properties only; getTypeMembers also holds call and index signatures.
   */
  @NotNull
  Collection<PropertySignature> getProperties();

  @NotNull
  Set<String> getPropertyNames();

  @NotNull
  List<CallSignature> getCallSignatures();

  @Nullable
  PropertySignature findPropertySignature(@NotNull String name);

  @Nullable
  IndexSignature findIndexer(@NotNull IndexSignatureKind kind);

  boolean hasProperty(@NotNull String name);

  boolean hasIndexers();

  boolean hasMembers();

  boolean hasProperties();

  boolean isWeak();

  /**
   * A member of a record type.
   */
  interface TypeMember {
    @NotNull
    MemberSource getMemberSource();

    @NotNull
    TypeMember copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform);

    void appendMemberPresentation(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder, @NotNull String typeSeparator, char quote);

    void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor);

    boolean isEquivalentTo(@Nullable TypeMember other, @Nullable ProcessingContext context, boolean allowResolve);

    /**
     * Compares without a shared processing context.
     */
    default boolean isEquivalentTo(@Nullable TypeMember other, boolean allowResolve) {
      return isEquivalentTo(other, null, allowResolve);
    }

    int resolvedHashCode();
  }

  /**
   * A named property with its type.
   */
  interface PropertySignature extends TypeMember {
    @NotNull
    String getMemberName();

    @Nullable
    JSType getJSType();

    boolean isOptional();

    boolean isConst();

    @Override
    @NotNull
    PropertySignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform);

    /**
     * Whether the name is known; a computed name may not be.
     */
    default boolean hasValidName() {
      // When this is false, getMemberName is not a usable key for lookups by name.
      return true;
    }

    /**
     * The visibility of the member: that of the declaration it comes from, public for members
     * that come from no declaration.
     */
    @NotNull
    default JSAttributeList.AccessType getAccessType() {
      final PsiElement element = getMemberSource().getSingleElement();
      // A source with no single element, or whose element is not a JSElementBase, counts as
      // public.
      return element instanceof JSElementBase ? ((JSElementBase)element).getAccessType() : JSAttributeList.AccessType.PUBLIC;
    }
  }

  /**
   * A call or construct signature.
   */
  interface CallSignature extends TypeMember {
    /**
     * True for a construct signature called with new, false for a plain call signature.
     */
    boolean hasNew();

    @NotNull
    JSFunctionType getFunctionType();

    @NotNull
    default List<JSParameterTypeDecorator> getParameterTypeDecorators() {
      // Both this and getReturnType read from getFunctionType, so a signature need only supply
      // that.
      return getFunctionType().getParameters();
    }

    @Nullable
    default JSType getReturnType() {
      return getFunctionType().getReturnType();
    }

    @Override
    @NotNull
    CallSignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform);
  }

  /**
   * An index signature: the type of the members under keys of a kind.
   */
  interface IndexSignature extends TypeMember {
    @NotNull
    JSType getMemberParameterType();

    @NotNull
    JSType getMemberType();

    @NotNull
    IndexSignatureKind getIndexSignatureKind();

    boolean isForComputedProperty();

    @Override
    @NotNull
    IndexSignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform);
  }

  /**
   * The kind of the keys of an index signature.
   */
  enum IndexSignatureKind {
    /**
     * UNKNOWN keys are neither string nor numeric, so they match neither STRING nor NUMERIC
     * lookups.
     */
    STRING, NUMERIC, UNKNOWN
  }

  /**
   * Where a member comes from: one element, or several when members of several types are merged.
   */
  interface MemberSource {
    /**
     * The element the member comes from, if it comes from one.
     */
    @Nullable
    PsiElement getSingleElement();

    @NotNull
    List<PsiElement> getAllSourceElements();

    @NotNull
    MemberSourceKind getSourceKind();

    /**
     * Whether the merged elements are all readonly.
     */
    boolean isReadonly();

    /**
     * Whether the merged elements are all optional.
     */
    boolean isOptional();

    /**
     * Whether the member is readonly whatever its elements are, e.g. in a readonly mapped type.
     */
    boolean isForceReadonly();

    /**
     * Whether the member is optional whatever its elements are, e.g. in a partial mapped type.
     */
    boolean isForceOptional();

    /**
     * Whether one of the merged elements carries the documentation of the member.
     */
    boolean hasSingleDocumentation();

    /**
     * Whether the source is just the one element, so that the member is identified by it.
     */
    boolean isIdentity();

    /**
     * The same elements combined in another way.
     */
    @NotNull
    MemberSource copyWithKind(@NotNull MemberSourceKind kind);

    default boolean isEmpty() {
      // Empty when the member comes from no element at all.
      return getAllSourceElements().isEmpty();
    }

    default boolean isMerged() {
      // Every kind but Single counts as merged, the Mapped kinds included, even when there is only
      // one element.
      return getSourceKind() != MemberSourceKind.Single;
    }

    default boolean isUnion() {
      return getSourceKind() == MemberSourceKind.Union;
    }
  }

  /**
   * How the elements of a member source are combined.
   */
  enum MemberSourceKind {
    /**
     * One element.
     */
    Single,
    /**
     * Declarations of one member merged, like those of merged interfaces.
     */
    Merged,
    /**
     * The member of each type of a union.
     */
    Union,
    /**
     * The member of each type of an intersection.
     */
    Intersection,
    /**
     * The members of a type that the keys of a mapped type produce.
     */
    TypeKey,
    /**
     * The members a mapped type produces; the other Mapped kinds tell how the mapped type
     * changes whether its members are optional (? or -?) and readonly (readonly or -readonly).
     */
    Mapped(null, null),
    MappedOptional(true, null),
    MappedRequired(false, null),
    MappedReadonly(null, true),
    MappedMutable(null, false),
    MappedOptionalReadonly(true, true),
    MappedOptionalMutable(true, false),
    MappedRequiredReadonly(false, true),
    MappedRequiredMutable(false, false);

    /**
     * myMapped is what sets the Mapped kinds apart. In myOptional and myReadonly, true adds the
     * modifier, false removes it and null leaves it as in the source type.
     */
    private final boolean myMapped;
    @Nullable private final Boolean myOptional;
    @Nullable private final Boolean myReadonly;

    /**
     * The kinds that are not mapped use this constructor and carry no modifier changes.
     */
    MemberSourceKind() {
      myMapped = false;
      myOptional = null;
      myReadonly = null;
    }

    MemberSourceKind(@Nullable Boolean optional, @Nullable Boolean readonly) {
      myMapped = true;
      myOptional = optional;
      myReadonly = readonly;
    }

    public boolean isMapped() {
      return myMapped;
    }

    /**
     * The kind of the members of a mapped type with the modifiers: optional is ?, minusOptional is
     * -?, readonly is readonly and minusReadonly is -readonly.
     */
    @NotNull
    public static MemberSourceKind getMappedKind(boolean optional, boolean minusOptional, boolean readonly, boolean minusReadonly) {
      // A plus modifier wins over its minus when both are set: optional together with
      // minusOptional gives TRUE.
      final Boolean optionalChange = optional ? Boolean.TRUE : minusOptional ? Boolean.FALSE : null;
      final Boolean readonlyChange = readonly ? Boolean.TRUE : minusReadonly ? Boolean.FALSE : null;
      // The nine mapped kinds cover every pair of TRUE, FALSE and null. For example,
      // getMappedKind(true, false, false, true) gives TRUE and FALSE, which is
      // MappedOptionalMutable.
      for (MemberSourceKind kind : values()) {
        // Single and the other unmapped kinds also hold null and null and come first in values();
        // the myMapped test keeps them from matching ahead of Mapped.
        if (kind.myMapped && Objects.equals(kind.myOptional, optionalChange) && Objects.equals(kind.myReadonly, readonlyChange)) {
          return kind;
        }
      }
      // Reached only if no mapped kind carries the pair; every pair is matched by the kinds
      // declared above.
      return Mapped;
    }
  }
}
