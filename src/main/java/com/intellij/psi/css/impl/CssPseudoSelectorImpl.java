/*
 * Shared base of pseudo-classes and pseudo-elements that reads the name, the function arguments
 * and the matching descriptors; the descriptors are looked up by name, so getDescriptors depends
 * on what getName returns.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssPseudoSelector;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A pseudo-class or pseudo-element: ':' or '::' and a name, or a function with arguments.
 */
public abstract class CssPseudoSelectorImpl extends CssSelectorSuffixImpl implements CssPseudoSelector {
  protected CssPseudoSelectorImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  protected CssPseudoSelectorImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public String getName() {
    // The stub is read first so the name is known without the syntax tree; for a functional form
    // like ':nth-child(2n)' the function supplies the name, and a plain ':hover' falls back to the
    // name token.
    CssNamedStub stub = getStub();
    if (stub != null) return stub.getName();
    CssFunction function = PsiTreeUtil.getChildOfType(this, CssFunction.class);
    if (function != null) return function.getName();
    return super.getName();
  }

  @Nullable
  @Override
  public CssTermList getArguments() {
    CssFunction function = PsiTreeUtil.getChildOfType(this, CssFunction.class);
    // Null for a pseudo selector written without parentheses, so callers must handle a missing
    // argument list.
    return function != null ? function.getValue() : null;
  }

  @NotNull
  @Override
  public Collection<? extends CssPseudoSelectorDescriptor> getDescriptors() {
    String name = getName();
    // With no name there is nothing to look up, so an empty list is returned rather than null.
    return name != null ? CssDescriptorsUtil.getPseudoSelectorDescriptors(name, this) : Collections.emptyList();
  }
}
