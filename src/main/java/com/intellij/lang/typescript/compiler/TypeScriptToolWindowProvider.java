/*
 * Holds one tool window manager per project, built in the constructor around a restart action and
 * a TypeScriptLanguageServiceToolWindowManager, and hands it out through a static lookup that goes
 * through the project's service registry.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.action.TypeScriptRestartServiceAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import org.jetbrains.annotations.Nullable;

public class TypeScriptToolWindowProvider {

  private final JSLanguageServiceToolWindowManager myToolWindow;

  @Nullable
  public static JSLanguageServiceToolWindowManager getToolWindow(final Project project) {
    // Default or disposed projects get no tool window, so callers must handle null.
    if (project == null || project.isDefault() || project.isDisposed()) return null;

    TypeScriptToolWindowProvider provider = ServiceManager.getService(project, TypeScriptToolWindowProvider.class);
    return provider == null ? null : provider.getToolWindow();
  }

  public TypeScriptToolWindowProvider(Project project, TypeScriptCompilerSettings compilerSettings) {
    // The override only sets the enabled flag and leaves the presentation's visibility untouched.
    AnAction typeScriptSpecialRestartServiceAction = new TypeScriptRestartServiceAction() {
      @Override
      protected void setEnableAndVisible(Presentation p, boolean isEnable) {
        p.setEnabled(isEnable);
      }
    };
    myToolWindow = new TypeScriptLanguageServiceToolWindowManager(project, typeScriptSpecialRestartServiceAction, compilerSettings);
    // Registering with the project disposes the tool window when the project is disposed.
    Disposer.register(project, myToolWindow);
  }

  public JSLanguageServiceToolWindowManager getToolWindow() {
    return myToolWindow;
  }
}
