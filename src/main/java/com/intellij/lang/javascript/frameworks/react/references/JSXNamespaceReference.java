/*
 * Resolves one dot-separated segment of a JSX tag name such as Foo.Bar, built by
 * JSXNamespaceReferenceSet. The first segment resolves either the literal this to the enclosing
 * class or a top-level name through JSXResolveUtil, with import and export specifiers followed to
 * their targets. Each later segment resolves only through its qualifier, which must itself be a
 * JSXNamespaceReference. Its results are expanded and searched for the segment's name. Renaming
 * rebuilds the whole dotted name and writes it back to the tag.
 */
package com.intellij.lang.javascript.frameworks.react.references;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSReferenceSetElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("NullableProblems")
public class JSXNamespaceReference extends JSReferenceSetElement {

  private static final String THIS_QUALIFIER = "this";

  public JSXNamespaceReference(@NotNull JSReferenceSet set,
                               @NotNull String canonicalText,
                               @NotNull TextRange range) {
    super(set, canonicalText, range);
  }

  @NotNull
  @Override
  protected ResolveResult[] doResolve() {
    PsiElement element = getElement();
    // The primary reference is the first segment, with no qualifier before it.
    if (isPrimary()) {
      if (THIS_QUALIFIER.equals(myCanonicalText)) {
        final JSClass context = JSResolveUtil.getClassOfContext(element);
        // Gives an empty result when the element is not inside a class.
        return JSResolveResult.toResolveResults(ContainerUtil.createMaybeSingletonList(context));
      }
      else {
        Collection<? extends PsiElement> result = JSXResolveUtil.resolveTopLevelName(element, myCanonicalText);
        if (result.isEmpty()) {
          return ResolveResult.EMPTY_ARRAY;
        }
        else {
          // Each found element that is a specifier with targets yields one result per target,
          // pointing at the target while keeping the specifier and any problem key; any other
          // element yields itself.
          return result.stream()
            .flatMap(el -> {
              if (el instanceof JSElement) {
                ResolveResult[] specifiers = ResolveResultSink.resolveImportExportSpecifiers(el);
                if (specifiers != null && specifiers.length > 0) {
                  return StreamEx.of(specifiers).map(e -> {
                    String problemKey = e instanceof JSResolveResult ? ((JSResolveResult)e).getResolveProblemKey() : null;
                    return new JSResolveResult(e.getElement(), (JSElement)el, problemKey);
                  });
                }
              }
              return StreamEx.of(new JSResolveResult(el));
            })
            .toArray(ResolveResult[]::new);
        }
      }
    }
    else {
      final PsiReference qualifier = getQualifier();
      // A later segment resolves only through a qualifier of this same kind; anything else gives
      // no results.
      if (!(qualifier instanceof JSXNamespaceReference)) {
        return ResolveResult.EMPTY_ARRAY;
      }

      final JSXNamespaceReference parent = (JSXNamespaceReference)qualifier;
      // What the qualifier resolves to, expanded, is the scope this segment is looked up in; if
      // the qualifier resolves to nothing, neither does this segment.
      final Collection<PsiElement> resolveResults = JSXResolveUtil.expandReferenceElements(element, parent);
      if (resolveResults.isEmpty()) return ResolveResult.EMPTY_ARRAY;

      return JSResolveResult.toResolveResults(
        resolveSpecifiers(JSXResolveUtil.resolveNestedName(element, myCanonicalText, resolveResults, parent)));
    }
  }

  @NotNull
  private static Collection<PsiElement> resolveSpecifiers(@NotNull Collection<? extends PsiElement> candidates) {
    return candidates.stream().flatMap(el -> {
      if (el instanceof ES6ImportSpecifier) {
        ES6ImportSpecifier specifier = (ES6ImportSpecifier)el;
        return JSResolveResult.toElements(specifier.resolveOverAliases()).stream();
      }
      return Stream.of(el);
    }).collect(Collectors.toList());
  }

  public boolean isThisQualifier() {
    // True only for a first segment whose text is exactly this.
    return isPrimary() && THIS_QUALIFIER.equals(getCanonicalText());
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // The this segment is never renamed, and null is returned.
    if (THIS_QUALIFIER.equals(myCanonicalText)) return null;
    // Rebuilds the qualifier from every segment, putting the new name in place of this one;
    // segments a and b with b renamed to c give a.c.
    String newName = StringUtil.join(getSet().getReferences(), reference -> reference == this
                                                                ? newElementName
                                                                : reference.getCanonicalText(), ".");

    final PsiElement element = getElement();
    if (!(element instanceof XmlTag)) return null;
    // The tag's local name is appended after the rebuilt qualifier and a dot, and the tag is
    // renamed to the result.
    String oldQualifiedName = newName + "." + ((XmlTag)element).getLocalName();
    return ((XmlTag)element).setName(oldQualifiedName);
  }
}
