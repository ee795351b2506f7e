/*
 * Resolves a type or object name, as written at a PSI element, to the elements it refers to and
 * the name to report for it. All access goes through one shared instance, and the protected
 * constructor leaves room for subclasses. Each public resolve method ends in resolveName, which
 * runs an ES6 qualified-name lookup from the element and wraps the outcome in a
 * JSTypeResolveResult. When the first match is a variable in the same file, the name may be
 * replaced by that variable's qualified name or by its unquoted initializer text. The import hooks
 * do nothing: one returns null and the other returns true.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImportHandler {
  private static final JSImportHandler INSTANCE = new JSImportHandler();

  protected JSImportHandler() {
  }

  public static JSImportHandler getInstance() {
    return INSTANCE;
  }

  public String getQualifiedNameResolvedType(@NotNull String s, @NotNull PsiElement expression) {
    // resolveMainElementName here ignores its context argument, so this is simply the qualified
    // name produced by resolveName.
    return resolveMainElementName(s, expression, JSContext.UNKNOWN).getQualifiedName();
  }

  @NotNull
  public Collection<? extends PsiElement> resolveObjectOrTypeName(@NotNull final String s, @NotNull final PsiElement expression) {
    return resolveName(s, expression).getElements();
  }

  public JSTypeResolveResult resolveMainElementName(@NotNull final String s, @NotNull final PsiElement expression, @NotNull JSContext jsContext) {
    return resolveName(s, expression);
  }

  public JSTypeResolveResult resolveTypeName(@NotNull final String s, @NotNull final PsiElement expression) {
    return resolveName(s, expression);
  }

  @NotNull
  public JSTypeResolveResult resolveName(@NotNull String s, @NotNull PsiElement expression) {
    // An element outside any file has nowhere to search from, so the name comes back unchanged
    // with no elements.
    if (expression.getContainingFile() == null) {
      return new JSTypeResolveResult(s, null);
    }

    final Collection<PsiElement> qualifiedNameReferences = new ES6QualifiedNameResolver(expression, false, true).resolveQualifiedName(s);

    if (qualifiedNameReferences.isEmpty()) {
      return new JSTypeResolveResult(s, null);
    }

    // Only the first match decides whether the name is rewritten; the full list of matches is
    // still returned.
    final PsiElement qualifiedNameReference = ContainerUtil.getFirstItem(qualifiedNameReferences);

    if (qualifiedNameReference instanceof JSVariable && expression.getContainingFile() == qualifiedNameReference.getContainingFile()) {
      final String qualifiedName = ((JSVariable)qualifiedNameReference).getQualifiedName();

      if (qualifiedName != null) {
        s = qualifiedName;
      }

      final String literalText = ((JSVariable)qualifiedNameReference).getLiteralOrReferenceInitializerText();

      if (literalText != null && !StringUtil.isQuotedString(literalText)) {
        // the initializer text names the type unless its qualifier resolves to a local element
        boolean checkUseLiteralsForType = true;
        // Example: for an initializer of ns.Bar, dotIndex is 2 and "ns" is resolved locally from
        // the variable. If it resolves, the literal is rejected; if not, the result name becomes
        // ns.Bar.
        final int dotIndex = literalText.indexOf('.');
        // Text without a dot, or starting with one, is used as the type name directly.
        if (dotIndex > 0) {
          final PsiElement resolvedQualifier = JSStubBasedPsiTreeUtil.resolveLocally(literalText.substring(0, dotIndex), qualifiedNameReference);
          checkUseLiteralsForType = resolvedQualifier == null;
        }

        if (checkUseLiteralsForType) {
          return new JSTypeResolveResult(literalText, qualifiedNameReferences);
        }
      }
    }

    // Reached when the match is not a same-file variable or the literal was rejected; the name is
    // the variable's qualified name when one exists, otherwise the input.
    return new JSTypeResolveResult(s, qualifiedNameReferences);
  }

  @Nullable
  public JSImportedElementResolveResult resolveTypeNameUsingImports(@NotNull JSReferenceExpression expr) {
    return null;
  }

  public boolean importClass(PsiScopeProcessor processor, PsiNamedElement parent) {
    return true;
  }
}
