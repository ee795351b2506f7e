/*
 * Gives stylelint config files and .stylelintignore files the stylelint icon, and returns null for
 * every other element so that other icon providers decide. Implementing DumbAware lets it answer
 * while indexes are still being built.
 */
package com.intellij.lang.css.linter.stylelint.config;

import com.intellij.ide.IconProvider;
import com.intellij.lang.css.linter.stylelint.StylelintUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import icons.JavaScriptLanguageIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StylelintConfigIconProvider extends IconProvider implements DumbAware {
  @Override
  public @Nullable Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (!(element instanceof PsiFile)) return null;
    VirtualFile virtualFile = ((PsiFile)element).getVirtualFile();
    // A PSI file without a backing virtual file has no name to test, so it gets no icon from here.
    if (virtualFile == null) return null;
    // Config files are recognised through StylelintUtil, while the ignore file is matched by its
    // exact name.
    boolean isConfigOrIgnore = StylelintUtil.isStylelintConfigFile(virtualFile) ||
                               StringUtil.equals(virtualFile.getNameSequence(), ".stylelintignore");
    return isConfigOrIgnore ? JavaScriptLanguageIcons.FileTypes.Stylelint : null;
  }
}
