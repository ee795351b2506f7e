/*
 * Builds the popup in which the user picks where a new CSS rule should go. Entries come in this
 * order: the current file if requested, a new file when the file has a directory, an existing-file
 * chooser, and then the Linked Files, Open Files and Recent Files sections. A shared filesToIgnore
 * set fills up as the sections are built, so a stylesheet is listed under the first section that
 * offers it. Each entry is an action that wraps a StyleCreator and hands it to the callback when
 * chosen.
 */
package com.intellij.psi.css.actions.ruleset;

import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.resolve.CssResolveManager;
import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.xml.XmlFile;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CssSelectTargetPopupFactory extends BaseListPopupStep<StyleCreator> {

  private CssSelectTargetPopupFactory() {
  }

  @NotNull
  public static ListPopup createSelectTargetPopup(@NotNull String text,
                                                  @NotNull PsiFile file,
                                                  boolean suggestCurrentFile,
                                                  @NotNull Pass<StyleCreator> chooseItemCallback) {
    final DefaultActionGroup group = new DefaultActionGroup("", true);
    if (suggestCurrentFile) {
      group.add(wrapWithAction(chooseItemCallback, new CurrentFileStyleCreator(file)));
    }
    final PsiDirectory parentDirectory = file.getContainingDirectory();
    if (parentDirectory != null) {
      group.add(wrapWithAction(chooseItemCallback, new NewFileStyleCreator(file)));
    }
    group.add(wrapWithAction(chooseItemCallback, new ExistingFileStyleCreatorWithChooser(file)));

    // Holds the stylesheets already listed, so that later sections skip them.
    final Set<VirtualFile> filesToIgnore = new HashSet<>();

    // The call order decides precedence: a stylesheet that is linked is not repeated under open
    // files, and an open file is not repeated under recent files.
    addCreatorsForLinkedFiles(file, group, filesToIgnore, chooseItemCallback);
    addCreatorsForOpenFiles(file, group, filesToIgnore, chooseItemCallback);
    addCreatorsForRecentFiles(file, group, filesToIgnore, chooseItemCallback);

    // The data context carries only the project; item numbering is off and the last argument caps
    // the visible rows at 10.
    return JBPopupFactory.getInstance()
      .createActionGroupPopup(text, group, SimpleDataContext.getProjectContext(file.getProject()), false, null, 10);
  }

  private static void addCreatorsForLinkedFiles(@NotNull PsiFile file,
                                                @NotNull DefaultActionGroup rootGroup,
                                                @NotNull Set<VirtualFile> filesToIgnore,
                                                @NotNull Pass<StyleCreator> chooseItemCallback) {
    // Linked stylesheets are resolved only for XML files, with strict resolve mode on and the
    // agent stylesheet excluded.
    if (file instanceof XmlFile) {
      final CssResolver resolver = CssResolveManager.getInstance().getNewResolver();
      resolver.setStrictResolveMode(true);
      resolver.setUseAgentStylesheet(false);
      final StylesheetFile[] stylesheetFiles = resolver.resolveStyleSheets((XmlFile)file, null);

      DefaultActionGroup linkedFilesGroup = new DefaultActionGroup("", true);
      linkedFilesGroup.addSeparator("Linked Files");

      // In template language files the resolved sheets are neither offered nor marked as ignored,
      // so they can still show up under open or recent files.
      if (!LanguageUtil.isInTemplateLanguageFile(file)) {
        for (StylesheetFile stylesheetFile : stylesheetFiles) {
          linkedFilesGroup.add(wrapWithAction(chooseItemCallback, new ExistingFileStyleCreator(file, stylesheetFile)));
          filesToIgnore.add(stylesheetFile.getVirtualFile());
        }
      }
      if (linkedFilesGroup.getChildrenCount() > 0) {
        rootGroup.addAll(linkedFilesGroup);
      }
    }
  }

  private static void addCreatorsForRecentFiles(@NotNull PsiFile contextFile,
                                                @NotNull DefaultActionGroup rootGroup,
                                                @NotNull Set<VirtualFile> filesToIgnore,
                                                @NotNull Pass<StyleCreator> chooseItemCallback) {
    DefaultActionGroup recentFilesGroup = new DefaultActionGroup("", true);
    recentFilesGroup.addSeparator("Recent Files");
    // The files changed recently according to the IDE's document history.
    VirtualFile[] recentEditedFiles = IdeDocumentHistory.getInstance(contextFile.getProject()).getChangedFiles();
    addStylesheetFilesToGroup(recentEditedFiles, contextFile, chooseItemCallback, filesToIgnore, recentFilesGroup);
    if (recentFilesGroup.getChildrenCount() > 0) {
      rootGroup.addAll(recentFilesGroup);
    }
  }

  private static void addCreatorsForOpenFiles(@NotNull PsiFile contextFile,
                                              @NotNull DefaultActionGroup rootGroup,
                                              @NotNull Set<VirtualFile> filesToIgnore,
                                              @NotNull Pass<StyleCreator> chooseItemCallback) {
    DefaultActionGroup recentFilesGroup = new DefaultActionGroup("", true);
    recentFilesGroup.addSeparator("Open Files");
    VirtualFile[] openFiles = FileEditorManager.getInstance(contextFile.getProject()).getOpenFiles();
    addStylesheetFilesToGroup(openFiles, contextFile, chooseItemCallback, filesToIgnore, recentFilesGroup);
    if (recentFilesGroup.getChildrenCount() > 0) {
      rootGroup.addAll(recentFilesGroup);
    }
  }

  /**
   * Adds each file not yet ignored whose PSI is a stylesheet and then marks it ignored, which
   * drops duplicates both within the array and in later sections. Files that are not stylesheets
   * are skipped without being marked.
   */
  private static void addStylesheetFilesToGroup(@NotNull VirtualFile[] files,
                                                @NotNull PsiFile contextFile,
                                                @NotNull Pass<StyleCreator> callback,
                                                @NotNull Set<VirtualFile> filesToIgnore,
                                                @NotNull DefaultActionGroup targetGroup) {
    final PsiManager psiManager = contextFile.getManager();
    for (VirtualFile virtualFile : files) {
      if (!filesToIgnore.contains(virtualFile)) {
        final PsiFile psiFile = psiManager.findFile(virtualFile);
        if (psiFile instanceof StylesheetFile) {
          targetGroup.add(wrapWithAction(callback, new ExistingFileStyleCreator(contextFile, (StylesheetFile)psiFile)));
          filesToIgnore.add(virtualFile);
        }
      }
    }
  }

  @NotNull
  private static AnAction wrapWithAction(@NotNull Pass<StyleCreator> pass, @NotNull final StyleCreator creator) {
    return new AnAction() {
      @Override
      public void update(@NotNull AnActionEvent e) {
        // The text comes from the creator on every presentation update; false turns off mnemonic
        // parsing, so characters in file names are shown literally.
        e.getPresentation().setText(creator.getName(), false);
      }

      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // Choosing the entry only forwards the creator, and the callback does the actual work.
        pass.pass(creator);
      }
    };
  }
}
