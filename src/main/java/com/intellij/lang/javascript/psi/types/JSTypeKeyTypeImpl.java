/*
 * Represents a literal key type that remembers the PSI elements declaring the property it names,
 * so the key can be resolved back to them. The elements come from looking the literal up in one or
 * more record types, or are passed in directly. Those elements take part in resolution, the
 * resolved hash code and equivalence, so two keys with equal literals but different declarations
 * differ.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMergedTypeImplicitElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JSTypeKeyTypeImpl extends JSLiteralKeyTypeBaseImpl {
  @NotNull
  private final Collection<PsiElement> myKeySourceElements;

  public JSTypeKeyTypeImpl(@NotNull String literal, @NotNull List<JSRecordType> ownerTypes, @NotNull JSTypeSource source) {
    super(literal, source);
    // Owner types that lack a property with this name are skipped.
    final List<JSRecordType.PropertySignature> signatures =
      ContainerUtil.mapNotNull(ownerTypes, ownerType -> ownerType.findPropertySignature(literal));
    // Source elements of all matching signatures are merged and deduplicated, keeping first-seen
    // order.
    myKeySourceElements = signatures.stream()
      .flatMap(s -> s.getMemberSource().getAllSourceElements().stream())
      .distinct()
      .collect(Collectors.toList());
  }

  public JSTypeKeyTypeImpl(@NotNull String literal, @NotNull JSRecordType ownerType, @NotNull JSTypeSource source) {
    super(literal, source);
    final JSRecordType.PropertySignature signature = ownerType.findPropertySignature(literal);
    // A missing property gives an empty collection, and resolveKey then returns no results.
    myKeySourceElements = signature == null ? ContainerUtil.emptyList() : signature.getMemberSource().getAllSourceElements();
  }

  public JSTypeKeyTypeImpl(@NotNull String literal, @NotNull Collection<PsiElement> elements, @NotNull JSTypeSource source) {
    super(literal, source);
    myKeySourceElements = elements;
  }

  @NotNull
  @Override
  protected JSLiteralKeyTypeBaseImpl createInstance(@NotNull final String literal, @NotNull final JSTypeSource source) {
    // The copy keeps this key's source elements, only the literal and type source change.
    return new JSTypeKeyTypeImpl(literal, myKeySourceElements, source);
  }

  @NotNull
  @Override
  public String getTypeParserPrefix() {
    return "#literalkey";
  }

  @Override
  public ResolveResult[] resolveKey() {
    if (myKeySourceElements.size() == 1) {
      return new ResolveResult[] {new JSResolveResult(ContainerUtil.getFirstItem(myKeySourceElements))};
    }
    else if (myKeySourceElements.size() == 0) {
      return ResolveResult.EMPTY_ARRAY;
    }
    else {
      // With several declarations each one is wrapped in a merged implicit element named by the
      // literal with kind TypeKey, giving one result per element.
      return myKeySourceElements.stream()
        .map(e -> new JSResolveResult(new TypeScriptMergedTypeImplicitElementImpl(getLiteral(), null, e,
                                                                                  false, false, true, JSRecordType.MemberSourceKind.TypeKey)))
        .toArray(ResolveResult[]::new);
    }
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixing in the elements' hash keeps keys with equal literals but different declarations
    // apart.
    return Objects.hash(super.resolvedHashCodeImpl(), JSTypeResolvedHashCodeUtil.getHashCode(myKeySourceElements));
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType otherTypeI, ProcessingContext processingContext, boolean allowResolve) {
    // The cast assumes the other type is a JSTypeKeyTypeImpl; element collections are compared
    // with Collection.equals, so for lists the order matters too.
    return super.isEquivalentToWithSameClass(otherTypeI, processingContext, allowResolve) &&
           myKeySourceElements.equals(((JSTypeKeyTypeImpl) otherTypeI).myKeySourceElements);
  }

  @NotNull
  public Collection<PsiElement> getKeySourceElements() {
    // Returns the stored collection itself, not a copy.
    return myKeySourceElements;
  }
}
