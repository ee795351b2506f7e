/*
 * Models one property declaration and reads its parts from its AST children: the name from the
 * tokens before the colon, the value from the CssTermList child, and the important flag from an
 * !important token. setImportant and setValue parse a fresh declaration from text in the same
 * language. setImportant replaces this whole element with it; setValue moves only its term list
 * across. Descriptor lookups and the hack and custom-property checks all depend on
 * getPropertyName.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "name: value [!important]". The stub keeps the property name.
 */
public class CssDeclarationImpl extends CssStubElement<CssNamedStub> implements CssDeclaration {
  public CssDeclarationImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssDeclarationImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * The text before the colon, without whitespace: a hack character such as '*' stays part of it.
   */
  @NotNull
  @Override
  public String getPropertyName() {
    // A stub name is preferred, so the name is available without the tree.
    CssNamedStub stub = getStub();
    if (stub != null && stub.getName() != null) return stub.getName();
    StringBuilder name = new StringBuilder();
    // Joins the text of each child up to the first colon or term list, skipping whitespace and
    // comments, so "* zoom: 1" gives "*zoom".
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // Stopping at the term list also ends the scan for a declaration that has no colon.
      if (child.getElementType() == CssElementTypes.CSS_COLON || child.getElementType() == CssElementTypes.CSS_TERM_LIST) break;
      if (child.getElementType() != CssElementTypes.CSS_WHITE_SPACE && !CssElementTypes.COMMENTS.contains(child.getElementType())) {
        name.append(child.getText());
      }
    }
    return name.toString();
  }

  @NotNull
  @Override
  public String getName() {
    return getPropertyName();
  }

  @Nullable
  @Override
  public PsiElement getPropertyNameElement() {
    // Prefers an identifier token and falls back to a hash token; null for any other shape.
    ASTNode name = getNode().findChildByType(CssElementTypes.CSS_IDENT);
    if (name == null) name = getNode().findChildByType(CssElementTypes.CSS_HASH);
    return name != null ? name.getPsi() : null;
  }

  @Nullable
  @Override
  public CssTermList getValue() {
    // Null when the value is absent, as in "color:".
    return PsiTreeUtil.getChildOfType(this, CssTermList.class);
  }

  @NotNull
  @Override
  public TextRange getValueTextRange() {
    CssTermList value = getValue();
    if (value != null) return value.getTextRange();
    // With no value, returns an empty range right after the colon, or at the end of the
    // declaration when there is no colon. If the colon ends at offset 16, the range is [16,16].
    ASTNode colon = getNode().findChildByType(CssElementTypes.CSS_COLON);
    int offset = colon != null ? colon.getTextRange().getEndOffset() : getTextRange().getEndOffset();
    return TextRange.create(offset, offset);
  }

  @NotNull
  @Override
  public TextRange getTrimmedValueTextRange() {
    CssTermList value = getValue();
    if (value == null) return getValueTextRange();
    TextRange range = value.getTextRange();
    String text = value.getText();
    // Trims whitespace from both ends of the value text. "  red " starting at offset 20 gives
    // start 2 and end 5, so the range is [22,25]. An all-whitespace value gives an empty range at
    // its end.
    int start = 0;
    int end = text.length();
    while (start < end && Character.isWhitespace(text.charAt(start))) start++;
    while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
    return TextRange.create(range.getStartOffset() + start, range.getStartOffset() + end);
  }

  @Override
  public boolean isImportant() {
    // True when any direct child is an !important token.
    return getNode().findChildByType(CssElementTypes.CSS_IMPORTANT) != null;
  }

  @Override
  public void setImportant(boolean important) throws IncorrectOperationException {
    // When the flag already matches, the PSI is left untouched.
    if (important == isImportant()) return;
    CssTermList value = getValue();
    // The declaration is rebuilt from the trimmed value text. replace swaps out this whole
    // element, so callers must fetch the new declaration from the tree afterwards.
    String text = value != null ? value.getText().trim() : "";
    CssDeclaration declaration = CssElementFactory.getInstance(getProject())
      .createDeclaration(getPropertyName(), important ? text + " !important" : text, getLanguage());
    replace(declaration);
  }

  @Override
  public boolean isCustomProperty() {
    // For example "--main-color" counts as a custom property.
    return getPropertyName().startsWith("--");
  }

  @Override
  public boolean isHack() {
    // CssUtil receives the full name, which keeps hack characters such as a leading '*'.
    return CssUtil.isHackPropertyName(getPropertyName());
  }

  @Override
  public void setValue(@NotNull String value) throws IncorrectOperationException {
    // The temporary declaration carries the same name and !important state, so only its term list
    // is moved into this element.
    CssDeclaration declaration = CssElementFactory.getInstance(getProject())
      .createDeclaration(getPropertyName(), isImportant() ? value + " !important" : value, getLanguage());
    CssTermList newValue = declaration.getValue();
    CssTermList oldValue = getValue();
    // When the parsed text yields no term list, nothing changes.
    if (newValue == null) return;
    if (oldValue != null) {
      oldValue.replace(newValue);
    }
    else {
      ASTNode colon = getNode().findChildByType(CssElementTypes.CSS_COLON);
      // With no old value, the new term list goes after the colon, or after the last child when
      // there is no colon.
      addAfter(newValue, colon != null ? colon.getPsi() : getLastChild());
    }
  }

  @Nullable
  @Override
  public CssPropertyDescriptor getDescriptor() {
    // The first descriptor, or null when there are none.
    return ContainerUtil.getFirstItem(getDescriptors());
  }

  @NotNull
  @Override
  public Collection<? extends CssPropertyDescriptor> getDescriptors() {
    // Descriptors are looked up by the property name, with this element as context.
    return CssDescriptorsUtil.getPropertyDescriptors(getPropertyName(), this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS visitors get visitCssDeclaration; others get visitElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
