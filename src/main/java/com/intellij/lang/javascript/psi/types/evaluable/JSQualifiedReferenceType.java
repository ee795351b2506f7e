/*
 * Represents a named member looked up on a qualifier type, kept unevaluated until substitution.
 * The name and qualifier type are written after the base data and read back in that same order.
 * Hashing and equivalence combine the name, the source element and the qualifier. Declarations are
 * gathered from two places: the declarations of this whole reference once substituted, and, when
 * the qualifier evaluates to a namespace, the indexed symbols carrying the name within that
 * namespace's hierarchy.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQualifiedReferenceType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSTypeWithDeclarations {

  @NotNull private final String myReferenceName;
  @NotNull private final JSType myQualifierType;

  public JSQualifiedReferenceType(@NotNull String referenceName, @NotNull JSType qualifierType, @NotNull JSTypeSource source) {
    super(source);
    myReferenceName = referenceName;
    myQualifierType = qualifierType;
  }

  /**
   * Reads the name string first and then the qualifier type, mirroring the order serialize writes
   * them; changing one order without the other breaks stored data.
   */
  public JSQualifiedReferenceType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myReferenceName = JSTypeSerializer.readString(inputStream);
    myQualifierType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myReferenceName, outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myQualifierType, outputStream);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Only the source changes; the name and the qualifier type are shared with the copy.
    return new JSQualifiedReferenceType(myReferenceName, myQualifierType, source);
  }

  @NotNull
  public String getReferenceName() {
    return myReferenceName;
  }

  @NotNull
  public JSType getQualifierType() {
    return myQualifierType;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The qualifier contributes its resolvedHashCode rather than its plain hash, and a null source
    // element hashes like any other value.
    return Objects.hash(getClass(), myReferenceName, getSourceElement(), myQualifierType.resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {
    JSQualifiedReferenceType other = (JSQualifiedReferenceType)type;
    // Two references are equivalent only with equal names, equal source elements (two nulls count
    // as equal) and qualifiers equivalent under the same context and allowResolve flag.
    return myReferenceName.equals(other.myReferenceName) &&
           Objects.equals(getSourceElement(), other.getSourceElement()) &&
           myQualifierType.isEquivalentTo(other.myQualifierType, context, allowResolve);
  }

  @Override
  @NotNull
  public Collection<PsiElement> getDeclarations() {
    PsiElement contextElement = getSourceElement();
    // Without a valid source element or its file there is nothing to search from, so an empty list
    // is returned before any evaluation.
    if (contextElement == null || !contextElement.isValid()) {
      return Collections.emptyList();
    }
    PsiFile file = contextElement.getContainingFile();
    if (file == null) {
      return Collections.emptyList();
    }
    List<PsiElement> result = new ArrayList<>();

    // Substitutes this whole reference; when evaluation fails the base returns this same object,
    // and the identity check keeps that case from calling this method again on itself.
    JSType qualifierType = substitute();

    if (qualifierType instanceof JSTypeWithDeclarations && qualifierType != this) {
      result.addAll(((JSTypeWithDeclarations)qualifierType).getDeclarations());
    }

    String name = getReferenceName();

    // The file serves both as the place and as the context of the name search, and only complete
    // name matches are collected.
    WalkUpResolveProcessor processor = new WalkUpResolveProcessor(name, file, file);
    processor.setAddOnlyCompleteMatches();

    JSType myQualifierType = getQualifierType();
    JSType qualifierTypeSubstitution = myQualifierType.substitute();

    // The index search runs only when the qualifier evaluates to a namespace; for any other
    // qualifier the list holds just the substituted declarations, if any.
    if (qualifierTypeSubstitution instanceof JSNamespace) {
      JSNamespace namespaceType = (JSNamespace)qualifierTypeSubstitution;
      processor.addTypeHierarchy(namespaceType);

      JSIndexBasedResolveUtil.processAllSymbols(processor);
      ResolveResult[] resolveResults = processor.getResults();

      // Indexed hits are appended after the substituted declarations and capped at
      // MAX_RESULTS_COUNT_TO_KEEP; the list does not remove elements found by both lookups.
      StreamEx.of(JSResolveResult.toElements(resolveResults, true))
        .limit(JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP)
        .forEach(result::add);
    }

    return result;
  }
}
