/*
 * Represents one @value rule and hands its named parts to a processor: either its single
 * declaration, or each alias of its import clause. It reports an UNKNOWN context type and is
 * visited as an at-rule.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssNamedElement;
import com.intellij.psi.css.CssValueDeclaration;
import com.intellij.psi.css.CssValueImportedAlias;
import com.intellij.psi.css.CssValueRule;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * "@value name: text;" or "@value a, b as c from 'file';".
 */
public class CssValueRuleImpl extends CssElementImpl implements CssValueRule {
  CssValueRuleImpl() {
    super(CssElementTypes.CSS_VALUE_RULE);
  }

  /**
   * A declaration child wins: it is the only element processed and its result is returned, so the
   * import branch is never reached.
   */
  @Override
  public boolean processValueDeclaringElements(@NotNull Processor<? super CssNamedElement> processor) {
    CssValueDeclaration declaration = getChildOfType(CssValueDeclaration.class);
    if (declaration != null) {
      return processor.process(declaration);
    }
    PsiElement valueImport = findPsiChildByType(CssElementTypes.CSS_VALUE_IMPORT);
    // Each alias found anywhere under the import is passed on in tree order, since
    // findChildrenOfType searches all descendants and not just direct children.
    for (CssValueImportedAlias alias : PsiTreeUtil.findChildrenOfType(valueImport, CssValueImportedAlias.class)) {
      // Stops at the first false from the processor and returns false. Returning true means every
      // alias was processed.
      if (!processor.process(alias)) return false;
    }
    return true;
  }

  @NotNull
  @Override
  public CssContextType getType() {
    return CssContextType.UNKNOWN;
  }

  /**
   * Visited through visitAtRule, as other at-rules are, rather than through a method of its own.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitAtRule(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
