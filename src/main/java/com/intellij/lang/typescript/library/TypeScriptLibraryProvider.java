/*
 * Defines the per-project service for finding TypeScript library declaration files (bundled and
 * custom), their numeric ids and search scopes, plus static helpers that delegate to it. Each
 * static helper fetches the implementation through getService, which looks it up with
 * ServiceManager, so the service must be registered for the project. Null arguments and null
 * results on @NotNull paths go to reportNull, which builds a message and throws.
 */
package com.intellij.lang.typescript.library;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptLibraryProvider {
  String REACT_D_TS = "react.d.ts";
  String LIB_DOM_D_TS = "lib.dom.d.ts";
  String LIB_D_TS = "lib.d.ts";

  /**
   * A null project throws IllegalArgumentException (index 0) before the lookup, and a null lookup
   * result throws IllegalStateException (index 1).
   */
  @NotNull
  static TypeScriptLibraryProvider getService(@NotNull final Project project) {
    if (project == null) {
      reportNull(0);
    }

    final TypeScriptLibraryProvider service = ServiceManager.getService(project, TypeScriptLibraryProvider.class);
    if (service == null) {
      reportNull(1);
    }

    return service;
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibraries(@NotNull VirtualFile libLocation);

  @NotNull
  public Set<VirtualFile> getAllBundledLibraries();

  @NotNull
  public Set<VirtualFile> getAllCustomLibraries();

  @NotNull
  public TIntHashSet getLibrariesIds(boolean onlyCustom);

  @NotNull
  public TIntHashSet getEffectiveLibrariesIds();

  public Collection<VirtualFile> getCurrentLibraries();

  @NotNull
  public GlobalSearchScope getFileTypeRestrictedScope(@NotNull GlobalSearchScope baseScope, @NotNull VirtualFile libLocation);

  /**
   * Delegates to the instance method of the same name; a null set from the implementation throws
   * IllegalStateException through index 4.
   */
  @NotNull
  public static Set<VirtualFile> getPredefinedLibraries(@NotNull Project project, @NotNull VirtualFile file) {
    if (project == null) {
      reportNull(2);
    }

    if (file == null) {
      reportNull(3);
    }

    TypeScriptLibraryProvider svc = getService(project);
    Set<VirtualFile> libFiles = svc.getPredefinedLibraries(file);
    if (libFiles == null) {
      reportNull(4);
    }

    return libFiles;
  }

  /**
   * Returns false without touching the service when either argument is null; otherwise the answer
   * comes from isLibraryFile.
   */
  public static boolean checkLibraryFile(@Nullable Project project, @Nullable VirtualFile file) {
    if (project != null && file != null) {
      TypeScriptLibraryProvider svc = getService(project);
      return svc.isLibraryFile(file);
    } else {
      return false;
    }
  }

  /**
   * Returns the empty string for a null project and the fixed string "3.5.2" for any other
   * project, whatever its configuration.
   */
  @NotNull
  public static String getVersion(@Nullable Project project) {
    if (project == null) {
      String noVersion = "";
      if (noVersion == null) {
        reportNull(5);
      }

      return noVersion;
    } else {
      String version = "3.5.2";
      if (version == null) {
        reportNull(6);
      }

      return version;
    }
  }

  public boolean isLibraryFile(@Nullable VirtualFile file);

  public boolean isLibraryOrBundledLibraryFile(@Nullable VirtualFile file);

  public boolean isLibraryFileName(@NotNull String fileName);

  @Nullable
  public VirtualFile findLibraryByShortName(@NotNull String name);

  /**
   * Unlike checkLibraryFile, a null file still reaches the service, so the implementation decides
   * how a null file is treated.
   */
  public static boolean isLibraryOrBundledLibraryFile(@Nullable Project project, @Nullable VirtualFile file) {
    if (project == null) {
      return false;
    } else {
      TypeScriptLibraryProvider svc = getService(project);
      return svc.isLibraryOrBundledLibraryFile(file);
    }
  }

  @NotNull
  Set<VirtualFile> getLibsForTarget(@NotNull Project project, @Nullable TypeScriptConfig.LanguageTarget target);

  @NotNull
  static Set<VirtualFile> getAllLibraries(@NotNull Project project) {
    if (project == null) {
      reportNull(7);
    }

    TypeScriptLibraryProvider svc = getService(project);
    Set<VirtualFile> customLibs = svc.getAllCustomLibraries();
    Set<VirtualFile> bundledLibs = svc.getAllBundledLibraries();
    // With no custom libraries, the bundled set itself is returned; otherwise ContainerUtil.union
    // combines both sets.
    Set result = customLibs.isEmpty() ? bundledLibs : ContainerUtil.union(bundledLibs, customLibs);
    if (result == null) {
      reportNull(8);
    }

    return result;
  }

  private static void reportNull(int index) {
    String format;
    switch(index) {
    case 1:
    case 4:
    case 5:
    case 6:
    case 8:
      format = "@NotNull method %s.%s must not return null";
      break;
    default:
      format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    }

    // Return messages take two values (class, method), while argument messages take three
    // (parameter, class, method).
    int argCount;
    switch(index) {
    case 1:
    case 4:
    case 5:
    case 6:
    case 8:
      argCount = 2;
      break;
    default:
      argCount = 3;
    }

    Object[] args = new Object[argCount];
    switch(index) {
    case 1:
    case 4:
    case 5:
    case 6:
    case 8:
      args[0] = "com/intellij/lang/typescript/library/TypeScriptLibraryProvider";
      break;
    case 3:
      args[0] = "file";
      break;
    default:
      args[0] = "project";
    }

    switch(index) {
    case 1:
      args[1] = "getService";
      break;
    case 4:
      args[1] = "getPredefinedLibraries";
      break;
    case 5:
    case 6:
      args[1] = "getVersion";
      break;
    case 8:
      args[1] = "getAllLibraries";
      break;
    default:
      args[1] = "com/intellij/lang/typescript/library/TypeScriptLibraryProvider";
    }

    // Return-check indices set no third value because their array has only two slots.
    switch(index) {
    case 1:
    case 4:
    case 5:
    case 6:
    case 8:
      break;
    case 2:
    case 3:
      args[2] = "getPredefinedLibraries";
      break;
    case 7:
      args[2] = "getAllLibraries";
      break;
    default:
      args[2] = "getService";
    }

    String message = String.format(format, args);
    // The index decides the exception type: IllegalStateException for a null return,
    // IllegalArgumentException for a null argument.
    switch(index) {
    case 1:
    case 4:
    case 5:
    case 6:
    case 8:
      throw new IllegalStateException(message);
    default:
      throw new IllegalArgumentException(message);
    }
  }
}
