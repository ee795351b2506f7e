/*
 * Connects npm to the shared JavaScript build-tool framework: it supplies the npm labels, icons,
 * tool window and task tree, finds package.json buildfiles, reads their scripts into an
 * NpmScriptsStructure, and links chosen scripts to npm run configurations. Buildfile detection
 * queries the filename index, but during indexing it falls back to checking each content root
 * directly. Fetched structures are cached on the PSI file of each package.json under
 * STRUCTURE_KEY. setupRunConfiguration writes the package.json path, the RUN_SCRIPT command and
 * the script names, which are the same three values isConfigurationMatched compares for a task
 * set, so a configuration set up from a task set later matches that task set.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtToolWindowManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmConfigurationType;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmScriptsService extends JsbtService {
  private static final Logger LOG = Logger.getInstance(PackageJsonFileManager.class);
  /**
   * Shared instance handed out by getInstance, built on first use through the inherited
   * newLazyInstance helper.
   */
  private static final NotNullLazyValue<NpmScriptsService> LAZY_INSTANCE = newLazyInstance(NpmScriptsService.class);
  /**
   * Keyed by the class name; each package.json PSI file holds its cached structure under this key.
   */
  private static final Key<CachedValue<NpmScriptsStructure>> STRUCTURE_KEY =
    Key.create(NpmScriptsService.class.getName());

  @NotNull
  public static NpmScriptsService getInstance() {
    return LAZY_INSTANCE.getValue();
  }

  @NotNull
  @Override
  public String getName() {
    return "npm";
  }

  @NotNull
  @Override
  public String getMenuItemDisplayName() {
    return "npm Scripts";
  }

  @NotNull
  @Override
  public String getSearchEverywhereDescription() {
    return "npm script";
  }

  @NotNull
  @Override
  public String getReloadTasksActionName() {
    return "Reload scripts";
  }

  @NotNull
  @Override
  public String getToolWindowSettingsActionName() {
    // The ampersand marks the mnemonic letter of the action text.
    return "&Edit npm Configurations...";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.BuildTools.Npm.Npm_16;
  }

  @NotNull
  @Override
  public JsbtFileManager getFileManager(@NotNull Project project) {
    return PackageJsonFileManager.getInstance(project);
  }

  @NotNull
  @Override
  protected JsbtToolWindowManager createToolWindowManager(@NotNull Project project) {
    return new JsbtToolWindowManager(project, "npm", JavaScriptLanguageIcons.BuildTools.Npm.Npm_13, "reference.tool.window.npm", this);
  }

  @NotNull
  @Override
  public JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String layoutPlace) {
    return new NpmTaskTreeView(this, project, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles(@NotNull Project project) {
    // The filename index cannot be queried while indexing runs, so this falls back to looking only
    // for a package.json directly under each content root, across all modules and keeping files
    // without scripts.
    if (DumbService.isDumb(project)) {
      return detectAllBuildfilesInContentRoots(project, false, false);
    }
    else {
      // The index lookup needs read access; a project disposed in the meantime yields an empty
      // list instead of a query.
      return ReadAction.compute(() -> {
        if (project.isDisposed()) {
          return Collections.emptyList();
        }
        // Library content is left out of the search scope, so only package.json files in project
        // content are returned.
        GlobalSearchScope scope = JSLibraryUtil.getContentScopeWithoutLibraries(project);
        Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(project, "package.json", scope);
        // Copied into an ArrayList so the index's collection is returned as the List this method
        // promises.
        return new ArrayList<>(files);
      });
    }
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project, boolean webModulesOnly,
                                                             boolean filterOutEmptyBuildfiles) {
    // A smart list stays small when a project has zero or one buildfile, which is the common case
    // here.
    List<VirtualFile> buildfiles = ContainerUtil.newSmartList();
    JsbtUtil.iterateOverContentRoots(project, webModulesOnly, ((contentRoot) -> {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(contentRoot);
      LOG.info("Found package.json in " + contentRoot.getPath() + ": " + packageJson);
      // With filterOutEmptyBuildfiles set, a package.json is kept only if at least one script is
      // found in it; one that fails to parse is dropped the same way.
      if (packageJson != null && (!filterOutEmptyBuildfiles || hasScripts(project, packageJson))) {
        buildfiles.add(packageJson);
      }
    }));
    return buildfiles;
  }

  /**
   * Parses the file directly rather than through the cache in fetchBuildfileStructure; a fetch
   * failure is treated as having no scripts instead of being passed on.
   */
  private static boolean hasScripts(@NotNull Project project, @NotNull VirtualFile packageJson) {
    try {
      NpmScriptsStructure structure = NpmScriptsUtil.listTasks(project, packageJson);
      return !structure.getTaskNames().isEmpty();
    }
    catch (JsbtTaskFetchException e) {
      return false;
    }
  }

  @Override
  public String getBuildfileCommonName() {
    return "package.json";
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    return PackageJsonUtil.isPackageJsonFile(file);
  }

  @NotNull
  @Override
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new NpmScriptsStructure(buildfile);
  }

  @NotNull
  @Override
  public NpmScriptsStructure fetchBuildfileStructure(@NotNull Project project, @NotNull VirtualFile packageJson)
    throws JsbtTaskFetchException {
    // All checks run inside one read action: a disposed project or missing PSI file gives a
    // generic error, and an invalid file is reported as a syntax error.
    return ReadAction.compute(() -> {
      if (project.isDisposed()) {
        throw JsbtTaskFetchException.newGenericException(packageJson, project + " is disposed already");
      }
      if (!packageJson.isValid()) {
        throw JsbtTaskFetchException.newBuildfileSyntaxError(packageJson);
      }
      PsiFile psiFile = PsiManager.getInstance(project).findFile(packageJson);
      if (psiFile == null) {
        throw JsbtTaskFetchException.newGenericException(packageJson, "Cannot find PSI file");
      }
      // The structure is cached on the PSI file and dropped whenever that file changes, so
      // repeated fetches do not re-parse unchanged JSON. A failure is cached as null, and the
      // scripts are listed again outside the cache so that the caller gets the failure.
      NpmScriptsStructure structure = CachedValuesManager.getCachedValue(psiFile, STRUCTURE_KEY, () -> {
        NpmScriptsStructure value;
        try {
          value = NpmScriptsUtil.listTasks(project, packageJson);
        }
        catch (JsbtTaskFetchException ignored) {
          value = null;
        }
        return CachedValueProvider.Result.create(value, psiFile);
      });
      // If the uncached retry now succeeds, its structure is returned without being stored in the
      // cache.
      return structure != null ? structure : NpmScriptsUtil.listTasks(project, packageJson);
    });
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return NpmConfigurationType.getInstance();
  }

  /**
   * Two kinds of pattern are accepted; for example, a task set with scripts build and test from
   * /p/package.json matches a RUN_SCRIPT configuration whose scripts are test, build and whose
   * path is /p/package.json, since names are compared without regard to order.
   */
  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    if (runConfiguration instanceof NpmRunConfiguration) {
      NpmRunSettings runSettings = ((NpmRunConfiguration)runConfiguration).getRunSettings();
      if (patternObject instanceof NpmRunSettings) {
        NpmRunSettings patternRunSettings = (NpmRunSettings)patternObject;
        return patternRunSettings.getCommand() == runSettings.getCommand() &&
               JsbtUtil.equalsOrderless(patternRunSettings.getScriptNames(), runSettings.getScriptNames()) &&
               patternRunSettings.getPackageJsonSystemIndependentPath().equals(runSettings.getPackageJsonSystemIndependentPath());
      }
      if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet patternTaskSet = (JsbtTaskSet)patternObject;
        return runSettings.getCommand() == NpmCommand.RUN_SCRIPT &&
               JsbtUtil.equalsOrderless(patternTaskSet.getTaskNames(), runSettings.getScriptNames()) &&
               patternTaskSet.getStructure().getBuildfile().getPath().equals(runSettings.getPackageJsonSystemIndependentPath());
      }
    }
    // Configurations of other types, and patterns that are neither settings nor task sets, never
    // match.
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // The casts require a task set built from this service's structure and a configuration of the
    // npm type; anything else throws ClassCastException.
    NpmScriptsStructure structure = (NpmScriptsStructure)taskSet.getStructure();
    NpmRunConfiguration npmRunConfiguration = (NpmRunConfiguration)runConfiguration;
    // The configuration's other settings are kept; only the path, command and script names are
    // replaced.
    NpmRunSettings merged = npmRunConfiguration.getRunSettings().toBuilder()
      .setPackageJsonPath(structure.getBuildfile().getPath())
      .setCommand(NpmCommand.RUN_SCRIPT)
      .setScriptNames(taskSet.getTaskNames())
      .build();
    NpmRunConfigurationProducer.setupConfigurationFromSettings(npmRunConfiguration, merged);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextBuildfile) {
    // npm has no listing settings of its own, so this opens the run configuration editor and
    // always reports true.
    editConfigurations(project);
    return true;
  }
}
