/*
 * Maintains a project-level scripting library that holds files lying outside the project scope,
 * and links that library to modules. updateLibrary looks the library up by name and, in strict
 * mode, returns early when its file set is already current. Otherwise it rewrites the existing
 * model's source files or creates a new library. It then associates the library with the project,
 * widens the module associations through configureModules, commits, and restarts code analysis.
 * getModules maps owner files to modules, which callers pass back into updateLibrary. Updates must
 * be made on the dispatch thread.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.ModuleHelper;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryTable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLibraryUtil {

  /**
   * With strictFileList true, the sources become exactly filesOutOfScope and nothing is done if
   * they already match. With false, old sources that are still valid and outside project scope are
   * kept and the new files are added to them.
   */
  public static void updateLibrary(@NotNull Project project,
                                   @NotNull Collection<Module> modules,
                                   @NotNull String libraryName,
                                   @NotNull Collection<? extends VirtualFile> filesOutOfScope,
                                   boolean strictFileList) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    // A disposed project returns before any library lookup.
    if (project.isDisposed()) return;

    final ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    final LibraryTable libTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.PROJECT);
    final Library library = libTable.getLibraryByName(libraryName);

    // needUpdateFiles is consulted only in strict mode, so a non-strict call always proceeds to
    // rebuild the source set.
    if (strictFileList && !needUpdateFiles(filesOutOfScope, libraryManager, library)) return;

    final GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    ScriptingLibraryModel libraryModel;
    if (library != null) {
      final ScriptingLibraryTable libraryTable = libraryManager.getScriptingLibraryTable();
      libraryModel = libraryTable.getModel(library);
      if (libraryModel != null) {
        final Set<VirtualFile> oldFiles = libraryModel.getSourceFiles();

        final Set<VirtualFile> resultSet = new HashSet<VirtualFile>();
        if(!strictFileList) {
          for (VirtualFile source : oldFiles) {
            // Example in non-strict mode: old sources {a inside the project, b external and valid,
            // c deleted} with new files {d} give {b, d}. File a is in project scope and c is no
            // longer valid.
            if (source.isValid() && !scope.accept(source)) {
              resultSet.add(source);
            }
          }
        }
        // Because resultSet is a set, a file that was both kept and passed in again appears only
        // once.
        resultSet.addAll(filesOutOfScope);
        libraryModel.setSourceFiles(VfsUtilCore.toVirtualFileArray(resultSet));
      }
    } else if (!filesOutOfScope.isEmpty()) {

      // A new library is created only when there are files to put in it; it gets no extra file or
      // string entries.
      libraryModel =
        libraryManager.createLibrary(libraryName, VfsUtilCore.toVirtualFileArray(filesOutOfScope), VirtualFile.EMPTY_ARRAY,
                                     ArrayUtilRt.EMPTY_STRING_ARRAY, ScriptingLibraryModel.LibraryLevel.PROJECT, false);
    } else {
      // With no library and nothing to add, the method returns without restarting analysis.
      return;
    }
    // If no model was obtained, for example when the library exists but the table has no model for
    // it, only the analyzer restart below runs.
    if(libraryModel != null) {
        final ScriptingLibraryMappings mappings = libraryManager.getLibraryMappings();
        // The association is added only when the mappings do not already report one for this
        // library name.
        if (!mappings.isAssociatedWithProject(libraryName)) {
          mappings.associate(null, libraryName);
        }
        configureModules(project, libraryModel, modules);
        // The commit comes after both the mapping and the module association changes have been
        // made on the manager.
        libraryManager.commitChanges();
      }
    // Every path that reaches here restarts highlighting, including the one where no model was
    // found.
    DaemonCodeAnalyzer.getInstance(project).restart();
    }

  /**
   * Returns early for single-module projects, predefined libraries, or when non-empty existing
   * associations already cover every requested module. Otherwise it stores the union of the
   * existing and requested modules. For example, associated {A} and requested {B} gives {A, B}. An
   * empty request with existing associations changes nothing, because containsAll of an empty
   * collection is true; all project modules are added only when nothing was associated before.
   */
  private static void configureModules(@NotNull Project project, @NotNull ScriptingLibraryModel libraryModel, @NotNull Collection<Module> modules) {
    final Module[] allModules = ModuleHelper.getModules(project);
    if (allModules.length == 1) {
      return;
    }
    if (libraryModel.isPredefined()) {
      return;
    }
    final Set<Module> associatedModules = libraryModel.getAssociatedModules();
    if (associatedModules != null && !associatedModules.isEmpty() && associatedModules.containsAll(modules)) {
      return;
    }
    final Set<Module> newModules = new HashSet<Module>();

    if (associatedModules != null) {
      newModules.addAll(associatedModules);
    }

    if (!modules.isEmpty()) {
      newModules.addAll(modules);
    }
    else {
      ContainerUtil.addAll(newModules, allModules);
    }
    libraryModel.setAssociatedModules(newModules);
  }

  /**
   * Files that belong to no module are skipped, and the set removes duplicates, so the result may
   * be empty.
   */
  public static Collection<Module> getModules(@NotNull Project project, @NotNull Collection<? extends VirtualFile> owners) {

    final ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(project);

    final Collection<Module> modules = new HashSet<Module>();

    for (VirtualFile owner : owners) {
      final Module moduleForFile = index.getModuleForFile(owner);
      if (moduleForFile != null) {
        modules.add(moduleForFile);
      }
    }
    return modules;
  }

  /**
   * Without a library, an update is needed only when there are files to add. A library with no
   * model always needs one. Otherwise the stored sources are compared with the given files as
   * sets, so order and duplicates do not matter.
   */
  private static boolean needUpdateFiles(@NotNull Collection<? extends VirtualFile> filesOutOfScope,
                                         @NotNull ScriptingLibraryManager libraryManager,
                                         @Nullable Library library) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (library == null) return !filesOutOfScope.isEmpty();

    final ScriptingLibraryTable libraryTable = libraryManager.getScriptingLibraryTable();
    ScriptingLibraryModel libraryModel = libraryTable.getModel(library);

    if (libraryModel == null) return true;

    final Set<VirtualFile> files = libraryModel.getSourceFiles();
    return !files.equals(new HashSet<VirtualFile>(filesOutOfScope));
  }
}
