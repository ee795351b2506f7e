/*
 * Implements a possibly qualified TypeScript entity name, such as the `A.B` in `import X = A.B`,
 * which also serves as its own reference. Resolution recurses through the qualifier: an
 * unqualified name is looked up among top-level declarations and must hit at least one namespace
 * definition. A qualified name first resolves its qualifier, keeps the namespace definitions it
 * expands to and looks up the name inside them. When resolution meets the import statement that
 * encloses this name, it returns a single circular-definition error instead of targets. Rebinding
 * replaces only the identifier token, and direct rename requests are rejected.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptModuleDeclarationsProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEntityNameStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptEntityNameImpl extends JSStubElementImpl<TypeScriptEntityNameStub>
  implements TypeScriptEntityName, BindablePsiReference, StubBasedPsiElement<TypeScriptEntityNameStub> {
  public TypeScriptEntityNameImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptEntityName(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  public TypeScriptEntityNameImpl(TypeScriptEntityNameStub stub) {
    super(stub, TypeScriptElementTypes.ENTITY_NAME);
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // The lambda ignores its own arguments and computes results solely from this element's name
    // and qualifier.
    return JSResolveUtil.resolve(getContainingFile(),
                                 this,
                                 (name, incomplete) -> {
                                   String referenceName = getReferenceName();
                                   // A name with no stub and no identifier token resolves to
                                   // nothing.
                                   if (referenceName == null) return ResolveResult.EMPTY_ARRAY;
                                   TypeScriptEntityName qualifier = getQualifier();
                                   // For a qualified name the qualifier is resolved first,
                                   // recursively, inside resolveNestedEntityName.
                                   if (qualifier == null) return resolveTopEntityName(referenceName);
                                   else return resolveNestedEntityName(referenceName, qualifier);
                                 },
                                 incompleteCode);
  }

  @NotNull
  private ResolveResult[] resolveTopEntityName(@NotNull String referenceName) {
    SinkResolveProcessor<ResolveResultSink> processor = createProcessor(referenceName);

    // This is the nearest enclosing import statement, or null when the name is not inside one.
    TypeScriptImportStatement statement = getImportStatement();
    TypeScriptQualifiedNameResolver resolver = new TypeScriptQualifiedNameResolver(this) {
      @NotNull
      @Override
      protected TypeScriptModuleDeclarationsProcessor createWalkUpTopElementsProcessor(@NotNull String name) {
        return new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), false) {
          @Override
          public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
            // Returning true skips the enclosing import and continues the walk, so the processor
            // does not offer the import being defined as a top-level declaration.
            if (statement == element) {
              return true;
            }

            return super.execute(element, state);
          }
        };
      }
    };
    final JSElement scope = statement == null ? null : ES6PsiUtil.getExportScope(statement);
    // The flag is true when this name is itself the qualifier of an enclosing entity name.
    final Collection<PsiElement> elements = resolver.getTopLevelElements(referenceName, getContext() instanceof TypeScriptEntityName);

    boolean hasNamespace = false;
    for (PsiElement element : elements) {
      if (TypeScriptPsiUtil.isNamespaceDefinition(element)) {
        hasNamespace = true;
      }
      final JSElement exportScope = ES6PsiUtil.getExportScope(element);
      // Example: in `import A = A.B`, a candidate import also named `A` in the same export scope
      // means the leading `A` would refer back to this import. That is reported as a circular
      // definition on the statement.
      if (statement == element || (statement != null && exportScope == scope && referenceName.equals(statement.getName()))) {
        return createCircleError(statement);
      }
    }

    // A top-level name must denote at least one namespace definition, so candidates that are only
    // non-namespace declarations resolve to nothing.
    if (!hasNamespace) {
      return ResolveResult.EMPTY_ARRAY;
    }

    // Once a namespace is present, every candidate, including non-namespace ones, goes to the
    // processor, which builds the final results.
    elements.forEach(element -> processor.execute(element, ResolveState.initial()));

    return processor.getResultsAsResolveResults();
  }

  private ResolveResult[] resolveNestedEntityName(@NotNull String referenceName,
                                                  @NotNull TypeScriptEntityName qualifier) {
    // If the qualifier resolves to nothing, the expanded set is empty and no local elements can be
    // found.
    ResolveResult[] results = qualifier.multiResolve(false);

    List<PsiElement> elements = JSResolveResult.toElements(results);

    TypeScriptQualifiedNameResolver resolver = new TypeScriptQualifiedNameResolver(this, false);
    Collection<PsiElement> expanded = resolver.expandElements(elements).stream()
      .filter(TypeScriptPsiUtil::isNamespaceDefinition).collect(Collectors.toSet());

    TypeScriptImportStatement statement = getImportStatement();
    Collection<PsiElement> localElements = resolver.getLocalElements(referenceName, expanded, getContext() instanceof TypeScriptEntityName);

    ResolveResultSink sink = new ResolveResultSink(this, referenceName, true);
    for (PsiElement element: localElements) {
      if (statement == element) {
        // Unlike the top-level case, the error is attached to this nested name rather than to the
        // import statement.
        return createCircleError(this); // handle nested
      }

      // The sink, created for this reference name, turns the added elements into the final
      // results.
      sink.addResult(element, null, null);
    }

    return sink.getResultsAsResolveResults();
  }

  @Nullable
  private TypeScriptImportStatement getImportStatement() {
    PsiElement context = getContext();
    // Walks the context chain, not the parent chain, and stops at the first import statement. The
    // result is null if none is found.
    while (context != null && !(context instanceof TypeScriptImportStatement)) {
      context = context.getContext();
    }
    return (TypeScriptImportStatement)context;
  }

  @NotNull
  private SinkResolveProcessor<ResolveResultSink> createProcessor(@NotNull String referenceName) {
    // Each call builds a new sink, so results do not carry over between resolutions.
    return new TypeScriptQualifiedItemProcessor<>(new ResolveResultSink(this, referenceName, true), getContainingFile());
  }

  @NotNull
  private static ResolveResult[] createCircleError(@NotNull PsiElement element) {
    return new ResolveResult[]{
      new JSResolveResult(element, null, "javascript.unresolved.circle.definition")
    };
  }

  @Override
  @Nullable
  public TypeScriptEntityName getQualifier() {
    // The qualifier is a nested entity-name child, taken from the stub when one exists. A name
    // without a qualifier returns null.
    return (TypeScriptEntityName)getStubOrPsiChild(TypeScriptElementTypes.ENTITY_NAME);
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  @Nullable
  public String getReferenceName() {
    // Uses the stored stub text when available so the syntax tree does not need to be loaded.
    final TypeScriptEntityNameStub stub = getGreenStub();
    if (stub != null) {
      return stub.getReferenceText();
    }
    PsiElement identifier = getReferenceNameElement();
    return identifier != null ? identifier.getText() : null;
  }

  @Override
  @Nullable
  public PsiElement getReferenceNameElement() {
    final ASTNode referenceNameNode = getNode().findChildByType(JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET);
    return referenceNameNode != null ? referenceNameNode.getPsi() : null;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return this;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    PsiElement identifier = getReferenceNameElement();
    // Example: in `A.B` the identifier `B` starts at offset 2, so the range is [2, 3). Without an
    // identifier the whole text [0, length) is used.
    return new TextRange(identifier != null ? identifier.getStartOffsetInParent() : 0, getTextLength());
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    // Ambiguous, empty or invalid results, such as the circular-definition error, give null here.
    return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    // The canonical text is the full source text, qualifier included.
    return getText();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // Renaming always throws; a renamed target is applied through bindToElement instead.
    throw new IncorrectOperationException("Unexpected rename request");
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // Precondition: the element must be a PsiNamedElement, otherwise the cast fails.
    String newName = ((PsiNamedElement)element).getName();
    String referenceName = getReferenceName();
    PsiElement referenceNameElement = getReferenceNameElement();
    // The identifier is replaced only when the target's name differs. The qualifier is left
    // unchanged, and this same element is returned.
    if (referenceNameElement != null && newName != null && !newName.equals(referenceName)) {
      ASTNode nameElement = JSChangeUtil.createNameIdentifier(getProject(), newName, JavaScriptSupportLoader.TYPESCRIPT);
      ASTNode refNode = getNode();
      refNode.replaceChild(referenceNameElement.getNode(), nameElement);
    }
    return this;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    ResolveResult[] results = multiResolve(false);
    for (ResolveResult result : results) {
      // Equivalence is checked through the PSI manager rather than by identity, and any one of
      // several results is enough.
      if (element.getManager().areElementsEquivalent(result.getElement(), element)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Nullable
  @Override
  public String getReferencedName() {
    return getReferenceName();
  }

  @Override
  public boolean shouldCheckReferences() {
    return true;
  }

  public boolean isAttributeReference() {
    return false;
  }

  @Nullable
  @Override
  public JSReferenceExpression getNamespaceElement() {
    return null;
  }

  @NotNull
  @Override
  public JSReferenceExpression.Kind getReferenceKind() {
    // Entity names always report the import/export kind.
    return JSReferenceExpression.Kind.ImportExport;
  }

  @Override
  public JSExpression replace(JSExpression expression) {
    // Expression replacement is not supported on an entity name and always throws.
    throw new UnsupportedOperationException();
  }
}
