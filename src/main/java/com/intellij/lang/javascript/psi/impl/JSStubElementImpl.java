package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the JavaScript elements that may keep a stub. Children are looked up through the stub
 * when there is one and through the tree otherwise; visitors get visitJSElement unless a subclass
 * dispatches to a more specific method.
 */
public class JSStubElementImpl<T extends StubElement> extends StubBasedPsiElementBase<T> implements JSElement {
  public JSStubElementImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSStubElementImpl(@NotNull final T stub, @NotNull final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // A JSElementVisitor gets the JavaScript callback. Any other visitor falls back to
    // visitElement, so platform visitors still see the element.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSElement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public Language getLanguage() {
    // The language is worked out for each element by the dialect detector, so one element class
    // serves several dialects.
    return DialectDetector.calculateJSLanguage(this);
  }

  @Override
  public PsiElement addBefore(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    return JSChangeUtil.doAddBefore(this, element, anchor);
  }

  @Override
  public PsiElement addAfter(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    return JSChangeUtil.doAddAfter(this, element, anchor);
  }

  @Override
  public PsiElement replace(@NotNull final PsiElement newElement) throws IncorrectOperationException {
    return JSElementImpl.replaceInParent(this, newElement);
  }

  /**
   * The use scope the platform gives the element, for subclasses that widen or narrow it only in
   * some cases.
   */
  @NotNull
  public SearchScope getDefaultUseScope() {
    // This calls the superclass directly, so a subclass that overrides getUseScope can fall back
    // to the platform scope without calling itself.
    return super.getUseScope();
  }

  /**
   * Called when something under the element changed; drops what was computed from the subtree.
   */
  public void subtreeChanged() {
    clearCaches();
  }

  /**
   * Drops values computed from the subtree. This level computes nothing; subclasses with caches
   * extend it.
   */
  public void clearCaches() {
  }

  /**
   * The icon of a member: the given icon with the static and the final marks laid over it when
   * they apply.
   */
  @NotNull
  public static Icon blendFlags(@NotNull final Icon icon, final boolean isStatic, final boolean isFinal) {
    // When no mark applies, the icon itself is returned and no layered icon is built.
    if (!isStatic && !isFinal) return icon;
    // There are three layers: 0 holds the base icon, 1 the static mark and 2 the final mark. A
    // layer that is not set stays empty.
    final LayeredIcon layeredIcon = new LayeredIcon(3);
    layeredIcon.setIcon(icon, 0);
    if (isStatic) layeredIcon.setIcon(AllIcons.Nodes.StaticMark, 1);
    if (isFinal) layeredIcon.setIcon(AllIcons.Nodes.FinalMark, 2);
    return layeredIcon;
  }

  @Override
  public String toString() {
    final String name = getClass().getSimpleName();
    // For example "JSVariableImpl" gives "JSVariable". A name without the suffix is returned
    // unchanged.
    return name.endsWith("Impl") ? name.substring(0, name.length() - "Impl".length()) : name;
  }
}
