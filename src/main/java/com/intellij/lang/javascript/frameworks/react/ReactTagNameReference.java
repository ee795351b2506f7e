/*
 * Resolves JSX tag names, treating a dot as the separator between prefix and name. multiResolve
 * sends non-JSX tags straight to the XML tag resolution. For JSX tags it runs RESOLVER through
 * ResolveCache, which picks qualified-component or top-level resolution, and falls back to the XML
 * resolution when nothing is found. resolve returns the first result, or null.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ReactTagNameReference extends TagNameReference implements PsiPolyVariantReference {
  /**
   * RESOLVER holds no state, so one shared instance serves every reference through the cache;
   * multiResolve has already used the tag before this runs.
   */
  private static final ResolveCache.AbstractResolver<ReactTagNameReference,ResolveResult[]> RESOLVER = (ref,incompleteCode) -> {
    XmlTag tag = ref.getTagElement();
    assert tag != null;
    if (ReactXmlExtension.hasQualifiedName(tag)) {
      return ReactXmlExtension.resolveQualifiedComponent(tag);
    } else {
      return ReactXmlExtension.resolveTopLevelTagOrComponent(tag);
    }
  };

  ReactTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    super(nameElement, startTagFlag);
  }

  @Override
  protected int getPrefixIndex(@NotNull final String name) {
    // The last dot splits the prefix: for Foo.Bar.Baz the index is 7, giving the prefix Foo.Bar; a
    // name with no dot gives -1.
    return name.lastIndexOf(".");
  }

  @Override
  protected String prependNamespacePrefix(String newElementName, String namespacePrefix) {
    // An empty prefix adds no dot: prefix Foo and name Baz give Foo.Baz, while an empty prefix
    // gives just Baz.
    newElementName = (!namespacePrefix.isEmpty() ? namespacePrefix + "." : namespacePrefix) + newElementName;
    return newElementName;
  }

  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length > 0 ? results[0].getElement() : null;
  }

  @Override
  @Nullable
  public XmlTag getTagElement() {
    return super.getTagElement();
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    XmlTag tag = getTagElement();
    if (ReactXmlExtension.nonJsxTag(tag)) {
      return toResults(super.resolve());
    }
    ResolveCache resolveCache = ResolveCache.getInstance(tag.getProject());
    // Results are cached per reference, computed with incompleteCode false whatever value the
    // caller passed.
    ResolveResult[] elements = resolveCache.resolveWithCaching(this, RESOLVER, false, false);
    // fall back to the default tag resolution when no component was found
    if (elements == null || elements.length == 0) return toResults(super.resolve());
    return elements;
  }

  @NotNull
  private static ResolveResult[] toResults(@Nullable PsiElement resolve) {
    // A null element becomes an empty array, so callers never receive null.
    if (resolve == null) return ResolveResult.EMPTY_ARRAY;
    return new ResolveResult[] {new PsiElementResolveResult(resolve)};
  }
}
