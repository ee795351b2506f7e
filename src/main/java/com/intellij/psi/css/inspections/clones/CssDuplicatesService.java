package com.intellij.psi.css.inspections.clones;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which files the search for duplicated CSS leaves out.
 */
public interface CssDuplicatesService {
  /**
   * True keeps the file out of the duplicates search entirely.
   */
  boolean skipDuplicatesAnalysis(@NotNull VirtualFile file);
}
