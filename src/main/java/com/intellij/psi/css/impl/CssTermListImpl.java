/*
 * Term list element that exposes its terms and matches them against value descriptors, keeping one
 * match result per descriptor cached on the element.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueMatchData;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorMapper;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The terms of a value.
 */
public class CssTermListImpl extends CssElementImpl implements CssTermList {
  CssTermListImpl() {
    super(CssElementTypes.CSS_TERM_LIST);
  }

  @NotNull
  @Override
  public CssTerm[] getTerms() {
    CssTerm[] terms = PsiTreeUtil.getChildrenOfType(this, CssTerm.class);
    // getChildrenOfType yields null when there are no terms, so the shared empty array is returned
    // instead.
    return terms != null ? terms : CssTerm.TERMS_EMPTY_ARRAY;
  }

  /**
   * Results are kept until the value changes, one per grammar.
   */
  @NotNull
  @Override
  public CssValueMatchData matchWithValueDescriptor(@NotNull CssValueDescriptor valueDescriptor) {
    // The map depends on this element, so every stored result is dropped and recomputed after the
    // value changes.
    Map<CssValueDescriptor, CssValueMatchData> cache = CachedValuesManager.getCachedValue(
      this, () -> CachedValueProvider.Result.create(new ConcurrentHashMap<>(), this));
    // computeIfAbsent runs the mapping at most once per descriptor for each cached map, even
    // across threads; the mapping must not update this same map, which ConcurrentHashMap forbids
    // inside computeIfAbsent.
    return cache.computeIfAbsent(valueDescriptor, descriptor -> new CssValueDescriptorMapper(this).mapValue(descriptor));
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssTermList(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
