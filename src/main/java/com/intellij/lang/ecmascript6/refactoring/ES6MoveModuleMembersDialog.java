/*
 * Provides the dialog where the user picks which ES6 module members to move and a destination
 * path, then checks that destination and starts the move. The constructor builds a member
 * selection table wired to a member info model, plus a visibility panel shown only for external
 * modules. On OK, doAction checks the input through validateData, which may offer to create a
 * missing destination file. It then resolves the target with getToModule and hands the checked
 * members to a processor built by createProcessor. The processor's completion callback opens the
 * first moved element when asked to and notifies the caller's MoveCallback.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.ide.util.EditorHelper;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.FlowJSFileType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.ui.JSVisibilityPanel;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.ui.MemberSelectionPanelBase;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MoveModuleMembersDialog extends ES6MoveSymbolDialog {
  /**
   * Lists the source's module members; its checked rows are what getSelectedElements returns.
   */
  private final ES6ModuleMemberSelectionTable mySelectionTable;
  /**
   * Source of the moved members; also the context for resolving destination paths, choosing
   * supported file types and checking language compatibility.
   */
  private final @NotNull PsiElement mySourceModuleOrFile;
  private final @Nullable MoveCallback myMoveCallback;
  private final JSVisibilityPanel myVisibilityPanel;

  public ES6MoveModuleMembersDialog(@NotNull Project project,
                                    @NotNull String fromPath,
                                    @NotNull String toPath,
                                    @NotNull Collection<JSQualifiedNamedElement> selectedElements,
                                    @NotNull PsiElement sourceModuleOrFile,
                                    @Nullable MoveCallback moveCallback) {
    super(project, fromPath, toPath, sourceModuleOrFile);
    mySourceModuleOrFile = sourceModuleOrFile;
    myMoveCallback = moveCallback;
    setTitle(JSBundle.message("es6.move.module.members.refactoring.name"));

    ES6ModuleMemberInfoModel memberInfoModel = new ES6ModuleMemberInfoModel(sourceModuleOrFile);
    List<ES6ModuleMemberInfo> moduleMemberInfos = ES6ModuleMemberInfo.getModuleMembers(sourceModuleOrFile, selectedElements);
    mySelectionTable = new ES6ModuleMemberSelectionTable(moduleMemberInfos, memberInfoModel);
    // The model is registered for later check changes, then told once about all infos so it sees
    // the initial state before the user edits anything.
    mySelectionTable.addMemberInfoChangeListener(memberInfoModel);
    memberInfoModel.memberInfoChanged(new MemberInfoChange<>(moduleMemberInfos));

    mySelectionTable.setShowColumns(false);
    // Viewport is 400 pixels wide and eight rows tall, e.g. 8 × 20 = 160 pixels for a 20-pixel row
    // height.
    mySelectionTable.setPreferredScrollableViewportSize(new Dimension(400, mySelectionTable.getRowHeight() * 8));

    myCenterPanel.add(new MemberSelectionPanelBase("Members to move", mySelectionTable), BorderLayout.CENTER);
    myVisibilityPanel = new JSVisibilityPanel();
    myVisibilityPanel.configureOptions(true, true, false, false, false, false);
    // "escalate" is the value doAction compares against; doAction reads the panel's value whether
    // or not the panel is shown.
    myVisibilityPanel.setVisibility("escalate");
    myVisibilityPanel.setVisible(ES6PsiUtil.isExternalModule(sourceModuleOrFile));
    myCenterPanel.add(myVisibilityPanel, BorderLayout.EAST);

    // Called last so the dialog is built after the center panel content is in place.
    init();
  }

  public String getSelectedVisibility() {
    return myVisibilityPanel.getVisibility();
  }

  public List<JSQualifiedNamedElement> getSelectedElements() {
    // Maps each checked member info to its element; an empty result makes validateData reject the
    // input.
    return ContainerUtil.map(mySelectionTable.getSelectedMemberInfos(),
                             (ES6ModuleMemberInfo memberInfo) -> memberInfo.getMember());
  }

  @Override
  protected FileType[] getSupportedFileTypes(@NotNull PsiElement sourceModuleOrFile) {
    // A set, so the source file's own type is not listed twice when the dialect list also contains
    // it.
    Collection<FileType> result = new HashSet<>();
    result.add(sourceModuleOrFile.getContainingFile().getFileType());
    // TypeScript sources offer all TypeScript file types, Flow sources only the Flow type, any
    // other source every JavaScript type except Flow; the source's own type is always included.
    if (DialectDetector.isTypeScript(sourceModuleOrFile)) {
      result.addAll(Arrays.asList(TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY));
    }
    else if (DialectDetector.isFlow(sourceModuleOrFile)) {
      result.add(FlowJSFileType.INSTANCE);
    }
    else {
      result.addAll(JS_FILE_TYPES_WITHOUT_FLOW);
    }
    return result.toArray(FileType.EMPTY_ARRAY);
  }

  @Override
  protected void doAction() {
    // Validation may prompt for and create the destination file, so it must run before
    // getToModule, which only finds existing files.
    String message = validateData();
    if (!StringUtil.isEmpty(message)) {
      CommonRefactoringUtil.showErrorMessage(JSBundle.message("es6.move.module.members.refactoring.name"), message, null, myProject);
      return;
    }

    PsiElement toModule = getToModule();
    // Null when the destination still does not exist, e.g. the user declined to create it; the
    // dialog stays open with no error shown.
    if (toModule == null) {
      return;
    }

    try {
      // Visibility escalation is on only when the panel value is exactly "escalate".
      invokeRefactoring(createProcessor(toModule, getSelectedElements(), "escalate".equals(getSelectedVisibility())));
    }
    catch (IncorrectOperationException e) {
      CommonRefactoringUtil.showErrorMessage(RefactoringBundle.message("error.title"), e.getMessage(), null, myProject);
    }

    // Reached both after a successful run and after an IncorrectOperationException has been
    // reported.
    super.doAction();
  }

  @NotNull
  public BaseRefactoringProcessor createProcessor(@NotNull  PsiElement toModule, @NotNull List<JSQualifiedNamedElement> elements, boolean escalateVisibility) {
    // The callback gets the moved elements; only the first is opened, and only when the
    // open-in-editor option is set, while the MoveCallback is notified either way.
    return new ES6MoveModuleMembersProcessor(elements, toModule, mySourceModuleOrFile, escalateVisibility, newElements -> {
      if (isOpenInEditor()) {
        final JSQualifiedNamedElement first = ContainerUtil.getFirstItem(newElements);
        if (first != null) {
          EditorHelper.openInEditor(first);
        }
      }

      if (myMoveCallback != null) {
        myMoveCallback.refactoringCompleted();
      }
    });
  }

  @Nullable
  private String validateData() {
    // Checks run in order: non-empty selection, non-empty path, path differing from the From
    // field, destination existing or created, compatible language; the first failure's message is
    // returned.
    if (getSelectedElements().isEmpty()) {
      return JSBundle.message("es6.move.module.members.refactoring.dialog.error.no.selected.items");
    }

    String modulePath = getModuleString();
    if (StringUtil.isEmpty(modulePath)) {
      return JSBundle.message("es6.move.module.members.refactoring.dialog.error.incorrect.module");
    }
    // Plain text comparison with no normalization, so the same file written in another form passes
    // this check.
    if (StringUtil.equals(myFromField.getText(), modulePath)) {
      return JSBundle.message("es6.move.module.members.refactoring.dialog.error.modules.same");
    }

    String fileCreationError = checkOrCreateFile(mySourceModuleOrFile, modulePath, getTitle());
    if (fileCreationError != null) {
      return fileCreationError;
    }

    PsiElement toModule = getToModule();
    // Null here means the file is still absent because creation was declined; no message is
    // returned, and doAction then stops at its own getToModule check.
    if (toModule == null) {
      return null;
    }

    if (!isCompatibleLanguage(mySourceModuleOrFile, toModule)) {
      return "Target module has incompatible language";
    }

    return null;
  }

  /**
   * An unknown dialect on either side fails; TypeScript may only go to TypeScript and Flow only to
   * Flow; a Flow target accepts any JavaScript source; otherwise both sides must be ECMAScript 6.
   */
  private static boolean isCompatibleLanguage(@NotNull PsiElement source, @NotNull PsiElement destination) {
    DialectOptionHolder sourceDialect = DialectDetector.dialectOfElement(source);
    DialectOptionHolder destinationDialect = DialectDetector.dialectOfElement(destination);

    if (sourceDialect == null || destinationDialect == null) {
      return false; // unknown dialect
    }

    if (sourceDialect.isTypeScript) {
      return destinationDialect.isTypeScript;
    }
    if (sourceDialect.isFlow) {
      return destinationDialect.isFlow;
    }
    if (destinationDialect.isFlow) {
      return sourceDialect.isJavaScript();
    }

    return sourceDialect.isECMA6 && destinationDialect.isECMA6;
  }

  @Nullable
  public static String checkOrCreateFile(@NotNull PsiElement sourceModule, @NotNull String path, @NotNull String messageTitle) {
    Project project = sourceModule.getProject();

    // Turns backslashes into forward slashes so the file lookup and the name and parent split
    // agree, e.g. "src\a.js" becomes "src/a.js".
    path = FileUtil.toSystemIndependentName(path);
    PsiFile destinationPsi = getDestinationPsiFile(sourceModule, path);
    if (destinationPsi != null) {
      // An existing XML file is acceptable only if it has script tag content to receive the
      // members.
      if (destinationPsi instanceof XmlFile) {
        PsiElement content = JSUtils.findScriptTagContent(((XmlFile)destinationPsi));
        if (content == null) {
          return JSBundle.message("es6.move.module.members.refactoring.dialog.error.no.script.tag");
        }
      }
      // file already exists
      return null;
    }
    else {
      String fileName = VfsUtil.extractFileName(path);
      String parentDir = VfsUtil.getParentDir(path);

      // Either part is null when the path cannot be split into a directory and a file name.
      if (parentDir == null || fileName == null) {
        return JSBundle.message("es6.move.module.members.refactoring.dialog.error.incorrect.module");
      }

      FileType destinationFileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName);
      // Only TypeScript or JavaScript file names may be created; e.g. "util.txt" gets the
      // does-not-exist message.
      if (!TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(destinationFileType) && !DialectDetector.JAVASCRIPT_FILE_TYPES.contains(destinationFileType)) {
        return JSBundle.message("es6.move.module.members.refactoring.file.does.not.exist", fileName);
      }

      final int answer = Messages.showYesNoDialog(project,
                                                  JSBundle.message("es6.move.module.members.refactoring.create.file.message", fileName),
                                                  messageTitle,
                                                  Messages.getQuestionIcon());

      // Answering No also returns null; the file stays absent, so getToModule later yields null.
      if (answer == Messages.YES) {
        try {
          WriteCommandAction.writeCommandAction(project).withName(JSBundle.message("es6.move.module.members.refactoring.create.file")).run(
            () -> {
              // Creates any missing directories and then the empty file inside a named write
              // command, since VFS changes need a write action.
              VirtualFile directories = VfsUtil.createDirectories(parentDir);
              directories.createChildData(sourceModule, fileName);
            }
          );
        } catch (IOException e) {
          // An IOException from creating the directories or the file becomes the validation
          // message.
          return e.getMessage();
        }
      }

      return null;
    }
  }

  @Nullable
  private static PsiFile getDestinationPsiFile(@NotNull PsiElement context, String path) {
    path = FileUtil.toSystemIndependentName(path);
    // Looks only on the local file system; null if nothing exists at that path.
    VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(path);
    if (vFile == null) {
      return null;
    }

    return context.getManager().findFile(vFile);
  }

  @Nullable
  private PsiElement getToModule() {
    // For XML files the target is the script tag content rather than the file, and may be null if
    // there is none.
    PsiFile psiFile = getDestinationPsiFile(mySourceModuleOrFile, getModuleString());
    if (psiFile instanceof XmlFile) {
      return JSUtils.findScriptTagContent(((XmlFile)psiFile));
    }
    return psiFile;
  }

  public String getModuleString() {
    return myModuleField.getText();
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return "refactoring.javascript.move.symbol";
  }

  /**
   * Every JavaScript file type except Flow, offered for plain JavaScript sources.
   */
  private static final List<FileType> JS_FILE_TYPES_WITHOUT_FLOW =
    ContainerUtil.filter(DialectDetector.JAVASCRIPT_FILE_TYPES_ARRAY,
                         ft -> ft != FlowJSFileType.INSTANCE);
}
