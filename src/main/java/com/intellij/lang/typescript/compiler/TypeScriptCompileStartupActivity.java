/*
 * Runs when a project opens. It opens the compiler tool window if the settings enable both the
 * service and recompile-on-change. It also subscribes a VFS change listener that is given the
 * project's compiler settings.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.messages.MessageBusConnection;

import org.jetbrains.annotations.NotNull;

final class TypeScriptCompileStartupActivity implements StartupActivity {

  @Override
  public void runActivity(@NotNull Project project) {
    // The default template project and disposed projects get no tool window and no listener.
    if (project.isDefault() || project.isDisposed()) return;

    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    if (settings.useService() && settings.isRecompileOnChanges()) {
      TypeScriptCompilerService.initToolWindow(project);
    }

    // The connection's parent is the project, so the subscription ends when the project is
    // disposed.
    MessageBusConnection connection = project.getMessageBus().connect(project);
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new TypeScriptCompilerVfsListener(project, settings));
  }
}
