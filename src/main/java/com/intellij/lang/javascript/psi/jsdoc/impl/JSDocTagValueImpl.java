package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.util.ArrayUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The name written after a JSDoc tag, {@code Base} of {@code @extends Base} or {@code name} of
 * {@code @param {T} name}. After the tags that name a symbol it is a chain of references to the
 * symbol; {@code #member} is a member of the documented element.
 */
public class JSDocTagValueImpl extends ASTWrapperPsiElement implements JSDocTagValue {
  /**
   * The tags whose value names an existing symbol.
   */
  private static final Set<String> SYMBOL_TAGS = Set.of(
    "extends", "augments", "implements", "mixes", "lends", "memberOf", "memberof", "see", "link", "borrows", "fires", "throws",
    "exception");

  public JSDocTagValueImpl(@NotNull final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDocTagValue(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    final PsiReference[] contributed = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    final PsiElement parent = getParent();
    // A value outside a tag, or after a tag not in SYMBOL_TAGS, keeps only the contributed
    // references. The match is case-sensitive, hence both memberOf spellings.
    if (!(parent instanceof JSDocTag) || !SYMBOL_TAGS.contains(((JSDocTag)parent).getName())) return contributed;

    final String text = getText();
    // Only the first # splits the text, and the part before it gets no reference. For example,
    // Foo#bar refers to bar from offset 4, and #bar from offset 1.
    final int hash = text.indexOf('#');
    final boolean methodRef = hash >= 0;
    final String name = methodRef ? text.substring(hash + 1) : text;
    // A bare # or an empty value yields no reference set.
    if (name.isEmpty()) return contributed;
    final PsiReference[] references = new JSDocReferenceSet(this, name, methodRef ? hash + 1 : 0, methodRef).getReferences();
    return ArrayUtil.mergeArrays(references, contributed);
  }
}
