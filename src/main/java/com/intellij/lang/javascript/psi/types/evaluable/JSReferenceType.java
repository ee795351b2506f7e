/*
 * Represents a plain name reference whose type is known only after evaluation. The name is written
 * after the base data and read back by the stream constructor. Hashing and equivalence depend only
 * on the source element and the name. Declarations are found by resolving the name locally from
 * the source element, and only when that finds nothing, by a global reference lookup.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSTypeWithDeclarations {

  @NotNull
  private final String myReferencedName;

  public JSReferenceType(@NotNull String referencedName, @NotNull JSTypeSource source) {
    super(source);
    myReferencedName = referencedName;
  }

  /**
   * Reads the single name string that serialize appends after the base data.
   */
  public JSReferenceType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myReferencedName = JSTypeSerializer.readString(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myReferencedName, outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), getSourceElement(), myReferencedName);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {
    // The context and allowResolve flag are ignored; equal source elements (two nulls included)
    // and equal names are enough.
    return Objects.equals(getSourceElement(), type.getSourceElement()) &&
           myReferencedName.equals(((JSReferenceType)type).myReferencedName);
  }

  @NotNull
  public String getReferencedName() {
    return myReferencedName;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReferenceType(myReferencedName, source);
  }

  @NotNull
  @Override
  public Collection<PsiElement> getDeclarations() {
    PsiElement sourceElement = getSourceElement();
    // With no source element there is no place to resolve from, so an empty set is returned.
    if (sourceElement == null) {
      return Collections.emptySet();
    }

    // A local hit wins outright: exactly that one element is returned and the global lookup is
    // skipped.
    PsiElement local = JSStubBasedPsiTreeUtil.resolveLocally(getReferencedName(), sourceElement);
    if (local != null) {
      return Collections.singleton(local);
    }

    // Global resolution may give several candidates; each resolve result is mapped to its element
    // in the order returned.
    ResolveResult[] resolveResults = JSReferenceExpressionResolver.resolveGlobalReference(myReferencedName, sourceElement, false);
    return ContainerUtil.map(resolveResults, ResolveResult::getElement);
  }

}
