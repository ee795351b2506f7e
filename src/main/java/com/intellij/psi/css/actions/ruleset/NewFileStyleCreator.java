/*
 * Asks for a file name before the write action, then inside it creates a stylesheet in the context
 * file's directory with the new ruleset as its only content and returns that ruleset. The name is
 * held in a field between the two calls, so askBeforeCreating has to run first, as StyleCreator's
 * flow does.
 */
package com.intellij.psi.css.actions.ruleset;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the ruleset to a new stylesheet next to the file the style comes from, and links it there.
 */
public class NewFileStyleCreator extends StyleCreator {
  @NotNull private final PsiFile myContextFile;
  @Nullable private String myFileName;

  public NewFileStyleCreator(@NotNull PsiFile contextFile) {
    myContextFile = contextFile;
  }

  @NotNull
  @Override
  public String getName() {
    return "New file...";
  }

  @Override
  protected void askBeforeCreating(@NotNull Project project) {
    // The default is the context name without its extension plus the CSS default extension, so
    // page.html gives page.css.
    String defaultName = FileUtilRt.getNameWithoutExtension(myContextFile.getName()) + "." + CssFileType.DEFAULT_EXTENSION;
    // Unit tests take the default; a cancelled dialog gives null, which createRuleset treats as no
    // name.
    myFileName = ApplicationManager.getApplication().isUnitTestMode()
                 ? defaultName
                 : Messages.showInputDialog(project, "File name:", getName(), null, defaultName, null);
  }

  @Nullable
  @Override
  protected CssRuleset createRuleset(@NotNull Project project, @NotNull String selector, @NotNull CssDeclaration[] declarations) {
    PsiDirectory directory = myContextFile.getContainingDirectory();
    if (directory == null) return null;
    String name = myFileName;
    // A blank name, or one already taken in the directory, gives null instead of touching an
    // existing file.
    if (StringUtil.isEmptyOrSpaces(name) || directory.findFile(name) != null) return null;
    PsiFile created = PsiFileFactory.getInstance(project)
      .createFileFromText(name, CssFileType.INSTANCE, selector + " {" + declarationsText(declarations) + "}\n");
    // The element add returns is the file now in the directory; the in-memory created file is not
    // used after this.
    PsiElement added = directory.add(created);
    if (!(added instanceof StylesheetFile)) return null;
    ExistingFileStyleCreator.addCssLinkToContextFileIfNeeded(myContextFile, (StylesheetFile)added);
    CssStylesheet stylesheet = ((StylesheetFile)added).getStylesheet();
    CssRuleset[] rulesets = stylesheet != null ? stylesheet.getRulesets() : CssRuleset.EMPTY_ARRAY;
    // The new file holds only this one ruleset, so the first is the one just written; text that
    // did not parse as a ruleset gives null.
    return rulesets.length > 0 ? rulesets[0] : null;
  }
}
