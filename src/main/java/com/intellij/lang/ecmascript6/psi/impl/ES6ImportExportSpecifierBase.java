/*
 * Implements ES6 import and export specifiers that are also references to the names they import or
 * export. The reference token is the last identifier-name child of the specifier, while the
 * declared name comes from an alias child when there is one. The referenced name, the default flag
 * and the enclosing declaration are read from the green stub when it exists, and from the AST
 * otherwise. Renaming and binding both swap the reference token through `renameInternal`.
 * `resolveOverAliases` follows alias-to-specifier chains recursively, and the severity of an
 * unresolved reference depends on whether the `from` clause resolves.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportExportSpecifierStub;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPolyVariantReferenceBase;
import com.intellij.lang.javascript.psi.resolve.JSReferenceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ES6ImportExportSpecifierBase<T extends ES6ImportExportSpecifierStub<?>>
  extends JSPolyVariantReferenceBase<T>
  implements BindablePsiReference, ES6ImportExportSpecifier, StubBasedPsiElement<T> {

  public ES6ImportExportSpecifierBase(final ASTNode node) {
    super(node);
  }

  public ES6ImportExportSpecifierBase(final T stub, final IStubElementType type) {
    super(stub, type);
  }

  @Nullable
  protected ASTNode getReferenceElement() {
    return getReferenceElement(getNode());
  }

  @Nullable
  private static ASTNode getReferenceElement(@NotNull final ASTNode importExportSpecifierNode) {
    // Walks backward from the last child and returns the last child whose type is in
    // `IDENTIFIER_NAMES`, or null if there is none.
    ASTNode child = importExportSpecifierNode.getLastChildNode();

    while (child != null && !JSKeywordSets.IDENTIFIER_NAMES.contains(child.getElementType())) {
      child = child.getTreePrev();
    }

    return child;
  }

  @Override
  @Nullable
  public String getDeclaredName() {
    // An alias wins over the referenced name: `x as y` declares `y`.
    final ES6ImportExportSpecifierAlias alias = getAlias();
    if (alias != null) {
      return alias.getName();
    }

    return getReferenceName();
  }

  @Nullable
  public static ASTNode getDeclarationNameElement(@NotNull final ASTNode importExportSpecifierNode) {
    // An import alias is tried before an export alias. If an alias exists but has no name after
    // `as`, the result is null rather than falling back to the reference token.
    ASTNode alias = importExportSpecifierNode.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS);
    if (alias == null) {
      alias = importExportSpecifierNode.findChildByType(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
    }

    if (alias != null) {
      return ES6ImportExportSpecifierAliasBase.findNameIdentifier(alias);
    }

    return getReferenceElement(importExportSpecifierNode);
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    final ASTNode nameIdentifier = getReferenceElement();
    final int startOffset;
    final int length;

    if (nameIdentifier != null) {
      // The offset is relative to this element. For example, a specifier starting at 100 with its
      // identifier at 104 and 3 characters long gives the range 4 to 7.
      startOffset = nameIdentifier.getTextRange().getStartOffset() - getNode().getStartOffset();
      length = nameIdentifier.getTextLength();
    } else {
      // With no identifier token, the whole element text counts as the reference range.
      startOffset = 0;
      length = getTextLength();
    }

    return new TextRange(startOffset, startOffset + length);
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    final TextRange range = getRangeInElement();
    return getText().substring(range.getStartOffset(), range.getEndOffset());
  }

  @NotNull
  @Override
  public String getReferenceName() {
    final T stub = getGreenStub();
    // The stub path assumes the stub always stores a referenced name, and the assert enforces
    // this.
    if (stub != null) {
      final String referencedName = stub.getReferencedName();
      assert referencedName != null;
      return referencedName;
    }

    final String canonicalText = getCanonicalText();
    assert canonicalText != null;
    return canonicalText;
  }

  @Override
  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    return renameInternal(newElementName);
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    // Binding to an element that is not named, or whose name is empty, leaves the specifier
    // unchanged.
    if (!(element instanceof PsiNamedElement)) {
      return this;
    }

    final String newName = ((PsiNamedElement) element).getName();
    if (StringUtil.isEmpty(newName)) {
      return this;
    }

    return renameInternal(newName);
  }

  @NotNull
  private PsiElement renameInternal(final String newName) {
    final ASTNode referenceElement = getReferenceElement();
    // The token is replaced only when it exists and the new name differs from its current text,
    // which avoids rewriting the tree for a no-op rename.
    if (newName != null && referenceElement != null && !newName.equals(referenceElement.getText())) {
      final ASTNode nameElement = JSChangeUtil.createNameIdentifier(getProject(), newName, DialectDetector.languageDialectOfElement(this));
      getNode().replaceChild(referenceElement, nameElement);
    }
    return this;
  }

  @Override
  public boolean isSoft() {
    // A hard reference, so failing to resolve it can be reported.
    return false;
  }

  @Override
  @Nullable
  public ES6ImportExportDeclaration getDeclaration() {
    // Walking up the stub tree finds the declaration without parsing the file.
    T stub = getGreenStub();
    if (stub != null) {
      //noinspection unchecked
      return (ES6ImportExportDeclaration)stub.getParentStubOfType(ES6ImportExportDeclaration.class);
    }

    return PsiTreeUtil.getParentOfType(this, ES6ImportExportDeclaration.class);
  }

  @Override
  public boolean isDefault() {
    T stub = getGreenStub();
    if (stub != null) {
      return stub.isDefault();
    }

    ASTNode element = getReferenceElement();
    // Without a stub, a specifier counts as default when its reference token is the `default`
    // keyword, as in `export { default } from`.
    return element != null && element.getElementType() == JSTokenTypes.DEFAULT_KEYWORD;
  }

  @NotNull
  @Override
  public ResolveResult[] resolveOverAliases() {
    final ResolveResult[] results = multiResolve(false);
    final Collection<ResolveResult> newResults = new ArrayList<ResolveResult>();

    for (ResolveResult result : results) {
      final PsiElement element = result.getElement();
      // Each alias result is replaced by the results of the alias's own specifier, recursively, so
      // chains of re-exports end at non-alias elements. An alias with no specifier is kept as it
      // is.
      if (element instanceof ES6ImportExportSpecifierAlias) {
        final ES6ImportExportSpecifier aliasedElement = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();
        if (aliasedElement != null) {
          final ResolveResult[] resolveOverAliases = aliasedElement.resolveOverAliases();
          ContainerUtil.addAll(newResults, resolveOverAliases);
        } else {
          newResults.add(new JSResolveResult(element));
        }
      } else {
        newResults.add(result);
      }
    }

    return newResults.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @Override
  @Nullable
  public PsiElement getReferenceNameElement() {
    final ASTNode element = getReferenceElement();
    return element != null ? element.getPsi() : null;
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    return JSReferenceUtil.isReferenceTo(this, getReferenceName(), element);
  }

  @NotNull
  public HighlightSeverity getUnresolvedReferenceSeverity() {
    // Gives WEAK_WARNING when the `from` clause resolves to at least one element, meaning the
    // module exists but the name was not found. Gives INFORMATION when there is no declaration, no
    // `from` clause, or the module itself does not resolve.
    final ES6ImportExportDeclaration parent = getDeclaration();
    if (parent != null) {
      ES6FromClause fromClause = parent.getFromClause();
      if (fromClause != null) {
        Collection<PsiElement> fromElements = fromClause.resolveReferencedElements();
        if (!fromElements.isEmpty()) {
          return HighlightSeverity.WEAK_WARNING;
        }
      }
    }

    return HighlightSeverity.INFORMATION;
  }
}
