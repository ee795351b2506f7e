/*
 * Records a missing Node.js module in the dependencies or devDependencies section of a
 * package.json, creating the file and the section when absent. Both entry points, the editor
 * intention (invoke) and the inspection fix (applyFix), lead to selectPackageJsonAndInvoke. That
 * method lets the user pick a package.json or a folder, outside any write action. It then runs
 * invokeAction inside one undoable command and write action. New JSON properties are parsed from
 * small throwaway JSON texts and copied into the real file, and highlighting is restarted
 * afterwards.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.PackageJsonDependency;
import com.intellij.json.JsonFileType;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Quick fix that adds one module, named by myModuleElement, with the version "latest" to a
 * package.json; myAsDevDependency picks the section.
 */
class RecordModuleIntoPackageJsonQuickFix implements LocalQuickFix, HintAction, HighPriorityAction, JSModulesQuickFix{

  @NotNull
  private final InstallNodeModuleQuickFix.ModuleElement myModuleElement;
  /**
   * Candidate package.json files copied from the constructor argument; if none is chosen, a new
   * file is located from myNodeModules or from the user.
   */
  private final List<VirtualFile> myPackageJsonFiles;
  private final boolean myAsDevDependency;
  /**
   * A node_modules folder whose parent is the default folder for a new package.json when the user
   * picked no existing one; may be null.
   */
  @Nullable

  private final VirtualFile myNodeModules;

  protected RecordModuleIntoPackageJsonQuickFix(@NotNull InstallNodeModuleQuickFix.ModuleElement module,
                                                @NotNull Collection<VirtualFile> virtualFiles,
                                                boolean asDevDependency,
                                                @Nullable VirtualFile modules) {
    myModuleElement = module;
    myPackageJsonFiles = new ArrayList<>(virtualFiles);
    myAsDevDependency = asDevDependency;

    myNodeModules = modules;
  }

  /**
   * Returns false, so this action never shows an automatic hint popup in the editor.
   */
  @Override
  public boolean showHint(@NotNull Editor editor) {
    return false;
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    // Builds the label from the module name and the target section name, dependencies or
    // devDependencies, using myAsDevDependency as in invokeAction.
    return JSBundle.message("node.js.quickfix.record.into.package.json.text", myModuleElement.getModuleName(), (myAsDevDependency ? PackageJsonDependency.devDependencies : PackageJsonDependency.dependencies).getName());
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // The fix is offered only when the module name has some non-blank text, since that name
    // becomes the new JSON key.
    return !StringUtil.isEmptyOrSpaces(myModuleElement.getModuleName());
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    selectPackageJsonAndInvoke(project, file);
  }

  /**
   * The platform must not wrap invoke in a write action, because the selection popup and folder
   * chooser have to run first; the write action is opened later in selectPackageJsonAndInvoke.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return getText();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("node.js.quickfix.record.into.package.json.dependencies.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    selectPackageJsonAndInvoke(project, descriptor.getPsiElement().getContainingFile());
  }

  /**
   * A null selection means no existing package.json was chosen. The folder is then the parent of
   * myNodeModules or one the user picks, and cancelling the chooser ends the fix with no change.
   */
  private void selectPackageJsonAndInvoke(@NotNull final Project project, @NotNull final PsiFile file) {
    InstallNodeModuleQuickFix.showSelectPackagePopupIfRequired(project, myPackageJsonFiles, selected -> {
      final VirtualFile packageJson = selected;
      // A candidate folder is derived only when no package.json was given; if there is no
      // node_modules either, the user is asked for a folder here, before the write action starts.
      VirtualFile dir = packageJson != null ? null : myNodeModules == null ? null : myNodeModules.getParent();
      if (packageJson == null && dir == null) {
        FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
        descriptor.setTitle("Select Folder To Create package.json");
        dir = FileChooser.chooseFile(descriptor, project, project.getBaseDir());
        if (dir == null) return;
      }
      final VirtualFile candidateDir = dir;
      // Runs the edit as one command named by getText, so it can be undone as a unit; PSI changes
      // also need the write action.
      CommandProcessor.getInstance().executeCommand(project, () -> {
        ApplicationManager.getApplication().runWriteAction(() -> invokeAction(project, file, packageJson, candidateDir));
      }, getText(), null);
    });
  }

  /**
   * Each early return, whether no file, not JSON, empty, no top-level object or a failed
   * insertion, leaves the file unsaved and highlighting not restarted.
   */
  private void invokeAction(@NotNull Project project, final PsiFile source, @Nullable VirtualFile packageJson,
                            @Nullable VirtualFile candidateDir) {
    final PsiFile psiFile = ensurePackageJsonExist(project, packageJson, candidateDir);
    if (psiFile == null) return;

    final JsonFile file = ObjectUtils.tryCast(psiFile, JsonFile.class);
    if (file == null)return;

    PsiElement[] children = file.getChildren();
    if (children.length == 0) return;

    final JsonObject topObject = ObjectUtils.tryCast(children[0], JsonObject.class);
    if (topObject == null) return;

    // The section key is chosen the same way as in getText, so the label matches the edit.
    String propertyName = (myAsDevDependency ? PackageJsonDependency.devDependencies : PackageJsonDependency.dependencies).getName();
    final JsonProperty property = topObject.findProperty(propertyName);
    if (property == null) {
      if (createDependencyObject(project, topObject, propertyName)) {
        return;
      }
    } else {
      if (addDependencyRecord(project, property)) {
        return;
      }
    }
    // The file is saved and highlighting is restarted for both the source file and package.json,
    // so warnings about the missing module are recomputed against the new record.
    InstallNodeLocalDependenciesAction.saveFile(psiFile.getViewProvider().getVirtualFile());
    DaemonCodeAnalyzer analyzer = DaemonCodeAnalyzer.getInstance(project);
    analyzer.restart(source);
    analyzer.restart(file);
  }

