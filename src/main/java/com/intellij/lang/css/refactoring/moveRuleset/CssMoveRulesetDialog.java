/*
 * Lets the user choose a stylesheet to receive the selected rulesets, then moves them there. The
 * target field is prefilled with the context file's path and offers suggestions from imports,
 * linked stylesheets, open editors and recently changed files. On OK, doAction checks the path,
 * creating a missing file in its own command if the user agrees. moveRulesetListChildren then
 * appends each element to the target's ruleset list and deletes the original. It also adds a link
 * from the context file when needed and can open the target at the first moved ruleset. The
 * open-in-editor choice is kept across dialogs in application-level properties.
 */
package com.intellij.lang.css.refactoring.moveRuleset;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.actions.ruleset.ExistingFileStyleCreator;
import com.intellij.psi.css.resolve.CssResolveManager;
import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.OrderedSet;
import com.intellij.util.ui.FormBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssMoveRulesetDialog extends RefactoringDialog {

  /**
   * Command group id shared by the file-creation command and the move command.
   */
  private static final String MOVE_RULESET_GROUP_ID = "moveCssRulesetRefactoring";
  /**
   * Key under which the open-in-editor checkbox state is stored; it reads as true when nothing is
   * stored.
   */
  private static final String MOVE_RULESET_OPEN_IN_EDITOR = "move.ruleset.dialog.open.in.editor";

  private final TextFieldWithHistoryWithBrowseButton myTargetFileField;
  private final JCheckBox myOpenEditorCb;
  private final @NotNull VirtualFile myContextFile;
  /**
   * As supplied by CssMoveRulesetHandler, these are non-whitespace children of one ruleset list,
   * in document order. Their count picks singular or plural titles.
   */
  private final @NotNull List<PsiElement> myElementsToMove;

  protected CssMoveRulesetDialog(@NotNull Project project, @NotNull VirtualFile contextFile, @NotNull List<PsiElement> elementsToMove) {
    super(project, true);
    myContextFile = contextFile;
    myElementsToMove = elementsToMove;
    // createTargetFileField reads myContextFile, myElementsToMove and myProject, so it must run
    // after those are assigned.
    myTargetFileField = createTargetFileField();
    myOpenEditorCb = new NonFocusableCheckBox("Open in editor");
    myOpenEditorCb.setMnemonic('o');
    setTitle(elementsToMove.size() == 1 ? "Move Ruleset" : "Move Rulesets");
    // init() builds the content through createCenterPanel, so both components must already exist
    // before this call.
    init();
  }

  @Override protected boolean hasPreviewButton() {
    return false;
  }

  private TextFieldWithHistoryWithBrowseButton createTargetFileField() {
    TextFieldWithHistoryWithBrowseButton field = new TextFieldWithHistoryWithBrowseButton();
    // OrderedSet drops duplicates but keeps first-insertion order. A file that is both imported
    // and open in an editor appears once, in its import position.
    OrderedSet<String> items = new OrderedSet<>();
    appendPossibleTargetFiles(items, myContextFile);
    field.getChildComponent().setModel(new DefaultComboBoxModel<>(items.toArray()));
    String title = myElementsToMove.size() == 1 ? "Move Ruleset To" : "Move Rulesets To"; 
    // The browse dialog shows only files whose language is CSS or a dialect of it, rooted at the
    // project's content roots.
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleLocalFileDescriptor()
      .withFileFilter(f -> f.getFileType() instanceof LanguageFileType && ((LanguageFileType)f.getFileType()).getLanguage().isKindOf(CSSLanguage.INSTANCE))
      .withRoots(ProjectRootManager.getInstance(myProject).getContentRoots())
      .withTreeRootVisible(true)
      .withTitle(title);
    field.addBrowseFolderListener(title, null, myProject, descriptor, TextComponentAccessor.TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT);
    String initialPath = myContextFile.getPresentableUrl();
    // For "/proj/styles/main.css", lastSlash is 12, so select(13, 21) highlights "main.css".
    // Typing then replaces just the name and keeps the directory. With no separator, lastSlash is
    // -1 and the whole text is selected.
    int lastSlash = initialPath.lastIndexOf(File.separatorChar);
    field.setText(initialPath);
    field.getChildComponent().getTextEditor().select(lastSlash + 1, initialPath.length());
    return field;
  }

  /**
   * Suggestions are added in this order: stylesheets imported by a stylesheet context file, then
   * stylesheets resolved from a markup context file, then open CSS-kind editors, then recently
   * changed CSS-kind files. The context file itself is skipped in every source.
   */
  private void appendPossibleTargetFiles(OrderedSet<String> items, VirtualFile contextFile) {
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(contextFile);
    if (psiFile instanceof StylesheetFile) {
      for (CssImport cssImport : ((StylesheetFile)psiFile).getStylesheet().getImports(false)) {
        for (PsiFile importedFile : cssImport.resolve()) {
          if (importedFile instanceof StylesheetFile) {
            VirtualFile vFile = importedFile.getVirtualFile();
            if (vFile != null && !contextFile.equals(vFile)) {
              items.add(vFile.getPresentableUrl());
            }
          }
        }
      }
    }
    if (psiFile instanceof XmlFile) {
      CssResolver resolver = CssResolveManager.getInstance().getNewResolver();
      // The agent stylesheet is switched off so it is never offered as a move target.
      resolver.setStrictResolveMode(true);
      resolver.setUseAgentStylesheet(false);
      for (StylesheetFile linkedFile : resolver.resolveStyleSheets(((XmlFile)psiFile), null)) {
        VirtualFile vFile = linkedFile.getVirtualFile();
        if (vFile != null && !contextFile.equals(vFile)) {
          items.add(vFile.getPresentableUrl());
        }
      }
    }
    for (VirtualFile openFile : FileEditorManager.getInstance(myProject).getOpenFiles()) {
      if (!contextFile.equals(openFile)
          && openFile.getFileType() instanceof LanguageFileType
          && ((LanguageFileType)openFile.getFileType()).getLanguage().isKindOf(CSSLanguage.INSTANCE)) {
        items.add(openFile.getPresentableUrl());
      }
    }
    for (VirtualFile recentFile : IdeDocumentHistory.getInstance(myProject).getChangedFiles()) {
      if (!contextFile.equals(recentFile)
          && recentFile.getFileType() instanceof LanguageFileType
          && ((LanguageFileType)recentFile.getFileType()).getLanguage().isKindOf(CSSLanguage.INSTANCE)) {
        items.add(recentFile.getPresentableUrl());
      }
    }
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myTargetFileField;
  }

  @Override
  protected boolean hasHelpAction() {
    return false;
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    String shortcutText = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction(IdeActions.ACTION_CODE_COMPLETION));
    // Restores the last saved choice each time the panel is built; defaults to checked.
    boolean openInEditorDefaultValue = PropertiesComponent.getInstance().getBoolean(MOVE_RULESET_OPEN_IN_EDITOR, true);
    myOpenEditorCb.setSelected(openInEditorDefaultValue);
    return FormBuilder.createFormBuilder()
      .addLabeledComponent("&To:", myTargetFileField)
      .addTooltip(RefactoringBundle.message("path.completion.shortcut", shortcutText))
      .addVerticalGap(4)
      .addComponent(myOpenEditorCb)
      .getPanel();
  }

  @Override
  protected void doAction() {
    // A null result means an error was already shown or the user declined to create the file. The
    // dialog then stays open so the path can be corrected.
    StylesheetFile targetFile = validateInputAndGetFile(myTargetFileField.getChildComponent().getText());
    if (targetFile != null) {
      moveRulesetListChildren(myContextFile, targetFile, myElementsToMove, myOpenEditorCb.isSelected());
      PropertiesComponent.getInstance().setValue(MOVE_RULESET_OPEN_IN_EDITOR, myOpenEditorCb.isSelected(), true);
      close(0);
    }
  }

  /**
   * Checks run in this order: blank text, existing file equal to the source, existing
   * non-stylesheet, then a missing file's name type, then a yes/no prompt before creation. For
   * example, a missing "notes.txt" is rejected without a prompt, while a missing "new.css" is
   * offered for creation.
   */
  private @Nullable StylesheetFile validateInputAndGetFile(String pathText) {
    if (StringUtil.isEmptyOrSpaces(pathText)) {
      CommonRefactoringUtil.showErrorMessage(getTitle(), "Target file not specified.", null, myProject);
      return null;
    }
    // LocalFileSystem looks paths up with '/' separators, so backslash paths typed on Windows must
    // be converted first.
    String path = FileUtil.toSystemIndependentName(pathText);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
    if (file != null) {
      if (file.equals(myContextFile)) {
        CommonRefactoringUtil.showErrorMessage(getTitle(), "Source and target files should be different.", null, myProject);
        return null;
      }
      PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
      if (psiFile instanceof StylesheetFile) {
        return (StylesheetFile)psiFile;
      }
      CommonRefactoringUtil.showErrorMessage(getTitle(), "Target file is not a stylesheet file.", null, myProject);
      return null;
    }
    String fileName = PathUtil.getFileName(path);
    // An empty name cannot be created and is reported as not a stylesheet.
    if (fileName.isEmpty()) {
      CommonRefactoringUtil.showErrorMessage(getTitle(), "Target file is not a stylesheet file.", null, myProject);
      return null;
    }
    FileType fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName); 
    if (!(fileType instanceof LanguageFileType && ((LanguageFileType)fileType).getLanguage().isKindOf(CSSLanguage.INSTANCE))) {
      CommonRefactoringUtil.showErrorMessage(getTitle(), "Target file is not a stylesheet file.", null, myProject);
      return null;
    }
    int answer = Messages.showYesNoDialog(myProject, "Target file doesn't exist.\nDo you want to create it?", getTitle(), Messages.getQuestionIcon());
    if (answer != Messages.YES) return null; 
    Ref<VirtualFile> fileRef = Ref.create();
    // Runs inside a command and a write action. createDirectories makes any missing parent folders
    // before the file is created.
    CommandProcessor.getInstance().executeCommand(myProject, () -> {
      try {
        WriteAction.run(()-> {
          VirtualFile parentDir = VfsUtil.createDirectories(PathUtil.getParentPath(path));
          fileRef.set(parentDir.createChildData(this, fileName));
        });
      }
      catch (IOException e) {
        CommonRefactoringUtil.showErrorMessage(getTitle(), "Error creating file:\n" + e.getMessage(), null, myProject);
      }
    }, "Create file " + fileName, MOVE_RULESET_GROUP_ID);
    if (fileRef.isNull()) return null;
    // The name-based type check above does not guarantee the PSI class, so the created file is
    // checked again.
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(fileRef.get());
    if (psiFile instanceof StylesheetFile) {
      return (StylesheetFile)psiFile;
    }
    CommonRefactoringUtil.showErrorMessage(getTitle(), "Target file is not a stylesheet file.", null, myProject);
    return null;
  }

  /**
   * Static so the handler can run the move directly in unit tests without showing a dialog.
   */
  static void moveRulesetListChildren(@NotNull VirtualFile contextFile,
                                      @NotNull StylesheetFile targetFile,
                                      @NotNull List<PsiElement> elementsToMove,
                                      boolean openTargetInEditor) {
    Runnable runnable = () -> {
      // The context PSI is looked up inside the command. If it is gone, or either file cannot be
      // prepared for writing, nothing is moved.
      PsiFile contextPsiFile = targetFile.getManager().findFile(contextFile);
      if (contextPsiFile != null && FileModificationService.getInstance()
        .preparePsiElementsForWrite(contextPsiFile, targetFile)) {
        CssRulesetList rulesetList = targetFile.getStylesheet().getRulesetList();
        PsiElement lastChild = rulesetList.getLastChild();
        SmartPsiElementPointer<PsiElement> anchorPointer = SmartPointerManager.getInstance(targetFile.getProject())
          .createSmartPsiElementPointer(lastChild != null ? lastChild : rulesetList);
        WriteAction.run(()-> {
          for (PsiElement element : elementsToMove) {
            // add inserts a copy, so the original is deleted only after the copy is in place.
            // Reversing the two calls would leave nothing to copy.
            rulesetList.add(element);
            element.delete();
          }
          // Runs in the same write action and command, so the added link is undone together with
          // the move.
          ExistingFileStyleCreator.addCssLinkToContextFileIfNeeded(contextPsiFile, targetFile);
        });
        if (openTargetInEditor) {
          PsiElement anchor = anchorPointer.getElement();
          PsiElement toNavigate = anchor != null && !(anchor instanceof CssRulesetList) ? anchor.getNextSibling() : targetFile;
          if (toNavigate instanceof Navigatable) {
            ((Navigatable)toNavigate).navigate(true);
          }
        }
      }
    };
    String title = elementsToMove.size() == 1 ? "Move Ruleset" : "Move Rulesets";
    // Undo of this command asks the user to confirm, since it changes both the source and the
    // target file.
    CommandProcessor.getInstance().executeCommand(targetFile.getProject(), runnable, title, MOVE_RULESET_GROUP_ID, UndoConfirmationPolicy.REQUEST_CONFIRMATION);
  }
}
