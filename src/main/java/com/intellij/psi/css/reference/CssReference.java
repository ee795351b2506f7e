package com.intellij.psi.css.reference;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.psi.PsiReference;

/**
 * A reference made by the CSS support, with its own message when it resolves to nothing.
 */
public interface CssReference extends PsiReference, EmptyResolveMessageProvider {
}
