package com.intellij.lang.javascript.nashorn.resolve;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves references in Nashorn scripts. Java packages and classes reached through a package path
 * ({@code java.util.ArrayList}, {@code Packages.com.acme.Tool}) are looked up by the engine at run
 * time, so such a reference that nothing declares counts as resolved to itself.
 */
public class NashornJSReferenceExpressionResolver extends JSReferenceExpressionResolver {
  /**
   * Leftmost names of a path that leads into Java packages. A path starting with any other name is
   * not treated as Java.
   */
  private static final Set<String> PACKAGE_ROOTS = ContainerUtil.newHashSet("Packages", "java", "javax", "javafx", "com", "org", "edu", "net", "jdk");

  public NashornJSReferenceExpressionResolver(@NotNull JSReferenceExpressionImpl expression, boolean ignorePerformanceLimits) {
    super(expression, ignorePerformanceLimits);
  }

  @NotNull
  @Override
  public ResolveResult[] resolve(@NotNull JSReferenceExpressionImpl expression, boolean incompleteCode) {
    ResolveResult[] results = super.resolve(expression, incompleteCode);
    // Only for an unresolved, qualified reference, so a bare name such as java keeps whatever the
    // base resolve gave.
    if (results.length == 0 && myQualifier != null && isJavaPackagePath(expression)) {
      return dummyResult(expression);
    }
    return results;
  }

  private static boolean isJavaPackagePath(@NotNull JSReferenceExpression expression) {
    JSExpression current = expression;
    // Walks to the leftmost name of the chain: for java.util.ArrayList that is java. A chain that
    // starts with a call or another non-reference expression is not a package path.
    while (current instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)current).getQualifier();
      if (qualifier == null) {
        return PACKAGE_ROOTS.contains(((JSReferenceExpression)current).getReferenceName());
      }
      current = qualifier;
    }
    return false;
  }
}
