package com.intellij.lang.typescript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleReferenceStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The module of an import: require("module").
 */
public interface TypeScriptExternalModuleReference extends JSElement, StubBasedPsiElement<TypeScriptExternalModuleReferenceStub> {
  /**
   * The text of the module name as written, without quotes.
   */
  @Nullable
  String getReferenceText();

  /**
   * The string literal node of the module name, or null when the reference has none.
   */
  @Nullable
  ASTNode findReferenceNode();

  /**
   * The modules the reference leads to.
   */
  @NotNull
  Collection<PsiElement> multiResolve();
}
