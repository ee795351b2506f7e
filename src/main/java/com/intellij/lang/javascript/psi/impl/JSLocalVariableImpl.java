/*
 * PSI element for a locally declared JavaScript variable. It sends JS visitors to their
 * local-variable hook, reports itself as local, and limits usage search to the enclosing function
 * or file. It also supplies a variable icon and a type element.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.ActionScriptPsiImplUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSLocalVariableImpl extends JSVariableBaseImpl<JSVariableStub<JSVariable>, JSVariable> implements JSLocalVariable {
 public JSLocalVariableImpl(final ASTNode node) {
  super(node);
 }

 /**
  * JS-aware visitors get the specific callback; any other visitor falls back to the generic
  * visitElement.
  */
 @Override
 public void accept(@NotNull final PsiElementVisitor visitor){
  if (visitor instanceof JSElementVisitor) {
   ((JSElementVisitor)visitor).visitJSLocalVariable(this);
  }
  else {
   visitor.visitElement(this);
  }
 }

 @Override
 public boolean isLocal() {
  return true;
 }

 /**
  * Usages are searched only inside the nearest enclosing function. A variable with no enclosing
  * function, such as one at top level, is searched in the whole containing file instead.
  */
 @NotNull
 public SearchScope getUseScope() {
  PsiElement fun = PsiTreeUtil.getParentOfType(this, JSFunction.class);

  if (fun == null) fun = getContainingFile();
  return new LocalSearchScope(fun);
 }

 /**
  * The variable icon is blended with the const state. The package-local access icon is given as
  * the visibility marker, and the flags decide whether it is shown.
  */
 public Icon getIcon(int flags) {
  Icon fileIcon = PlatformIcons.VARIABLE_ICON;

  return ElementBase.iconWithVisibilityIfNeeded(
    flags,
    blendFlags(fileIcon, false, isConst()),
    JSAttributeList.AccessType.PACKAGE_LOCAL.getIcon()
  );
 }

 public PsiElement getTypeElement() {
  return ActionScriptPsiImplUtil.getTypeElementFromDeclaration(this);
 }
}
