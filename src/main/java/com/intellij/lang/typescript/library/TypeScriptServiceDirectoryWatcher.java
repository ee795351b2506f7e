/*
 * Works out which directory the TypeScript language service should run from, stores it in a
 * properties store under one key, and tells registered listeners when that stored value changes.
 * calcServiceDirectoryAndRefresh chooses either the default service path or the project's resolved
 * lib directory. It then passes that choice to refresh, which compares it with the stored value,
 * writes the new one and runs update on the event thread, where each listener's updated method is
 * called. getCachedCustomServiceDirectory reads the stored value back, and callers of the reading
 * and calculating methods must hold read access.
 */
package com.intellij.lang.typescript.library;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptServiceDirectoryWatcher {
  /**
   * Key in the PropertiesComponent under which refresh stores the last computed service directory.
   */
  public static final String TS_EXTERNAL_DIRECTORY_PATH = "ts.external.directory.path";

  @NotNull
  private final Project myProject;
  @NotNull
  private final TypeScriptCompilerSettings mySettings;
  @NotNull
  private final PropertiesComponent myPropertiesComponent;
  @NotNull
  private final List<Listener> myListeners;

  @NotNull
  public static TypeScriptServiceDirectoryWatcher getService(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptServiceDirectoryWatcher.class);
  }

  public TypeScriptServiceDirectoryWatcher(@NotNull Project project,
                                           @NotNull TypeScriptCompilerSettings settings,
                                           @NotNull PropertiesComponent propertiesComponent) {
    // A copy-on-write list lets addListener run while update is iterating, without disturbing that
    // iteration.
    myListeners = ContainerUtil.createLockFreeCopyOnWriteList();
    myProject = project;
    mySettings = settings;
    myPropertiesComponent = propertiesComponent;
  }

  @Nullable
  public String getCachedCustomServiceDirectory() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The default project never reports a stored directory, which matches refresh never writing
    // one for it.
    if (myProject.isDefault()) return null;
    // In unit-test mode the stored value is returned even when the default service applies, so
    // tests can read back what refresh wrote.
    if (!useDefaultService() || ApplicationManager.getApplication().isUnitTestMode()) {
      String value = myPropertiesComponent.getValue(TS_EXTERNAL_DIRECTORY_PATH);
      // A value with no URL protocol is treated as a local path and converted to system
      // separators; a value with a protocol is returned exactly as stored.
      if (value != null && VirtualFileManager.extractProtocol(value) == null) {
        value = FileUtil.toSystemDependentName(value);
      }
      return value;
    }
    return null;
  }

  @NotNull
  public String calcServiceDirectoryAndRefresh() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    String result = calcServiceDirectoryImpl();

    return refresh(result);
  }

  @NotNull
  public String getDefaultServicePath() {
    return TypeScriptCompilerSettings.getOSDependTypeScriptServicesPathByDirectory(mySettings.getDefaultTypeScriptServiceDirectory());
  }

  /**
   * True when the project is disposed or default, when the service is turned off in settings, or
   * when the embedded compiler version is selected; otherwise the project's lib directory is tried
   * first.
   */
  private boolean useDefaultService() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (myProject.isDisposed() || myProject.isDefault() || !mySettings.useService()) {
      return true;
    }
    if (mySettings.getVersionType() == TypeScriptCompilerSettings.TypeScriptCompilerVersionType.EMBEDDED) {
      return true;
    }
    return false;
  }


  @NotNull
  private String refresh(@NotNull String result) {
    if (myProject.isDefault()) {
      return result;
    }

    String oldCustomServiceDirectory = getCachedCustomServiceDirectory();
    // Outside tests, when the default service applies, the stored value reads back as null, so
    // each such call writes the result again and notifies listeners again.
    if (oldCustomServiceDirectory == null || !result.equals(oldCustomServiceDirectory)) {
      myPropertiesComponent.setValue(TS_EXTERNAL_DIRECTORY_PATH, result);
      Runnable runnable = this::update;

      Application application = ApplicationManager.getApplication();
      if (!application.isUnitTestMode()) {
        // update asserts it is on the dispatch thread, so it is queued instead of being run from
        // the read-access caller; the project's disposed condition drops it if the project is gone
        // by then.
        application.invokeLater(runnable, myProject.getDisposed());
      }
      else {
        // In tests listeners fire before refresh returns, so the caller must already be on the
        // dispatch thread.
        runnable.run();
      }
    }
    return result;
  }

  @NotNull
  private String calcServiceDirectoryImpl() {
    if (useDefaultService()) {
      return getDefaultServicePath();
    }

    String directory = TypeScriptLanguageServiceUtil.getActualLibDirectory(myProject, mySettings);
    // A null or empty lib directory falls back to the default service path, so the result is never
    // empty from this branch.
    if (!StringUtil.isEmpty(directory)) {
      return FileUtil.toSystemDependentName(directory);
    }
    return getDefaultServicePath();
  }


  /**
   * Calls each listener's updated method in the order the listeners were added; the assertion
   * rejects calls made off the event dispatch thread.
   */
  public void update() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    myListeners.forEach(Listener::updated);
  }

  public void addListener(@NotNull Listener listener) {
    myListeners.add(listener);
  }

  @FunctionalInterface
  public interface Listener {
    void updated();
  }
}
