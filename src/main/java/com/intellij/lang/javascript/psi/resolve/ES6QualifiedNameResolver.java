/*
 * Resolves the first segment of a qualified name for ES6 code. Declarations reachable locally from
 * the context element are tried first. Only when none match, and global resolution was requested
 * at construction, is the name looked up globally. Names carrying the module prefix are resolved
 * as JSDoc module references from the same context.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ES6QualifiedNameResolver extends JSQualifiedNameResolver {
  /**
   * Set once at construction; when false, a name with no local match resolves to an empty
   * collection.
   */
  private final boolean myResolveGlobals;

  public ES6QualifiedNameResolver(@NotNull PsiElement context) {
    this(context, false);
  }

  public ES6QualifiedNameResolver(@NotNull PsiElement context, boolean acceptObjectScopes) {
    this(context, acceptObjectScopes, false);
  }

  public ES6QualifiedNameResolver(@NotNull PsiElement context, boolean acceptObjectScopes, boolean resolveGlobals) {
    super(context, acceptObjectScopes);
    myResolveGlobals = resolveGlobals;
  }

  @NotNull
  @Override
  protected JSQualifiedNameResolver createNestedResolver(@NotNull PsiElement newContext) {
    // The two-argument constructor is used, so the nested resolver keeps the object-scope flag but
    // always has myResolveGlobals reset to false.
    return new ES6QualifiedNameResolver(newContext, myAcceptableObjectScope);
  }

  @NotNull
  @Override
  protected Collection<PsiElement> getTopLevelForModulePrefix(@NotNull String name) {
    // Drops the first seven characters by length alone, so "module:foo/bar" becomes "foo/bar"; a
    // name shorter than the prefix makes substring throw.
    String moduleNameWithoutPrefix = name.substring("module:".length());
    return CommonJSUtil.resolveJSDocCommentModules(myContext, moduleNameWithoutPrefix);
  }

  @NotNull
  @Override
  public Collection<PsiElement> getTopLevelElementsWalkUp(@NotNull String topLevelName, boolean isQualifier) {

    // Local results win outright: any non-empty list is returned without consulting globals.
    final List<PsiElement> elements = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(topLevelName, myContext);
    if (!elements.isEmpty()) {
      return elements;
    }

    if (myResolveGlobals) {
      // The global lookup starts from the export scope when one exists, falling back to the
      // context element itself when that scope is null.
      final PsiElement moduleScope = ES6PsiUtil.getNonStrictExportScope(myContext);

      final ResolveResult[] results =
        JSReferenceExpressionResolver.resolveGlobalReference(topLevelName, moduleScope == null ? myContext : moduleScope, false);
      return JSResolveResult.toElements(results, true);
    }
    return ContainerUtil.emptyList();
  }
}
