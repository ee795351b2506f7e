package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type described by its members: properties, call signatures and index signatures.
 */
public interface JSRecordType extends JSType {
  @NotNull
  List<TypeMember> getTypeMembers();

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
      return true;
    }
  }

  /**
   * A call or construct signature.
   */
  interface CallSignature extends TypeMember {
    boolean hasNew();

    @NotNull
    JSFunctionType getFunctionType();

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

    default boolean isEmpty() {
      return getAllSourceElements().isEmpty();
    }

    default boolean isMerged() {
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
     * The members of a type that the keys of a mapped type produce.
     */
    TypeKey
  }
}
