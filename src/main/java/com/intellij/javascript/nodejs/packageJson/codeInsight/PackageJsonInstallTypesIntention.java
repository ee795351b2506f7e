/*
 * An editor intention for package.json that offers to install the "@types/" package for the
 * dependency name under the caret. It is offered only when the types package is not declared yet
 * and the installed module ships no declarations of its own. Both isAvailable and invoke find the
 * name literal through getModuleNameLiteral. invoke then starts a cancellable background task that
 * fetches the published versions from the npm registry and picks one close to the declared range
 * under a read action. It runs the installer in the package.json directory and finally refreshes
 * that file.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight;

import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions;
import com.intellij.javascript.nodejs.packageJson.InstalledPackageVersion;
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder;
import com.intellij.javascript.nodejs.packageJson.NpmRegistryService;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.InstallNodeModuleQuickFix;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.PackageInstaller;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.packaging.PackageManagementService;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonInstallTypesIntention extends BaseIntentionAction {

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("package.json.install.types.fix.family.name");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    JsonStringLiteral literal = getModuleNameLiteral(editor, file);

    if (literal == null) {
      return false;
    }
    String packageName = literal.getValue();

    // A name beginning with "@types" gets no offer, so the action is never proposed for a type
    // package itself.
    if (packageName.startsWith("@types")) {
      return false;
    }

    VirtualFile packageJson = file.getVirtualFile();
    PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    String typesPackageName = "@types/" + packageName;
    // The types package may already be listed in any dependency section; then there is nothing to
    // add.
    if (data.isDependencyOfAnyType(typesPackageName)) {
      return false;
    }

    // Without a node_modules folder next to package.json, the installed module cannot be
    // inspected, so the action stays hidden.
    VirtualFile nodeModules = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
    if (nodeModules == null) {
      return false;
    }
    NodeInstalledPackageFinder finder = new NodeInstalledPackageFinder(literal.getProject(), packageJson);
    InstalledPackageVersion moduleInfo = finder.findInstalledPackage(packageName);
    if (moduleInfo == null) {
      return false;
    }
    VirtualFile modulePackageJson = moduleInfo.getPackageJson();
    if (modulePackageJson == null) {
      return false;
    }
    PackageJsonData moduleData = PackageJsonData.getOrCreate(modulePackageJson);
    // The module either declares typings in its own package.json or has an index.d.ts at its root;
    // either way it already carries declarations.
    if (moduleData.hasTypings() || moduleInfo.getPackageDir().findChild("index.d.ts") != null) {
      return false;
    }

    // The text is set only on the path that returns true and names the types package, e.g.
    // "@types/lodash".
    setText(JSBundle.message("node.js.quickfix.install.node.module.text", typesPackageName));
    return true;
  }

  /**
   * Returns the string literal under the caret only when it is the key of a property that
   * PackageJsonUtil treats as a package dependency in a package.json file. Any other caret
   * position, or a null editor or file, yields null.
   */
  @Nullable
  private static JsonStringLiteral getModuleNameLiteral(@Nullable Editor editor, @Nullable PsiFile file) {
    if (file == null || !PackageJsonUtil.isPackageJsonFile(file) || editor == null) {
      return null;
    }
    int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);
    if (element == null) {
      return null;
    }
    // The caret usually lands on the string token leaf, so step up to the literal that wraps it.
    if (element instanceof LeafPsiElement) {
      element = element.getParent();
    }
    if (!(element instanceof JsonStringLiteral)) {
      return null;
    }
    JsonProperty property = ObjectUtils.tryCast(element.getParent(), JsonProperty.class);
    if (property == null) {
      return null;
    }
    // With the caret on the version value rather than the package name, the action does not apply.
    if (property.getNameElement() != element) {
      return null;
    }
    if (!PackageJsonUtil.isPackageDependencyProperty(property)) {
      return null;
    }
    return (JsonStringLiteral)element;
  }

  @Override
  public void invoke(@NotNull final Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    final JsonStringLiteral literal = getModuleNameLiteral(editor, file);
    // Documents are saved before anything else, even when no literal is found, so the installer
    // sees the current package.json on disk.
    FileDocumentManager.getInstance().saveAllDocuments();
    if (literal == null) {
      return;
    }
    String packageName = literal.getValue();
    final String typesPackageName = "@types/" + packageName;
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
    if (interpreter == null) {
      return;
    }
    final VirtualFile packageJson = file.getVirtualFile();
    final VirtualFile parent = packageJson.getParent();
    String progressTitle = "Install " + typesPackageName;
    // The true argument makes the background task cancellable by the user.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, progressTitle, true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        NpmRegistryService npmRegistryService = NpmRegistryService.getInstance();
        AvailablePackageVersions versions = npmRegistryService.getCachedOrFetchPackageVersions(indicator, typesPackageName);
        List<SemVer> allVersions = versions.getVersions();
        if (allVersions.isEmpty()) {
          return;
        }
        // PSI is read from the background thread, so the version lookup must run in a read action.
        // The result is null when the declared version cannot be parsed or matched.
        String version = ReadAction.compute(() -> {
          return getVersionUnderReadAction(literal, allVersions);
        });
        String extraOptions = InstallNodeModuleQuickFix.buildExtraOptions(project, true);
        PackageManagementService.Listener listener = InstallNodeModuleQuickFix.createListener(project, packageJson, typesPackageName);
        // The install runs in the directory that holds package.json.
        PackageInstaller installer = new PackageInstaller(
          project,
          interpreter,
          typesPackageName,
          version,
          new File(parent.getPath()),
          listener,
          extraOptions
        );
        installer.run(indicator);
        // Refreshes package.json after the installer returns, so changes made to it on disk are
        // picked up.
        VfsUtil.markDirtyAndRefresh(true, false, false, packageJson);
      }
    });
  }

  /**
   * Reads the dependency's value, strips one leading non-digit character and matches the rest
   * against the registry versions. For example "^16.8.0" becomes "16.8.0". ">=1.0" becomes "=1.0",
   * which fails to parse and gives null.
   */
  @Nullable
  private static String getVersionUnderReadAction(@NotNull JsonStringLiteral literal, @NotNull List<SemVer> allVersions) {
    JsonProperty property = ObjectUtils.tryCast(literal.getParent(), JsonProperty.class);
    if (property == null) {
      return null;
    }
    JsonValue expectedValue = property.getValue();
    JsonStringLiteral valueLiteral = ObjectUtils.tryCast(expectedValue, JsonStringLiteral.class);
    if (valueLiteral == null) {
      return null;
    }
    String version = valueLiteral.getValue();
    if (version.isEmpty()) {
      return null;
    }
    if (!StringUtil.isDecimalDigit(version.charAt(0))) {
      version = version.substring(1);
    }
    SemVer versionNumber = SemVer.parseFromText(version);
    if (versionNumber == null) {
      return null;
    }

    SemVer matchedVersion = getMatchedVersion(versionNumber, allVersions);
    return matchedVersion == null ? null : matchedVersion.toString();
  }

  /**
   * Prefers an exact match, then the first version in list order with the same major and minor,
   * then the first with the same major, else null. For 16.8.0 against [15.0.0, 16.0.1, 16.8.3,
   * 16.9.0] there is no exact match, the same-major pick is 16.0.1 and the same-minor pick is
   * 16.8.3, so 16.8.3 is returned.
   */
  @Nullable
  private static SemVer getMatchedVersion(@NotNull SemVer toMatch, @NotNull List<SemVer> allVersions) {
    SemVer firstWithSameMajor = null;
    SemVer firstWithSameMinor = null;
    int minor = toMatch.getMinor();
    int major = toMatch.getMajor();
    for (SemVer version : allVersions) {
      // An exact match returns at once, even if same-minor candidates were already seen.
      if (version.equals(toMatch)) {
        return toMatch;
      }
      if (major != version.getMajor()) {
        continue;
      }
      if (firstWithSameMajor == null) {
        firstWithSameMajor = version;
      }
      // A same-minor candidate counts only after the major check above, so 15.8.x never matches
      // 16.8.0.
      if (firstWithSameMinor == null && minor == version.getMinor()) {
        firstWithSameMinor = version;
      }
    }
    return firstWithSameMinor != null
           ? firstWithSameMinor
           : firstWithSameMajor != null
             ? firstWithSameMajor
             : null;
  }
}
