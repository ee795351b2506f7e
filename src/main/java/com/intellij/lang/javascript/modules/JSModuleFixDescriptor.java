package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an import quick fix needs to know about one module that can satisfy an unresolved name: the
 * module path to write, the module file, the imported name and, for a reference like
 * {@code a.b.c}, the tail words after the first one.
 */
public class JSModuleFixDescriptor {
  @NotNull private final ModuleFixCreator.ModuleType myModuleType;
  @NotNull private final String myFromPath;
  @NotNull private final VirtualFile myFromFile;
  @NotNull private final String myFirstWordInFile;
  @Nullable private final String myFirstWordInExportsName;

  /**
   * These fields are set after construction and are copied by the copy constructor.
   */
  @Nullable private String[] myTail;
  @Nullable private SmartPsiElementPointer<? extends PsiElement> myTailElement;
  private boolean myDefaultExport;
  private boolean myModuleElementIsMissing;
  private boolean myIsFlowType;
  /**
   * Null until setImportType is called, and there is no way to reset it to null afterwards.
   */
  @Nullable private ES6ImportPsiUtil.ImportExportType myImportType;

  /**
   * @param fromPath                the module name written into the import
   * @param fromFile                the module file
   * @param firstWordInFile         the name the module is imported under
   * @param firstWordInExportsName  the name of the member inside the exports of the module, if the reference is to
   *                                a member and not the whole module
   */
  public JSModuleFixDescriptor(@NotNull ModuleFixCreator.ModuleType moduleType,
                               @NotNull String fromPath,
                               @NotNull VirtualFile fromFile,
                               @NotNull String firstWordInFile,
                               @Nullable String firstWordInExportsName) {
    myModuleType = moduleType;
    myFromPath = fromPath;
    myFromFile = fromFile;
    myFirstWordInFile = firstWordInFile;
    myFirstWordInExportsName = firstWordInExportsName;
  }

  /**
   * Copies every field. The tail array and the pointer are shared by reference, so changing an
   * element of one descriptor's tail array also changes the other's.
   */
  public JSModuleFixDescriptor(@NotNull JSModuleFixDescriptor other) {
    this(other.myModuleType, other.myFromPath, other.myFromFile, other.myFirstWordInFile, other.myFirstWordInExportsName);
    myTail = other.myTail;
    myTailElement = other.myTailElement;
    myDefaultExport = other.myDefaultExport;
    myModuleElementIsMissing = other.myModuleElementIsMissing;
    myIsFlowType = other.myIsFlowType;
    myImportType = other.myImportType;
  }

  /**
   * Sets the tail words of the reference and the element they end at; returns this descriptor.
   */
  @NotNull
  public JSModuleFixDescriptor withTail(@Nullable SmartPsiElementPointer<? extends PsiElement> tailElement, String... tail) {
    // Called with only a pointer, the varargs give an empty tail, not null. The fix treats an
    // empty tail the same as no tail.
    myTailElement = tailElement;
    myTail = tail;
    return this;
  }

  @NotNull
  public ModuleFixCreator.ModuleType getModuleType() {
    return myModuleType;
  }

  @NotNull
  public String getFromPath() {
    return myFromPath;
  }

  @NotNull
  public VirtualFile getFromFile() {
    return myFromFile;
  }

  @NotNull
  public String getFirstWordInFile() {
    return myFirstWordInFile;
  }

  @Nullable
  public String getFirstWordInExportsName() {
    return myFirstWordInExportsName;
  }

  @Nullable
  public String[] getTail() {
    return myTail;
  }

  @Nullable
  public SmartPsiElementPointer<? extends PsiElement> getTailElement() {
    return myTailElement;
  }

  public boolean isDefaultExport() {
    return myDefaultExport;
  }

  public void setDefaultExport(boolean defaultExport) {
    myDefaultExport = defaultExport;
  }

  /**
   * Marks that the name is a member of the module exports and not the module itself, so the import
   * has to reach into the exports.
   */
  public void moduleElementIsMissing() {
    // Only ever set, never cleared; a descriptor that needs the flag cleared must be created anew.
    myModuleElementIsMissing = true;
  }

  public boolean isModuleElementIsMissing() {
    return myModuleElementIsMissing;
  }

  public boolean isFlowType() {
    return myIsFlowType;
  }

  public void setIsFlowType(boolean isFlowType) {
    myIsFlowType = isFlowType;
  }

  /**
   * The import form chosen by the caller; null lets the fix choose from the export kind.
   */
  @Nullable
  public ES6ImportPsiUtil.ImportExportType getImportType() {
    return myImportType;
  }

  public void setImportType(@NotNull ES6ImportPsiUtil.ImportExportType importType) {
    myImportType = importType;
  }

  @Override
  public String toString() {
    // The module type, the path, and then the imported name in parentheses.
    return myModuleType + ": " + myFromPath + " (" + myFirstWordInFile + ")";
  }
}
