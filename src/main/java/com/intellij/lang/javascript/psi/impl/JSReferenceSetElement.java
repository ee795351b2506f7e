/*
 * Represents one segment of a dotted reference inside a JavaScript element, with its own text
 * range and canonical name. Resolution first tries literal-key lookups (TypeScript literal key
 * types, then a property lookup on the type of an enclosing indexed access). If neither applies,
 * it resolves the qualified name built from the set's segments up to and including this one.
 * multiResolve hands JSResolveUtil.resolve a lambda that calls doResolve, and resolve narrows
 * those results to a single element. All segments share one JSReferenceSet, whose reference order
 * decides the primary segment, each qualifier and each qualified name; renames and moves rewrite
 * text through the element's manipulator.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSReferenceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSLiteralKeyType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.statistics.JSResolveStatisticsCollector;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSReferenceSetElement implements PsiPolyVariantReference, LocalQuickFixProvider {
  @NotNull protected final String myCanonicalText;
  @NotNull protected final TextRange myRangeInElement;
  /**
   * Shared with the sibling segments; its reference array order is what isPrimary, getQualifier,
   * getQualifiedName and bindToElement rely on.
   */
  protected final JSReferenceSet mySet;

  protected JSReferenceSetElement(@NotNull final JSReferenceSet set, @NotNull final String canonicalText, @NotNull final TextRange rangeInElement) {
    mySet = set;
    myCanonicalText = canonicalText;
    myRangeInElement = rangeInElement;
  }

  @Override
  @NotNull
  public PsiElement getElement() {
    return mySet.element;
  }

  @Override
  @NotNull
  public TextRange getRangeInElement() {
    return myRangeInElement;
  }

  @Override
  @Nullable
  public final PsiElement resolve() {
    final ResolveResult[] result = multiResolve(false);
    // A single result is returned even when it is not marked valid.
    if (result.length == 1) {
      return result[0].getElement();
    }

    if (result.length == 0) return null;

    // With several results, only the valid ones are counted: [valid A, invalid B] gives A, [valid
    // A, valid B] is ambiguous and gives null, [invalid A, invalid B] falls through and gives B.
    int count = 0;
    PsiElement last = null;
    for(ResolveResult r:result) {
      if (r.isValidResult()) {
        count++;
        last = r.getElement();
      }
    }

    if (count > 1) return null;
    if (count == 1) return last;
    return ArrayUtil.getLastElement(result) != null? ArrayUtil.getLastElement(result).getElement() : null;
  }

  @Override
  @NotNull
  public final ResolveResult[] multiResolve(boolean incompleteCode) {
    PsiFile file = mySet.element.getContainingFile();
    // The cast holds because the lambda only ever receives this reference.
    return JSResolveUtil.resolve(file, this, (reference, incomplete) -> ((JSReferenceSetElement)reference).doResolve(), incompleteCode);
  }

  @NotNull
  protected ResolveResult[] doResolve() {
    // Any non-null array, even an empty one, stops the qualified-name lookup below.
    final ResolveResult[] keyResults = getLiteralKeyResults(mySet.element);
    if (keyResults != null) return keyResults;

    return doResolveQualifiedName(getQualifiedName());
  }

  @NotNull
  public ResolveResult[] doResolveQualifiedName(@NotNull final JSQualifiedName qualifiedName) {
    final PsiElement referenceElement = mySet.element;
    final PsiFile psiFile = getElement().getContainingFile();
    // The processor looks for the last component only, for example "c" in "a.b.c".
    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(qualifiedName.getName(), psiFile, referenceElement);
    final JSQualifiedName parent = qualifiedName.getParent();

    // For a qualified name the search is limited to the namespace of its parent, "a.b" in that
    // example.
    if (parent != null) {
      processor.addTypeHierarchy(JSNamedTypeFactory.createNamespace(parent, JSContext.UNKNOWN, getElement(), true));
    }
    processor.allowPartialResults();
    final String qname = qualifiedName.getQualifiedName();
    // Local variants from processLocalVariants are gathered only for an unqualified name.
    if (parent == null) {
      final SinkResolveProcessor<ResolveResultSink> localProcessor =
        new SinkResolveProcessor<>(qname, new ResolveResultSink(referenceElement, qname));
      processLocalVariants(localProcessor);
      processor.addLocalResults(localProcessor);
    }

    final ResolveResult[] localResults = processor.getResults();

    // Local or partial results skip the index-wide search over all symbols.
    if (localResults.length > 0) {
      return localResults;
    } else {
      JSIndexBasedResolveUtil.processAllSymbols(processor);
      final ResolveResult[] results = processor.getResults();
      // An undeclared "undefined" resolves to the reference element itself, so the name yields one
      // result rather than none.
      if (results.length == 0 && "undefined".equals(qname)) {
        return new ResolveResult[] {new JSResolveResult(referenceElement)};
      }
      return results;
    }
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    return myCanonicalText;
  }

  @Override
  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    return handleContentChange(getElement(), getRangeInElement(), newElementName);
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    final String qName = JSPsiImplUtils.getQNameForMove(getElement(), element);

    if (qName != null) {
      // The replaced range runs from the start of the first segment to the end of this one, so
      // binding "c" in "a.b.c" rewrites all of "a.b.c" with the new qualified name; the method
      // returns null whether or not text was changed.
      handleContentChange(getElement(), new TextRange(mySet.myReferences[0].getRangeInElement().getStartOffset(), getRangeInElement().getEndOffset()), qName);

    }
    return null;
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    // Only named elements or XML attribute values can be targets; everything else is rejected
    // before any name comparison.
    if (!(element instanceof PsiNamedElement) && !(element instanceof XmlAttributeValue)) {
      return false;
    }
    return JSReferenceUtil.isReferenceTo(this, myCanonicalText, element);
  }

  public boolean isPrimary() {
    // This is an identity check against the first reference, so it needs a non-empty set.
    return mySet.getReferences()[0] == this;
  }

  @Nullable
  public PsiReference getQualifier() {
    if (isPrimary()) return null;
    PsiReference lastReference = null;

    // Walks the set in order and keeps the segment just before this one, giving "b" for "c" in
    // "a.b.c".
    for(final PsiReference reference: mySet.getReferences()) {
      if (reference == this) break;
      lastReference = reference;
    }
    return lastReference;
  }

  @Override
  public boolean isSoft() {
    return mySet.isSoft();
  }

  @Override
  public LocalQuickFix[] getQuickFixes() {
    return mySet.myLocalQuickFixProvider == null ? LocalQuickFix.EMPTY_ARRAY : mySet.myLocalQuickFixProvider.getQuickFixes();
  }

  @NotNull
  public JSQualifiedName getQualifiedName() {
    JSQualifiedName qName = null;
    // Chains the canonical texts from the first segment through this one, so segments a, b, c with
    // this at b give "a.b"; the assert needs at least one reference in the set.
    for(PsiReference ref: mySet.myReferences) {
      qName = JSQualifiedNameImpl.create(ref.getCanonicalText(), qName);
      if (ref == this) break;
    }
    JSQualifiedName name = qName;
    assert qName != null: this;
    return name;
  }

  public void processLocalVariants(SinkResolveProcessor<?> resolveProcessor) {
    // no local variants by default; subclasses may contribute them
  }
  protected static PsiElement handleContentChange(PsiElement elt, TextRange range, String newElementName) {
    return ElementManipulators.getManipulator(elt).handleContentChange(elt, range, newElementName);
  }

  @NotNull
  public JSReferenceSet getSet() {
    return mySet;
  }

  @Nullable
  protected static ResolveResult[] getLiteralKeyResults(@NotNull PsiElement referenceElement) {
    ResolveResult[] keyRefType = getResolveResultsFromTypeScriptKeyTypes(referenceElement);
    if (keyRefType != null) return keyRefType;

    return getResolveResultsFromIndexerProperty(referenceElement);
  }

  @Nullable
  private static ResolveResult[] getResolveResultsFromTypeScriptKeyTypes(PsiElement referenceElement) {
    // Only literal expressions in TypeScript code qualify.
    if (!(referenceElement instanceof JSLiteralExpression) || !DialectDetector.isTypeScript(referenceElement)) return null;

    final JSType expressionType = JSResolveUtil.getExpressionJSType((JSExpression)referenceElement);
    // Only a string literal type can act as a key.
    if (expressionType instanceof JSStringLiteralTypeImpl) {
      JSType key = getLiteralKeyType((JSLiteralExpression)referenceElement, expressionType);
      if (key instanceof JSLiteralKeyType) {
        return ((JSLiteralKeyType)key).resolveKey();
      }
    }
    return null;
  }


  @Nullable
  private static JSType getLiteralKeyType(@NotNull final JSLiteralExpression rawqualifier, @Nullable JSType type) {
    if (!(type instanceof JSStringLiteralTypeImpl)) return null;

    final PsiElement parent = rawqualifier.getParent();
    // A tagged literal type takes precedence; otherwise the literal type is adjusted by its
    // contextual type.
    final JSType keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeForTaggedLiteralType(rawqualifier, (JSStringLiteralTypeImpl)type, parent);
    if (keyType != null) return keyType;
    return TypeScriptLiteralKeyUtil.modifyStringLiteralTypeByContextualType(rawqualifier, (JSStringLiteralTypeImpl)type);
  }

  @Nullable
  private static ResolveResult[] getResolveResultsFromIndexerProperty(PsiElement referenceElement) {
    if (!(referenceElement instanceof JSLiteralExpression)) return null;

    final String propertyName = ((JSLiteralExpression)referenceElement).getValueAsPropertyName();
    // Literals with no property-name value, such as a null result here, cannot name a property.
    if (propertyName == null) return null;

    // Uses the nearest enclosing indexed access, for example obj["key"] for the literal "key".
    final JSIndexedPropertyAccessExpression indexer = PsiTreeUtil.getContextOfType(referenceElement, JSIndexedPropertyAccessExpression.class);
    if (indexer == null) return null;
    final ResolveResultSink sink = new ResolveResultSink(indexer, propertyName);
    final QualifiedItemProcessor<ResolveResultSink> processor = JSDialectSpecificHandlersFactory.forElement(indexer).createQualifiedItemProcessor(sink, indexer);
    processor.setTypeContext(true);
    final JSExpression qualifier = indexer.getQualifier();
    if (qualifier == null) return null;
    // The qualifier's evaluated types are fed to the processor, which collects members named
    // propertyName into the sink.
    JSTypeEvaluator.evaluateTypes(qualifier, indexer.getContainingFile(), processor);

    final ResolveResultSink resultSink = processor.getResultSink();
    // Returning null lets doResolve fall back to qualified-name resolution when the lookup neither
    // resolved suitably nor produced a complete result.
    if (!processor.resolved.isSuitableForReferenceResolve() && resultSink.getCompleteResult() == null) {
      return null;
    }

    final ResolveResult[] results = processor.getResultsAsResolveResults();
    JSResolveStatisticsCollector.getInstance().consume(JSResolveStatisticsCollector.ResolveSource.QUALIFIED, results.length);
    return results;
  }
}
