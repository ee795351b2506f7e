package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the members of a qualifier in TypeScript code. Import and export specifiers met among
 * the members are offered only when {@link #isSpecifierAcceptable} lets them through, so that
 * subclasses can keep, for example, only the specifiers that name types.
 */
public class TypeScriptQualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {

  @SuppressWarnings("unchecked")
  public TypeScriptQualifiedItemProcessor(@NotNull ResultSink sink, @Nullable PsiFile containingFile) {
    super((T)sink, containingFile);
  }

  /**
   * Passes the members of a class, interface or namespace to the processor, the way a qualified
   * reference to it sees them.
   *
   * @return false when the processor stopped the walk
   */
  public static boolean processNamespaceChildren(@NotNull PsiScopeProcessor processor,
                                                 @NotNull ResolveState state,
                                                 @Nullable PsiElement lastParent,
                                                 @NotNull PsiElement place,
                                                 @NotNull PsiElement namespace) {
    return namespace.processDeclarations(processor, state, lastParent, place);
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (element instanceof ES6ImportExportSpecifier && !isSpecifierAcceptable((ES6ImportExportSpecifier)element)) {
      return true;
    }
    return super.execute(element, state);
  }

  /**
   * Whether an import or export specifier found among the members is a result.
   */
  protected boolean isSpecifierAcceptable(final ES6ImportExportSpecifier specifier) {
    return true;
  }
}
