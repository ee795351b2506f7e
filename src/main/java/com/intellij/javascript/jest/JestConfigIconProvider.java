/*
 * Gives JSON files whose names JestUtil accepts as Jest config files the Jest icon; every other
 * element gets null, leaving the decision to other providers. Being DumbAware, it is also used
 * while indexes are being built.
 */
package com.intellij.javascript.jest;

import com.intellij.ide.IconProvider;
import com.intellij.json.JsonFileType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import icons.JavaScriptLanguageIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestConfigIconProvider extends IconProvider implements DumbAware {
  @Override
  public @Nullable Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof PsiFile) {
      PsiFile psiFile = (PsiFile)element;
      if (psiFile.getFileType() == JsonFileType.INSTANCE) {
        VirtualFile file = psiFile.getViewProvider().getVirtualFile();
        // Only the file name is checked, read from the virtual file's name sequence, so no file
        // content is loaded.
        if (JestUtil.isJestConfigFile(file.getNameSequence())) {
          return JavaScriptLanguageIcons.Jest.Jest;
        }
      }
    }
    return null;
  }
}
