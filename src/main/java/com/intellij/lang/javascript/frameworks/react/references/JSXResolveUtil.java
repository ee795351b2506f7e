/*
 * Static helpers that back JSXNamespaceReference and look up JSX tag qualifiers. Top-level names
 * are first resolved locally, and TypeScript imports are tried only when that fails. Nested names
 * are found inside the qualifier's expanded results, by declaration lookup when the qualifier is
 * this and by an ES6 resolver otherwise. The two reference getters pick the first namespace
 * qualifier on a tag, falling back to the literal's own poly-variant reference.
 */
package com.intellij.lang.javascript.frameworks.react.references;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.resolve.JSQualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXResolveUtil {

  @NotNull
  public static Collection<? extends PsiElement> resolveTopLevelName(@NotNull PsiElement context, @NotNull String name) {
    // TS declaration could be unavailable in the current file
    final PsiElement resolveResult = JSStubBasedPsiTreeUtil.resolveLocally(name, context);
    // The TypeScript import lookup runs only when local resolution found nothing and the file is
    // TypeScript; otherwise the result holds zero or one element.
    if (resolveResult == null && DialectDetector.isTypeScript(context)) {
      JSTypeResolveResult typeResolveResult = TypeScriptImportHandler.getInstance().resolveName(name, context);
      return typeResolveResult.getElements();
    }
    else return ContainerUtil.createMaybeSingletonList(resolveResult);
  }

  @NotNull
  public static Collection<PsiElement> resolveNestedName(@NotNull PsiElement context,
                                                         @NotNull String name,
                                                         @NotNull Collection<? extends PsiElement> resolveResults,
                                                         @NotNull JSXNamespaceReference parent) {
    // Under a this qualifier, each resolved scope is searched for declarations of the name,
    // keeping only valid results with a non-null element.
    if (parent.isThisQualifier()) {
      return resolveResults.stream()
        .flatMap(scope -> {
          final ResolveResult[] result = JSQualifiedNameResolver.processDeclarationsForScope(name, scope, false);
          return Stream.of(result);
        })
        .filter(ResolveResult::isValidResult)
        .map(ResolveResult::getElement)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    }
    else {
      // Otherwise a resolver built for the context looks up local elements of that name among the
      // qualifier's results.
      JSQualifiedNameResolver resolver = ES6PsiUtil.createResolver(context);
      return resolver.getLocalElements(name, resolveResults, true);
    }
  }

  @NotNull
  public static Collection<PsiElement> expandReferenceElements(@NotNull PsiElement context,
                                                               @NotNull JSXNamespaceReference reference) {
    // Resolves the qualifier first; if it finds nothing, the expansion step is skipped and the
    // result is empty.
    final Collection<PsiElement> resolveResults = JSResolveResult.resolveReference(reference);
    if (resolveResults.isEmpty()) return ContainerUtil.emptyList();
    return ES6PsiUtil.expandElements(context, resolveResults);
  }

  @Nullable
  public static PsiPolyVariantReference getTopLevelReference(@NotNull JSXmlLiteralExpression xmlLiteral) {
    PsiReference reference = xmlLiteral.getReference();
    // Prefers the tag's first namespace qualifier reference; if there is none, it uses the
    // literal's own reference when that is poly-variant, else null.
    return ObjectUtils.coalesce(getFirstQualifierReference(xmlLiteral), ObjectUtils.tryCast(reference, PsiPolyVariantReference.class));
  }

  @Nullable
  public static JSXNamespaceReference getFirstQualifierReference(@NotNull XmlTag tag) {
    PsiReference[] references = tag.getReferences();
    if (references.length == 0) return null;
    for (PsiReference reference : references) {
      // Returns the first namespace reference in the tag's reference order.
      if (reference instanceof JSXNamespaceReference) return ((JSXNamespaceReference)reference);
    }
    return null;
  }
}
