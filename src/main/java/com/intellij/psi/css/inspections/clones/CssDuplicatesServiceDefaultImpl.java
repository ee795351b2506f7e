/*
 * Default service that never skips duplicate analysis: every file it is asked about returns false.
 */
package com.intellij.psi.css.inspections.clones;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class CssDuplicatesServiceDefaultImpl implements CssDuplicatesService {
  @Override
  public boolean skipDuplicatesAnalysis(@NotNull VirtualFile file) {
    return false;
  }
}
