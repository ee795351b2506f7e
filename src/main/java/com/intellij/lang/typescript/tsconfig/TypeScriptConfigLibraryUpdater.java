/*
 * Keeps the project's additional TypeScript roots in line with the rootDirs, baseUrl and paths
 * settings of the project's tsconfig files. Requests from queueToUpdate are merged in a delayed
 * queue. update then reads the config files under a read action, and processAndUpdateFiles
 * collects candidate directories and files from them. updateFiles drops any candidate already
 * inside the project. When the remaining set differs from the exclude manager's current additional
 * roots, or the deprecated library still exists, updateLibrary applies it in a write action.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.TypeScriptSettings;
import com.intellij.lang.typescript.settings.exclude.TypeScriptExcludeManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigLibraryUpdater {
  /**
   * Library name checked in processConfigsDirectory: when a library with this name exists but is
   * not associated with the project, automatic updating is skipped.
   */
  public static final String TSCONFIG_PATHS_LIBRARY = "tsconfig$paths";
  private static final String DEPRECATED_TSCONFIG_LIBRARY = "tsconfig$roots";
  /**
   * Quiet period of 6000 ms that the merging queue waits before running an update.
   */
  private static final int UPDATE_TIME = (int)TimeUnit.SECONDS.toMillis(6);

  @NotNull
  private final Project myProject;
  @NotNull
  private final MergingUpdateQueue myQueue;

  public TypeScriptConfigLibraryUpdater(@NotNull final Project project) {
    myProject = project;
    myQueue = new MergingUpdateQueue("Update typescript config additional roots/paths", UPDATE_TIME, true, null, myProject, null,
                                     Alarm.ThreadToUse.POOLED_THREAD);
    // Each new request restarts the 6-second timer, so a burst of config edits produces a single
    // update once edits stop.
    myQueue.setRestartTimerOnAdd(true);
  }

  /**
   * Requests are queued only when the project's TypeScript settings enable auto-including config
   * paths; otherwise the call does nothing.
   */
  public void queueToUpdate() {
    TypeScriptSettings settings = TypeScriptSettings.getSettings(myProject);
    if (settings != null && settings.isAutoIncludeConfigPaths()) {
      // Using this updater as the update's identity lets the queue merge repeated requests into
      // one pending run.
      myQueue.queue(new Update(this) {
        @Override
        public void run() {
          update();
        }
      });
    }
  }

  private void update() {
    Runnable runnable = () -> {
      if (myProject.isDisposed()) {
        return;
      }
      TypeScriptConfigService provider = TypeScriptConfigService.Provider.get(myProject);
      Collection<VirtualFile> configFiles = provider.getConfigFiles();
      if (configFiles.isEmpty()) {
        return;
      }
      processConfigsDirectory(configFiles);
    };
    if (ApplicationManager.getApplication().isDispatchThread()) {
      runnable.run();
    }
    else {
      // Off the dispatch thread the work runs in a read action that gives way to pending write
      // actions. When it is cancelled this way, the whole update is queued again rather than lost.
      boolean result = ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(runnable);
      if (!result) {
        queueToUpdate();
      }
    }
  }

  /**
   * Needs read access. Stops early if the project is disposed, or if the paths library exists but
   * the user has detached it from the project.
   */
  void processConfigsDirectory(@NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (myProject.isDisposed()) {
      return;
    }
    ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
    ScriptingLibraryMappings libraryMappings = libraryManager.getLibraryMappings();
    ScriptingLibraryModel pathsLibrary = libraryManager.getLibraryByName(TSCONFIG_PATHS_LIBRARY);
    if (pathsLibrary != null) {
      if (!libraryMappings.isAssociatedWithProject(TSCONFIG_PATHS_LIBRARY)) {
        return;
      }
    }
    processAndUpdateFiles(files);
  }

  private void updateFiles(@NotNull Collection<VirtualFile> possibleLibraryFiles) {
    Application application = ApplicationManager.getApplication();
    // Read access is needed for the project scope and file index queries below, and for reading
    // the exclude manager's current roots.
    application.assertReadAccessAllowed();

    GlobalSearchScope projectScope = GlobalSearchScope.projectScope(myProject);
    ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(myProject);
    // Keeps only locations outside the project: anything under a node_modules directory, in the
    // project scope or under a content root is already visible or handled, so it is not added as
    // an extra root.
    List<VirtualFile> files = ContainerUtil.filter(possibleLibraryFiles, file -> {
      if (NodeModuleUtil.hasNodeModulesDirInPath(file, null)) {
        return false;
      }
      if (projectScope.accept(file)) {
        return false;
      }
      if (projectFileIndex.getContentRootForFile(file, true) != null) {
        return false;
      }
      return true;
    });
    if (!checkNeedUpdate(myProject, files)) {
      return;
    }
    TypeScriptConfigService provider = TypeScriptConfigService.Provider.get(myProject);
    ModificationTracker tracker = provider.getTracker();
    // The config tracker's count is captured now so a deferred write can detect that configs
    // changed in the meantime.
    long modificationCount = tracker.getModificationCount();
    Runnable runnable = () -> WriteAction.run(() -> updateLibrary(myProject, files));
    if (application.isDispatchThread()) {
      runnable.run();
    }
    else {
      // The condition marks the queued write as expired when the config modification count has
      // moved, so stale roots are never written; a later queued update computes fresh ones.
      application.invokeLater(runnable, (Condition)aVoid -> {
        return modificationCount != tracker.getModificationCount();
      });
    }
  }

  private void processAndUpdateFiles(@NotNull Collection<VirtualFile> configFiles) {
    if (configFiles.isEmpty()) {
      return;
    }
    TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(myProject);
    Collection<VirtualFile> files = new HashSet<>();
    for (VirtualFile file : configFiles) {
      TypeScriptConfig config = configService.parseConfigFile(file);
      ProgressManager.checkCanceled();
      if (config == null) {
        continue;
      }
      // One config with errors aborts the whole pass, leaving the current additional roots
      // untouched instead of replacing them with a partial set.
      if (config.hasErrors()) {
        return;
      }
      Collection<PsiFileSystemItem> roots = config.getRootDirs();
      for (PsiFileSystemItem fsItem : roots) {
        VirtualFile root = fsItem.getVirtualFile();
        if (root == null) {
          continue;
        }
        String path = root.getCanonicalPath();
        // Paths of two characters or fewer, such as the filesystem root "/", are never added as
        // roots.
        if (path == null || path.length() <= 2) {
          continue;
        }
        files.add(root);
      }
      Collection<VirtualFile> baseUrlRelatedFiles = getBaseUrlRelatedFiles(config);
      files.addAll(baseUrlRelatedFiles);
    }
    updateFiles(files);
  }

  @NotNull
  protected Collection<VirtualFile> getBaseUrlRelatedFiles(@NotNull TypeScriptConfig config) {
    VirtualFile baseUrl = config.getBaseUrl();
    if (baseUrl == null) {
      return ContainerUtil.emptyList();
    }
    Collection<JSModulePathSubstitution> mappings = config.getPaths();
    if (mappings.isEmpty()) {
      return getBaseUrlFile(baseUrl);
    }
    ArrayList<VirtualFile> result = new ArrayList<>();
    for (JSModulePathSubstitution mapping : mappings) {
      for (String path : mapping.getMappings()) {
        if (!pathCanBeProcessed(path)) {
          return getBaseUrlFile(baseUrl);
        }
        boolean endsWithStar = path.contains("*");
        if (endsWithStar) {
          path = path.substring(0, path.indexOf("*"));
        }
        VirtualFile fileByPath = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, path);
        // A mapping with no star that does not resolve as written is retried with each TypeScript
        // extension in turn. For example, "lib/main" is tried as "lib/main" plus an extension, and
        // the first match wins.
        if (!endsWithStar && fileByPath == null) {
          for (String extension : TypeScriptUtil.TYPESCRIPT_EXTENSIONS) {
            fileByPath = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, path + extension);
            if (fileByPath != null) {
              break;
            }
          }
        }
        if (fileByPath == null) {
          continue;
        }
        String pathToFile = fileByPath.getCanonicalPath();
        if (pathToFile == null || pathToFile.length() <= 2) {
          continue;
        }

        result.add(fileByPath);
      }
    }
    return result;
  }

  @NotNull
  private static List<VirtualFile> getBaseUrlFile(@NotNull VirtualFile baseUrl) {
    String canonicalPath = baseUrl.getCanonicalPath();
    if (canonicalPath != null && canonicalPath.length() > 2) {
      return ContainerUtil.createMaybeSingletonList(baseUrl);
    }
    return ContainerUtil.emptyList();
  }

  /**
   * The deprecated library still being present forces an update so updateLibrary can remove it.
   * Otherwise the order of files is ignored and only set equality with the current roots matters.
   */
  private static boolean checkNeedUpdate(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Library deprecatedLibrary = getDeprecatedLibrary(project);
    if (deprecatedLibrary != null) {
      return true;
    }
    TypeScriptExcludeManager excludeManager = TypeScriptExcludeManager.getInstance(project);
    if (excludeManager == null) {
      return false;
    }
    Collection<VirtualFile> roots = new HashSet<>(excludeManager.getAdditionalRoots());
    return !new HashSet<>(files).equals(roots);
  }

  @Nullable
  private static Library getDeprecatedLibrary(@NotNull Project project) {
    ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    LibraryTable table = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.PROJECT);
    return table.getLibraryByName(DEPRECATED_TSCONFIG_LIBRARY);
  }

  /**
   * Runs inside the write action set up by updateFiles. It removes the deprecated library if
   * present, replaces the exclude manager's additional roots with files, then commits the library
   * manager's changes.
   */
  private static void updateLibrary(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
    if (project.isDisposed()) {
      return;
    }
    TypeScriptExcludeManager excludeManager = TypeScriptExcludeManager.getInstance(project);
    if (excludeManager == null) {
      return;
    }
    Library deprecatedLibrary = getDeprecatedLibrary(project);
    ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    if (deprecatedLibrary != null) {
      ScriptingLibraryModel model = libraryManager.getScriptingLibraryTable().getModel(deprecatedLibrary);
      libraryManager.removeLibrary(model);
    }
    libraryManager.getLibraryByName(TSCONFIG_PATHS_LIBRARY);

    excludeManager.updateAdditionalRoots(files);

    libraryManager.commitChanges();
  }

  private static boolean pathCanBeProcessed(String path) {
    return JSPathMappingsUtil.isPatternOrMappingEndsWithStar(path) || path.contains("/*") || !path.contains("*");
  }
}
