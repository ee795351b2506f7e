/*
 * Argument list of an E4X filter query that takes part in declaration lookup. When a
 * SinkResolveProcessor walks through it, the processor is flagged as having met an XML literal.
 * The normal argument-list processing then runs unchanged.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.e4x.JSE4XFilterQueryArgumentList;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.NotNull;

public class JSE4XFilterQueryArgumentListImpl
    extends JSArgumentListImpl
    implements JSE4XFilterQueryArgumentList {

  public JSE4XFilterQueryArgumentListImpl() {
    super(JSElementTypes.E4X_FILTER_QUERY_ARGUMENT_LIST);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Other processor types pass through without the flag.
    if (processor instanceof SinkResolveProcessor) {
      ((SinkResolveProcessor)processor).setEncounteredXmlLiteral(true);
    }
    // The flag is set before delegating, so the processor holds it while the parent walks the
    // declarations; the parent's result decides whether resolution continues.
    return super.processDeclarations(processor, state, lastParent, place);
  }
}
