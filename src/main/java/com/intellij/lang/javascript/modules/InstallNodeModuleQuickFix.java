/*
 * Offers a quick fix that installs a missing Node.js module, or runs a full dependency install,
 * next to a chosen package.json. Both entry points, applyFix and invoke, go through applyFixImpl,
 * which picks a valid package.json (asking the user when several exist) and hands it to
 * invokeAction. invokeAction requires a configured interpreter and makes sure the package.json
 * exists and is saved. It then starts the installer in that file's directory with a listener that
 * closes the external-update notification and reports errors. The module name is read live from a
 * ModuleElement, which holds a smart pointer, so the fix can notice that its source element
 * changed or vanished.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.components.JBList;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.PackageManagementService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallNodeModuleQuickFix implements LocalQuickFix, IntentionAction, JSModulesQuickFix, Comparable<FileModifier> {

  /**
   * Live source of the module name; its value can change after construction as the PSI is edited.
   */
  private final ModuleElement myModuleElement;
  private final boolean myInstallAll;
  private final boolean myAsDevDependency;
  /**
   * Candidate package.json files; showSelectPackagePopupIfRequired drops the invalid ones only
   * when the fix runs.
   */
  private final List<VirtualFile> myPackageJsonFiles;
  /**
   * Name captured at construction; isAvailable compares it against the current name so the fix
   * stops being offered once the import text changes or the element becomes invalid and yields
   * null.
   */
  private final String myModuleName;

  public InstallNodeModuleQuickFix(@NotNull ModuleElement module, @NotNull Collection<? extends VirtualFile> virtualFiles) {
    this(module, false, false, virtualFiles);
  }

  protected InstallNodeModuleQuickFix(@NotNull ModuleElement module,
                                      boolean installAll,
                                      boolean asDevDependency,
                                      @NotNull Collection<? extends VirtualFile> virtualFiles) {
    myModuleElement = module;
    myModuleName = module.getModuleName();
    myInstallAll = installAll;
    myAsDevDependency = asDevDependency;
    // Copied into a new list, so later changes to the caller's collection do not affect this fix.
    myPackageJsonFiles = new ArrayList<>(virtualFiles);
  }

  @Override
  @Nls
  @NotNull
  public String getText() {
    String moduleName = myModuleElement.getModuleName();

    // Install-all wins over the dev-dependency flag when both are set.
    if (myInstallAll) {
      return "Run " + NpmManager.getInstance(myModuleElement.getProject()).getNpmInstallPresentableText();
    } else if (myAsDevDependency) {
      return JSBundle.message("node.js.quickfix.install.node.module.with.dev.dependencies.text", moduleName);
    }
    return JSBundle.message("node.js.quickfix.install.node.module.text", moduleName);
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return getText();
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("node.js.quickfix.install.node.module.family.name");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return StringUtil.equals(myModuleName, myModuleElement.getModuleName());
  }

  @Override
  public final void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    applyFixImpl(project, file);
  }

  /**
   * Returning false keeps the platform from wrapping invoke in a write action; the popup, dialogs
   * and installer start all run outside one.
   */
  @Override
  public final boolean startInWriteAction() {
    return false;
  }

  @Override
  public final void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    applyFixImpl(project, descriptor.getPsiElement().getContainingFile());
  }

  private void applyFixImpl(@NotNull final Project project, @NotNull final PsiFile psiFile) {
    showSelectPackagePopupIfRequired(project, myPackageJsonFiles, packageJson -> invokeAction(project, psiFile, packageJson));
  }

  /**
   * packageJson is null when no valid file was supplied; with installAll set, that case falls
   * through to the single-module install path below.
   */
  private void invokeAction(@NotNull final Project project, @NotNull final PsiFile psiFile, @Nullable VirtualFile packageJson) {
    if (myInstallAll && packageJson != null) {
      InstallNodeLocalDependenciesAction.runAndShowConsole(project, packageJson);
      return;
    }
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();

    if (interpreter == null) {
      Messages.showErrorDialog(project,
                               JSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.text"),
                               JSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title"));
      return;
    }

    // May create the package.json; a null result stops the install.
    packageJson = savePackageJson(project, packageJson);
    if (packageJson == null) return;

    String extra = buildExtraOptions(project, myAsDevDependency);
    String moduleName = myModuleElement.getModuleName();
    // Null when the pointed-to element is gone or invalid.
    if (moduleName == null) return;
    // Re-runs highlighting for the file so the unresolved-module problem gets re-checked.
    DaemonCodeAnalyzer.getInstance(project).restart( psiFile);

    if (project.getBasePath() == null) {
      return;
    }

    PackageManagementService.Listener listener = createListener(project, packageJson, moduleName);

    NpmPackageInstallerLight
      installerLight = ServiceManager.getService(NpmPackageInstallerLight.class);
    // npm or yarn runs in the directory holding the chosen package.json, so that file is the one
    // they update.
    final File workingDir = new File(packageJson.getParent().getPath());

    installerLight.installPackage(project, interpreter, moduleName, null, workingDir, listener, extra);
  }

  /**
   * Picks the save flag by package manager: yarn with dev gives "--dev", npm with dev gives
   * "--save-dev", npm without dev gives "--save", and yarn without dev gives null for no extra
   * option.
   */
  @Nullable
  public static String buildExtraOptions(@NotNull Project project, boolean asDevDependency) {
    boolean yarn = NpmUtil.isYarnAlikePackageRef(NpmManager.getInstance(project).getPackageRef());
    if (asDevDependency) {
      return yarn ? "--dev" : "--save-dev";
    } else {
      return yarn ? null : "--save";
    }
  }

  @NotNull
  public static PackageManagementService.Listener createListener(@NotNull Project project,
                                                                 @Nullable VirtualFile packageJson,
                                                                 @NotNull String moduleName) {
    // The external update is registered right away, before installation begins; done is run on
    // every finish, whether it failed or succeeded.
    final Runnable done = PackageJsonDependenciesExternalUpdateManager.getInstance(project).externalUpdateStarted(packageJson, moduleName);
    return new PackageManagementService.Listener() {
      @Override
      public void operationStarted(String packageName) {
      }

      @Override
      public void operationFinished(String packageName, @Nullable PackageManagementService.ErrorDescription errorDescription) {
        done.run();
        if (errorDescription != null) {
          Messages.showErrorDialog(project,
                                   JSBundle.message("node.js.quickfix.install.node.module.error.prefix.text", errorDescription.getMessage()),
                                   JSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title"));
        }
      }
    };
  }

  @Override
  public int compareTo(@NotNull FileModifier o) {
    // The install-all variant has id 0 and sorts before single-module fixes with id 1; any other
    // FileModifier compares as equal.
    if (o instanceof InstallNodeModuleQuickFix) {
      return Comparing.compare(getCompareId(), ((InstallNodeModuleQuickFix)o).getCompareId());
    }
    return 0;
  }

  /**
   * ensurePackageJsonExist may create the file and return its PSI; if it returns null, the
   * original file is kept. The document is saved so the installer reads the edited contents from
   * disk.
   */
  private static VirtualFile savePackageJson(Project project, VirtualFile packageJson) {
    PsiFile psiFile = RecordModuleIntoPackageJsonQuickFix.ensurePackageJsonExist(project, packageJson, null);
    packageJson = psiFile != null ? psiFile.getVirtualFile() : packageJson;
    if (packageJson != null) {
      FileDocumentManager documentManager = FileDocumentManager.getInstance();
      Document document = documentManager.getDocument(packageJson);
      if (document != null) {
        documentManager.saveDocument(document);
      }
    }
    return packageJson;
  }

  /**
   * Calls consumer with null when no valid file remains, with the only file or the first file in
   * unit-test mode, and otherwise only after the user picks from a popup. A cancelled popup never
   * calls consumer.
   */
  static void showSelectPackagePopupIfRequired(@NotNull Project project, @NotNull List<VirtualFile> packageJsonFiles, @NotNull Consumer<? super VirtualFile> consumer) {
    final List<VirtualFile> filtered = ContainerUtil.filter(packageJsonFiles, file -> file.isValid());
    if (filtered.isEmpty()) {
      consumer.consume(null);
    } else if (filtered.size() == 1 || ApplicationManager.getApplication().isUnitTestMode()) {
      consumer.consume(filtered.get(0));
    } else {
      // The displayed paths are built from the sorted list, so a list index maps directly to
      // finalPackageJsonFiles.
      Collections.sort(filtered, NodeModuleUtil.VIRTUAL_FILE_COMPARATOR);
      final JBList<Object> list = new JBList<>();
      final List<Object> data = new ArrayList<>();
      for (VirtualFile file : filtered) {
        data.add(file.getPath());
      }
      list.setListData(ArrayUtil.toObjectArray(data));
      final List<VirtualFile> finalPackageJsonFiles = filtered;
      final JBPopup popup = JBPopupFactory.getInstance().createListPopupBuilder(list)
                                          .setTitle("Select package.json File")
                                          .setItemChoosenCallback(() -> {
                                            final int index = list.getSelectedIndex();
                                            // A negative index means nothing is selected, so
                                            // nothing is consumed.
                                            if (index >= 0) {
                                              consumer.consume(finalPackageJsonFiles.get(index));
                                            }
                                          }).createPopup();
      // Anchors the popup at the active editor when there is one, otherwise centres it in the
      // current window.
      final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      if (editor != null) {
        popup.showInBestPositionFor(editor);
      }
      else {
        popup.showCenteredInCurrentWindow(project);
      }
    }
  }

  private int getCompareId() {
    if (myInstallAll) {
      return 0;
    }
    return 1;
  }

  /**
   * Abstraction over the PSI element that names the module; getModuleName returns null when the
   * element is no longer available.
   */
  public interface ModuleElement {
    @Nullable String getModuleName();

    @NotNull Project getProject();
  }

  static class StringLiteralModuleElement extends ModuleElementBase<PsiElement> {
    StringLiteralModuleElement(@NotNull PsiElement literal) {
      super(literal);
    }

    @Override
    protected String getModuleNameImpl(@NotNull PsiElement literal) {
      // Uses the element's full raw text as the module specifier; getModuleName then reduces it
      // with getNodeModuleName.
      return StringUtil.notNullize(literal.getText());
    }
  }

  static class ES6FromClauseModuleElement extends ModuleElementBase<ES6FromClause> {
    ES6FromClauseModuleElement(@NotNull ES6FromClause element) {
      super(element);
    }

    @Override
    protected String getModuleNameImpl(@NotNull ES6FromClause element) {
      // The reference text of the from clause is unquoted before it is reduced to a module name.
      return JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(element.getReferenceText()));
    }
  }

  /**
   * Holds its element through a smart pointer so it survives reparsing. getModuleName yields null
   * once the element is gone or invalid; otherwise it passes the subclass's raw specifier through
   * JSFileReferencesUtil.getNodeModuleName.
   */
  abstract static class ModuleElementBase<T extends PsiElement> implements ModuleElement {
    protected final SmartPsiElementPointer<T> myPointer;

    ModuleElementBase(@NotNull T element) {
      myPointer = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    }

    @Override
    @Nullable
    public String getModuleName() {
      T element = myPointer.getElement();
      if (element != null && element.isValid()) {
        return JSFileReferencesUtil.getNodeModuleName(getModuleNameImpl(element));
      }
      return null;
    }

    protected abstract String getModuleNameImpl(@NotNull T element);

    @Override
    @NotNull
    public Project getProject() {
      // The project comes from the pointer, so it is available even after the element itself is
      // gone.
      return myPointer.getProject();
    }
  }
}
