/*
 * Pushes a JSLanguageLevel onto directories only, never onto individual files. A directory takes
 * its level from an explicit dialect mapping, or else from the misc.xml of a project store found
 * for it. Each pushed level is persisted as its enum ordinal in a file attribute. When that stored
 * value changes in a way JSRootConfigurationBase.requiresReparse reports, the indexed JS files
 * below the directory are flagged as changed. On startup and after roots change, the project-wide
 * level is pushed recursively into every directory of the mapped JS libraries. Outside tests and
 * headless runs, this is debounced through a shared queue.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.diagnostic.PerformanceWatcher;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.javascript.settings.JSRootConfigurationBase;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.roots.impl.FilePropertyPusher;
import com.intellij.openapi.roots.impl.PushedFilePropertiesUpdater;
import com.intellij.openapi.roots.impl.PushedFilePropertiesUpdaterImpl;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.DataInputOutputUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.project.ProjectKt;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryModelBackedBySyntheticLibrary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.serialization.JDomSerializationUtil;

public class JSLanguageLevelPusher implements FilePropertyPusher<JSLanguageLevel> {
  /**
   * The queue is shared by all projects and merges requests for 200 ms, restarting the timer on
   * every add. Because updates are queued with the project as identity, a burst of root changes
   * for one project collapses into a single library refresh.
   */
  private static final MergingUpdateQueue ourRefreshQueue =
    new MergingUpdateQueue("JS LanguageLevel update queue", 200, true, null, ApplicationManager.getApplication(), null, false)
      .setRestartTimerOnAdd(true);

  @Override
  public void initExtra(@NotNull Project project, @NotNull MessageBus bus) {
    updateJSLibraries(project);
  }

  @Override
  public @NotNull Key<JSLanguageLevel> getFileDataKey() {
    return DialectDetector.KEY;
  }

  @Override
  public boolean pushDirectoriesOnly() {
    return true;
  }

  @Override
  public @NotNull JSLanguageLevel getDefaultValue() {
    return JSLanguageLevel.DEFAULT;
  }

  @Override
  public @Nullable JSLanguageLevel getImmediateValue(@NotNull Project project, @Nullable VirtualFile file) {
    // With no file, the project-wide configured level is returned.
    if (file == null) return JSRootConfiguration.getInstance(project).getLanguageLevel();
    final JSLanguageLevel level = JSDialectsMappings.getInstance(project).getImmediateMapping(file);
    if (level != null) return level;
    // The project base directory skips the misc.xml lookup and falls through to null. Another
    // directory that has its own project store takes the languageLevel recorded in that store's
    // misc.xml.
    if (!file.equals(project.getBaseDir())) {
      VirtualFile ideaDirectory = ProjectKt.getProjectStoreDirectory(file);
      if (ideaDirectory != null) {
        VirtualFile misc = ideaDirectory.findChild("misc.xml");
        if (misc != null) {
          return findLevelInMiscXml(misc);
        }
      }
    }
    return null;
  }

  /**
   * The parsed misc.xml result is cached on the misc.xml VirtualFile itself.
   */
  private static final Key<CachedValue<JSLanguageLevel>> SUB_PROJECT_LEVEL_KEY = Key.create("js.sub.project.level");

  private static @Nullable JSLanguageLevel findLevelInMiscXml(VirtualFile misc) {
    CachedValue<JSLanguageLevel> cachedValue = misc.getUserData(SUB_PROJECT_LEVEL_KEY);

    if (cachedValue == null) {
      // The value depends on misc so it is recomputed after the file changes. Any parse failure, a
      // missing JavaScriptSettings component or a missing languageLevel field yields null. An
      // unrecognized name becomes DEFAULT through ofId.
      cachedValue = new CachedValueImpl<>(() -> {
        JSLanguageLevel languageLevel = null;
        try {
          final Element root = JDOMUtil.load(misc.getInputStream());
          final Element jsSettings = JDomSerializationUtil.findComponent(root, "JavaScriptSettings");
          if (jsSettings != null) {
            String languageName = JDOMExternalizerUtil.readField(jsSettings, "languageLevel");
            if (languageName != null) {
              languageLevel = JSLanguageLevel.ofId(languageName);
            }
          }
        }
        catch (Throwable ignored) {
        }
        return new CachedValueProvider.Result<>(languageLevel, misc);
      });
      misc.putUserData(SUB_PROJECT_LEVEL_KEY, cachedValue);
    }
    return cachedValue.getValue();
  }

  @Override
  public @Nullable JSLanguageLevel getImmediateValue(@NotNull Module module) {
    // Modules never supply a level of their own.
    return null;
  }

  @Override
  public boolean acceptsFile(@NotNull VirtualFile file) {
    return false;
  }

  @Override
  public boolean acceptsDirectory(@NotNull VirtualFile file, @NotNull Project project) {
    return true;
  }

  @Override
  public void persistAttribute(@NotNull Project project,
                               @NotNull VirtualFile fileOrDir,
                               @NotNull JSLanguageLevel level) throws IOException {
    // Predefined library files never receive the attribute.
    if (JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(fileOrDir)) {
      return;
    }

    // An absent attribute or an out-of-range ordinal counts as DEFAULT when comparing old and new
    // levels.
    JSLanguageLevel oldLanguageLevel = JSLanguageLevel.DEFAULT;
    try (DataInputStream iStream = PERSISTENCE.readAttribute(fileOrDir)) {
      if (iStream != null) {
        int oldLevelOrdinal = DataInputOutputUtilRt.readINT(iStream);
        if (oldLevelOrdinal >= 0 && oldLevelOrdinal < JSLanguageLevel.values().length) {
          oldLanguageLevel = JSLanguageLevel.values()[oldLevelOrdinal];
        }
        // The stored ordinal is compared directly. For example, a stored 6 while pushing ES6
        // (ordinal 6) returns without rewriting or triggering a reparse.
        if (oldLevelOrdinal == level.ordinal()) {
          return;
        }
      }
    }

    try (DataOutputStream oStream = PERSISTENCE.writeAttribute(fileOrDir)) {
      // The ordinal is stored, so it stays meaningful only while the enum's declaration order is
      // unchanged.
      DataInputOutputUtilRt.writeINT(oStream, level.ordinal());
    }

    if (JSRootConfigurationBase.requiresReparse(oldLanguageLevel, level)) {
      // The filter limits the property-change notification to JS-indexed files under the
      // directory.
      PushedFilePropertiesUpdater.getInstance(project).filePropertiesChanged(fileOrDir, JSLanguageLevelPusher::isIndexedFile);
    }
  }

  private static boolean isIndexedFile(@NotNull VirtualFile child) {
    // The file type is resolved from the name alone, so no file content is read while filtering.
    if (child.isDirectory()) return false;

    FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(child.getNameSequence());
    return JavaScriptIndex.getFileTypesToIndexJS().contains(fileType);
  }

  @Override
  public void afterRootsChanged(@NotNull Project project) {
    updateJSLibraries(project);
  }

  public void updateJSLibraries(@NotNull Project project) {
    // The default project has no libraries to update.
    if (project.isDefault()) return;
    if (ApplicationManager.getApplication().isUnitTestMode() || ApplicationManager.getApplication().isHeadlessEnvironment()) {
      doUpdateJSLibraries(project);
    }
    else {
      // The update is identified by the project, which lets repeated requests for it merge in the
      // queue.
      ourRefreshQueue.queue(Update.create(project, () -> doUpdateJSLibraries(project)));
    }
  }

  private void doUpdateJSLibraries(@NotNull Project project) {
    PerformanceWatcher.Snapshot snapshot = PerformanceWatcher.takeSnapshot();

    List<Runnable> tasks = ReadAction.compute(() -> {
      // The check runs inside the read action, so a project disposed while the update waited in
      // the queue is skipped.
      if (project.isDisposed()) return Collections.emptyList();
      final JSLanguageLevel level = JSRootConfiguration.getInstance(project).getLanguageLevel();
      Collection<VirtualFile> files = getApplicableLibraryFiles(project);
      return ContainerUtil.mapNotNull(files, file -> {
       // Only library directories become tasks; plain files listed by a library are skipped.
       return file.isDirectory() ? () -> markRecursively(project, file, level) : null;
      });
    });
    if (tasks.isEmpty()) return;

    // Each library directory is walked as a separate task, in parallel where the updater allows
    // it.
    PushedFilePropertiesUpdaterImpl.invokeConcurrentlyIfPossible(tasks);
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      snapshot.logResponsivenessSinceCreation("Pushing JS language level to " + tasks.size() + " libraries ");
    }
  }

  /**
   * @return files of the mapped JS libraries
   */
  public @NotNull Collection<VirtualFile> getApplicableLibraryFiles(@NotNull Project project) {
    // Compound libraries are flattened one level, and no deduplication is done. A library that
    // appears under several mappings therefore contributes its files more than once.
    JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    Collection<ScriptingLibraryModel> libs = mappings.getMappings().values();
    List<VirtualFile> files = new ArrayList<>();

    for (ScriptingLibraryModel model : libs) {
      if (model instanceof ScriptingLibraryMappings.CompoundLibrary) {
        for (ScriptingLibraryModel libraryModel : ((ScriptingLibraryMappings.CompoundLibrary)model).getLibraries()) {
          addFilesFromModel(files, libraryModel);
        }
      }
      else {
        addFilesFromModel(files, model);
      }
    }
    return files;
  }

  private static void addFilesFromModel(@NotNull List<VirtualFile> files, @NotNull ScriptingLibraryModel model) {
    // A synthetic-library model contributes its source roots, or nothing when it has no library.
    // Other models contribute all their files.
    if (model instanceof ScriptingLibraryModelBackedBySyntheticLibrary) {
      SyntheticLibrary library = ((ScriptingLibraryModelBackedBySyntheticLibrary)model).getSyntheticLibrary();
      if (library != null) {
        ContainerUtil.addAll(files, library.getSourceRoots());
      }
    }
    else {
      files.addAll(model.getAllFiles());
    }
  }

  private void markRecursively(Project project, @NotNull VirtualFile file, JSLanguageLevel languageLevel) {
    PushedFilePropertiesUpdater updater = PushedFilePropertiesUpdater.getInstance(project);
    // The walk uses the project file index and the current progress indicator. Each visited entry
    // is checked in its own read action, and only directories that are still valid get the level.
    // Returning true keeps the iteration going.
    FileBasedIndex.iterateRecursively(
      file, fileOrDir -> {
        ApplicationManager.getApplication().runReadAction(() -> {
          if (fileOrDir.isValid() && fileOrDir.isDirectory()) {
            updater.findAndUpdateValue(fileOrDir,  this, languageLevel);
          }
        });
        return true;
      }, ProgressManager.getInstance().getProgressIndicator(),
           new HashSet<>(), ProjectRootManager.getInstance(project).getFileIndex());
  }

  /**
   * The attribute name and version 3 identify the stored ordinals that persistAttribute reads and
   * writes.
   */
  private static final FileAttribute PERSISTENCE = new FileAttribute("js_language_level_persistence", 3, true);
}
