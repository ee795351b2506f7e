/*
 * Models one module in the dependency diagram. A node is either backed by a pointer to its file or
 * identified only by a name, in which case the file pointer is null. Imports are recorded through
 * dependsOn in a multimap keyed by the importing element, so one source can hold several
 * ImportedData entries that each lead to another node. Exports accumulate in a list. The in-scope
 * flag starts false and can only be switched on.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ModuleDataNode {
  @Nullable
  private final SmartPsiElementPointer<PsiFile> myFilePointer;
  @NotNull private String myName;
  @NotNull private final MultiMap<SmartPsiElementPointer<PsiElement>, ImportedData> myDependsMap;
  @NotNull private final List<SmartPsiElementPointer<JSNamedElement>> myExportedData;
  private boolean myInScope;

  public ES6ModuleDataNode(@NotNull SmartPsiElementPointer<PsiFile> filePointer) {
    myFilePointer = filePointer;
    // The name comes from the pointer's containing file. When that file cannot be resolved, the
    // name falls back to an empty string.
    myName = filePointer.getContainingFile()!= null ? filePointer.getContainingFile().getName() : "";
    myDependsMap = new MultiMap<>();
    myExportedData = new ArrayList<>();
  }
  public ES6ModuleDataNode(@NotNull String name) {
    myFilePointer = null;
    myName = name;
    myDependsMap = new MultiMap<>();
    myExportedData = new ArrayList<>();

  }

  /**
   * Duplicate sources are not merged away. Each call adds one more value under the same key.
   */
  public void dependsOn(@NotNull SmartPsiElementPointer<PsiElement> source, @NotNull ImportedData target) {
    myDependsMap.putValue(source, target);
  }

  public void exports(@NotNull SmartPsiElementPointer<JSNamedElement> pointer) {
    myExportedData.add(pointer);
  }

  @Nullable
  public SmartPsiElementPointer<PsiFile> getFilePointer() {
    return myFilePointer;
  }

  @NotNull
  public MultiMap<SmartPsiElementPointer<PsiElement>, ImportedData> getDependsMap() {
    // Returns the internal map itself, not a copy, so callers' changes are seen by this node.
    return myDependsMap;
  }

  public boolean isInScope() {
    return myInScope;
  }

  public void inScope() {
    myInScope = true;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }
}
