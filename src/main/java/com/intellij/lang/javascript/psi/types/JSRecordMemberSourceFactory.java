/*
 * Builds MemberSource values in two shapes: a single-element source and a list-based source that
 * also carries a kind. An empty list of kind Single maps to one shared constant, and a one-element
 * list of kind Single maps to the single-element shape. Every readonly, optional and force flag of
 * both shapes is false. The two shapes never compare equal to each other, even over the same
 * element.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType.MemberSource;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSourceKind;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the sources of record type members: the elements a member was declared by.
 */
public final class JSRecordMemberSourceFactory {
  /**
   * Shared empty source: list-based with no elements and kind Single, so getSingleElement gives
   * null and getAllSourceElements gives an empty list.
   */
  private static final MemberSource EMPTY = new MultipleMemberSource(Collections.emptyList(), MemberSourceKind.Single);

  private JSRecordMemberSourceFactory() {
  }

  @NotNull
  public static MemberSource createEmptySource() {
    return EMPTY;
  }

  /**
   * The source of a member declared by one element; the empty source for null.
   */
  @NotNull
  public static MemberSource createSource(@Nullable PsiElement element) {
    return element == null ? EMPTY : new SingleMemberSource(element);
  }

  /**
   * The source of a member combined from the declarations of several elements.
   */
  @NotNull
  public static MemberSource createSource(@NotNull Collection<? extends PsiElement> elements, @NotNull MemberSourceKind kind) {
    // For example, no elements with kind Single give EMPTY, and one element with kind Single gives
    // a SingleMemberSource; any other kind keeps the list shape, even with zero or one element, so
    // the kind is not lost.
    if (elements.isEmpty() && kind == MemberSourceKind.Single) return EMPTY;
    if (elements.size() == 1 && kind == MemberSourceKind.Single) return new SingleMemberSource(elements.iterator().next());
    // The elements are copied in the collection's iteration order, so later changes to the
    // caller's collection do not reach the source.
    return new MultipleMemberSource(new ArrayList<>(elements), kind);
  }

  /**
   * The source of a member declared by exactly one element.
   */
  public static final class SingleMemberSource implements MemberSource {
    @NotNull private final PsiElement myElement;

    public SingleMemberSource(@NotNull PsiElement element) {
      myElement = element;
    }

    @NotNull
    @Override
    public PsiElement getSingleElement() {
      return myElement;
    }

    @NotNull
    @Override
    public List<PsiElement> getAllSourceElements() {
      return Collections.singletonList(myElement);
    }

    @NotNull
    @Override
    public MemberSourceKind getSourceKind() {
      return MemberSourceKind.Single;
    }

    @Override
    public boolean isReadonly() {
      return false;
    }

    @Override
    public boolean isOptional() {
      return false;
    }

    @Override
    public boolean isForceReadonly() {
      return false;
    }

    @Override
    public boolean isForceOptional() {
      return false;
    }

    @Override
    public boolean hasSingleDocumentation() {
      return true;
    }

    /**
     * True: the member is identified by its element.
     */
    public boolean isIdentity() {
      return true;
    }

    @NotNull
    public MemberSource copyWithKind(@NotNull MemberSourceKind kind) {
      // A kind other than Single needs the list shape, since this shape always reports Single.
      return kind == MemberSourceKind.Single ? this : new MultipleMemberSource(getAllSourceElements(), kind);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof SingleMemberSource && myElement.equals(((SingleMemberSource)o).myElement);
    }

    @Override
    public int hashCode() {
      return myElement.hashCode();
    }
  }

  private static final class MultipleMemberSource implements MemberSource {
    @NotNull private final List<PsiElement> myElements;
    @NotNull private final MemberSourceKind myKind;

    private MultipleMemberSource(@NotNull List<PsiElement> elements, @NotNull MemberSourceKind kind) {
      // Every shown caller passes a list that no outside code modifies: a fresh copy, an immutable
      // list, or an already wrapped list.
      myElements = Collections.unmodifiableList(elements);
      myKind = kind;
    }

    @Nullable
    @Override
    public PsiElement getSingleElement() {
      // Only a one-element list names a single element; an empty list or several elements give
      // null.
      return myElements.size() == 1 ? myElements.get(0) : null;
    }

    @NotNull
    @Override
    public List<PsiElement> getAllSourceElements() {
      return myElements;
    }

    @NotNull
    @Override
    public MemberSourceKind getSourceKind() {
      return myKind;
    }

    @Override
    public boolean isReadonly() {
      return false;
    }

    @Override
    public boolean isOptional() {
      return false;
    }

    @Override
    public boolean isForceReadonly() {
      return false;
    }

    @Override
    public boolean isForceOptional() {
      return false;
    }

    @Override
    public boolean hasSingleDocumentation() {
      return myElements.size() == 1;
    }

    public boolean isIdentity() {
      // A one-element source of another kind is not an identity.
      return myKind == MemberSourceKind.Single && myElements.size() == 1;
    }

    @NotNull
    public MemberSource copyWithKind(@NotNull MemberSourceKind kind) {
      // The read-only element list is shared with the new source, not copied.
      return kind == myKind ? this : new MultipleMemberSource(myElements, kind);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof MultipleMemberSource)) return false;
      MultipleMemberSource other = (MultipleMemberSource)o;
      // List.equals compares position by position, so the same elements in another order give
      // unequal sources.
      return myKind == other.myKind && myElements.equals(other.myElements);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myElements, myKind);
    }
  }
}
