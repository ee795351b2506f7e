package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tag of a JSDoc comment, {@code @param {Type} name text}: its name is the tag name without the
 * {@code @}; the names of a {@code @param} tag refer to the parameters of the documented function.
 */
public class JSDocTagImpl extends ASTWrapperPsiElement implements JSDocTag {
  public JSDocTagImpl(@NotNull final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDocTag(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Nullable
  private ASTNode getNameNode() {
    // The first DOC_TAG_NAME child; null for a tag whose name is missing.
    return getNode().findChildByType(JSDocTokenTypes.DOC_TAG_NAME);
  }

  /**
   * The tag name, {@code param} of {@code @param}.
   */
  @Override
  @Nullable
  public String getName() {
    final ASTNode nameNode = getNameNode();
    if (nameNode == null) return null;
    final String text = nameNode.getText();
    // The @ is dropped when present, so @param gives param.
    return text.startsWith("@") ? text.substring(1) : text;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Only a leaf name token can take new text, so a tag without one cannot be renamed.
    if (!(nameNode instanceof LeafElement)) throw new IncorrectOperationException("Tag without a name: " + getText());
    ((LeafElement)nameNode).replaceWithText("@" + name);
    return this;
  }

  /**
   * The name written after the tag (and its type), if any.
   */
  @Override
  @Nullable
  public JSDocTagValue getValue() {
    final ASTNode value = getNode().findChildByType(JSDocTokenTypes.DOC_TAG_VALUE);
    return value != null ? (JSDocTagValue)value.getPsi() : null;
  }

  /**
   * The references to the parameters named by a {@code @param} tag, and those contributed for the
   * tag.
   */
  @Override
  @NotNull
  public PsiReference[] getReferences() {
    final PsiReference[] contributed = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    // Only @param names parameters; other tags keep just the contributed references.
    if (!"param".equals(getName())) return contributed;
    // Parameter references come before the contributed ones.
    return ArrayUtil.mergeArrays(JSDocParamReference.createReferences(this), contributed);
  }
}
