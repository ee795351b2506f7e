/*
 * Describes one import edge of the diagram. It holds the names on the source and target sides, an
 * optional pointer to the imported member, and the ES6ModuleDataNode the edge leads to. The names,
 * member pointer and target node are fixed at construction. The provider, icon and logical-import
 * flag can be set afterwards.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportedData {

  /**
   * Set to true in the constructor and changed only through setLogicalImport.
   */
  private boolean myLogicalImport;
  @NotNull private final String mySourceName;
  @NotNull private final String myTargetName;
  /**
   * Null when no member element is given. The target node is still required.
   */
  @Nullable private final SmartPsiElementPointer<PsiElement> myTargetMemberPointer;
  @NotNull private final ES6ModuleDataNode myTargetNode;
  /**
   * Stays null unless setProvider is called, so readers must handle a missing provider.
   */
  @Nullable private JSModuleConnectionProvider myProvider;
  @Nullable private Icon myIcon;

  public ImportedData(@NotNull String sourceName,
                      @NotNull String targetName,
                      @Nullable SmartPsiElementPointer<PsiElement> targetMemberPointer,
                      @NotNull ES6ModuleDataNode targetNode) {
    myLogicalImport = true;
    mySourceName = sourceName;
    myTargetName = targetName;
    myTargetMemberPointer = targetMemberPointer;
    myTargetNode = targetNode;
  }

  @NotNull
  public String getSourceName() {
    return mySourceName;
  }

  @NotNull
  public String getTargetName() {
    return myTargetName;
  }

  @Nullable
  public SmartPsiElementPointer<PsiElement> getTargetMemberPointer() {
    return myTargetMemberPointer;
  }

  @NotNull
  public ES6ModuleDataNode getTargetNode() {
    return myTargetNode;
  }

  @Nullable
  public JSModuleConnectionProvider getProvider() {
    return myProvider;
  }

  public void setProvider(@Nullable JSModuleConnectionProvider provider) {
    myProvider = provider;
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  public boolean isLogicalImport() {
    return myLogicalImport;
  }

  /**
   * Returns this object so the call can be chained straight after construction, for example new
   * ImportedData(...).setLogicalImport(false).
   */
  public ImportedData setLogicalImport(boolean logicalImport) {
    myLogicalImport = logicalImport;
    return this;
  }
}