  /**
   * Returns the PSI of the given package.json. Otherwise it returns the package.json in
   * candidateDir, or in a folder the user chooses, creating it there if absent; it returns null
   * when no folder is chosen or it has no PSI directory.
   */
  @Nullable
  public static PsiFile ensurePackageJsonExist(@NotNull final Project project,
                                                @Nullable final VirtualFile packageJson,
                                                final VirtualFile candidateDir) {
    PsiFile psiFile;
    if (packageJson == null) {
      VirtualFile folder = candidateDir;
      if (folder == null) {
        FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
        descriptor.setTitle("Select Folder To Create package.json");
        folder = FileChooser.chooseFile(descriptor, project, project.getBaseDir());
      }

      if (folder == null) return null;

      final PsiDirectory directory = PsiManager.getInstance(project).findDirectory(folder);
      if (directory == null) {
        // The error dialog is deferred with invokeLater so it is not shown while the caller's
        // write action is still running.
        ApplicationManager.getApplication().invokeLater(
          () -> Messages.showErrorDialog(project, "Error when trying to create package.json.", "Put Node.js Module into package.json"));
        return null;
      }
      psiFile = directory.findFile("package.json");
      if (psiFile == null) {
        psiFile = PackageJsonUtil.createPackageJson(directory, false);
      }
    }
    else {
      psiFile = PsiManager.getInstance(project).findFile(packageJson);
    }
    return psiFile;
  }

  /**
   * Returns true when the new section could not be built, which tells invokeAction to stop. The
   * placeholder first property in the dummy text puts a comma just before the wanted property, and
   * that comma is copied in when the object already has properties.
   */
  private boolean createDependencyObject(@NotNull final Project project, final JsonObject topObject, final String propertyName) {
    final JsonProperty depProperty = createDepProperty(project, propertyName);
    if (depProperty == null) return true;

    final List<JsonProperty> list = topObject.getPropertyList();
    if (list.isEmpty()) {
      // With no properties, the section is placed right after the first child of the object, the
      // opening brace, without a comma.
      topObject.addAfter(depProperty, topObject.getFirstChild());
    }
    else {
      JsonProperty last = list.get(list.size() - 1);
      final PsiElement added = topObject.addAfter(depProperty.getPrevSibling(), last);
      topObject.addAfter(depProperty, added);
    }
    return false;
  }

  /**
   * Appends the module to an existing section, with the same return meaning as
   * createDependencyObject. For example, in a section holding "a": "1", adding module b copies the
   * comma and then "b": "latest", giving "a": "1","b": "latest".
   */
  private boolean addDependencyRecord(@NotNull final Project project, final JsonProperty property) {
    final JsonObject object = ObjectUtils.tryCast(property.getValue(), JsonObject.class);
    // A section whose value is not an object, such as a string, is left alone and the fix stops.
    if (object == null) return true;

    final String moduleName = myModuleElement.getModuleName();
    final PsiFile dummyFile = createDummyFile(project, "{\"\":1,\"" + moduleName + "\": \"latest\"}");
    final JsonObject newTopObject = ObjectUtils.tryCast(dummyFile.getFirstChild(), JsonObject.class);
    if (newTopObject == null) return true;

    final JsonProperty newDepProperty = newTopObject.findProperty(moduleName);
    if (newDepProperty == null) return true;

    final List<JsonProperty> innerProperties = object.getPropertyList();
    if (innerProperties.isEmpty()) object.addAfter(newDepProperty, object.getFirstChild());
    else {
      final PsiElement added = object.addAfter(newDepProperty.getPrevSibling(), innerProperties.get(innerProperties.size() - 1));
      object.addAfter(newDepProperty, added);
    }
    return false;
  }

  @Nullable
  private JsonProperty createDepProperty(@NotNull final Project project, final String propertyName) {
    final String moduleName = myModuleElement.getModuleName();
    final PsiFile dummyFile = createDummyFile(project, "{\"\":1,\"" + propertyName + "\": {\"" + moduleName + "\": \"latest\"}}");
    final JsonObject object = ObjectUtils.tryCast(dummyFile.getFirstChild(), JsonObject.class);
    if (object == null) return null;

    final JsonProperty depProperty = object.findProperty(propertyName);
    if (depProperty == null) return null;
    return depProperty;
  }

  /**
   * Parses text as an in-memory JSON file, used only as a source of PSI elements to copy into the
   * real package.json.
   */
  private static PsiFile createDummyFile(Project project, String text) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    return psiFileFactory.createFileFromText("dummy.json", JsonFileType.INSTANCE, text);
  }
}
