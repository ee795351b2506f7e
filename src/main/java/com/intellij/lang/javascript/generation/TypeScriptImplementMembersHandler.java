/*
 * Drives the implement-members chooser for TypeScript. It collects unimplemented members of the
 * supported kinds and offers an "implement abstract" checkbox for abstract classes. It builds a
 * TypeScriptImplementMembersFix whose abstract flag comes from the checkbox when the dialog is
 * shown interactively. Otherwise the flag comes from the constructor argument.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMembersFix;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class TypeScriptImplementMembersHandler extends BaseJSGenerateHandler {
  /**
   * The constructor-supplied flag; the no-argument constructor sets it false. It is used only when
   * the dialog is skipped or in unit-test mode.
   */
  private final boolean myImplementAbstract;
  /**
   * Set only when getOptionsComponent builds the checkbox, so it stays null for non-abstract
   * targets.
   */
  private JCheckBox myImplementAbstractOptionBox;

  public TypeScriptImplementMembersHandler() {
    myImplementAbstract = false;
  }

  public TypeScriptImplementMembersHandler(boolean skipMemberChooserDialog,
                                           ElementsToSelect selectAllElements,
                                           boolean implementAbstract) {
    super(skipMemberChooserDialog, selectAllElements);
    myImplementAbstract = implementAbstract;
  }

  @Override
  protected void collectCandidates(PsiElement clazz, Collection<JSChooserElementNode> candidates) {
    // Only functions, fields, properties, index signatures and local implicit elements become
    // candidates.
    TypeScriptImplementMemberUtil.addUnimplementedMemberCandidates(clazz, candidates, k -> k instanceof JSFunction ||
                                                                                           k instanceof JSField ||
                                                                                           k instanceof JSProperty ||
                                                                                           k instanceof TypeScriptIndexSignature ||
                                                                                           k instanceof JSLocalImplicitElementImpl);
  }

  @Override
  @Nullable
  protected JComponent getOptionsComponent(PsiElement jsClass, Collection<JSChooserElementNode> candidates) {
    // The checkbox appears only for a JSClass marked abstract; other targets get no options panel.
    if (!(jsClass instanceof JSClass)) {
      return null;
    }
    if (!TypeScriptPsiUtil.isAbstractElement((JSClass)jsClass)) {
      return null;
    }

    myImplementAbstractOptionBox = new JCheckBox("Implement members abstract", myImplementAbstract);
    myImplementAbstractOptionBox.setFocusable(false);
    myImplementAbstractOptionBox.setMnemonic('A');
    return myImplementAbstractOptionBox;
  }

  @Override
  protected String getTitleKey() {
    return "members.to.implement.chooser.title";
  }

  @Override
  protected String getNoCandidatesMessage() {
    return JSBundle.message("no.members.to.implement");
  }

  @Override
  protected BaseCreateMembersFix createFix(PsiElement clazz) {
    // In interactive mode the checkbox decides, and a missing checkbox means false. In skip or
    // test mode the constructor flag counts only for an abstract JSClass.
    boolean implementAbstract =
      !mySkipMemberChooserDialog && !ApplicationManager.getApplication().isUnitTestMode() ?
      myImplementAbstractOptionBox != null && myImplementAbstractOptionBox.isSelected() :
      myImplementAbstract && clazz instanceof JSClass && TypeScriptPsiUtil.isAbstractElement((JSClass)clazz);
    return new TypeScriptImplementMembersFix(clazz, implementAbstract);
  }

  @Override
  protected String getProductivityFeatureId() {
    return "codeassists.overrideimplement";
  }
}
