package com.intellij.lang.typescript.psi;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the files that the /// <reference path="..."/> comments of TypeScript name.
 */
public interface TypeScriptReferencePathValidator {
  /**
   * Reports the reference of the comment if it names no file, and if it names a file outside the
   * project when the types are checked.
   */
  void checkReferences(@NotNull PsiComment comment, @NotNull AnnotationHolder holder, boolean checkTypes);

  /**
   * The files outside the project that the reference comments of the file name.
   */
  @NotNull
  Collection<VirtualFile> getOutOfProjectReferences(@NotNull JSFile file);

  /**
   * True when the file has at least one reference comment naming a file outside the project.
   */
  boolean hasOutOfProjectReferences(@NotNull JSFile file);
}
