package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfigService;
import com.intellij.lang.javascript.flow.lsp.FlowJSLspService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one Flow server per Flow project of the IDE project, that is per directory with a
 * .flowconfig, started on first use. The server talks to the flow binary through its command line
 * or, when preferred, through the language server protocol.
 */
public class FlowJSServerManager implements Disposable {
  @NotNull private final Project myProject;
  /**
   * Keyed by the directory of the .flowconfig, so files under the same config share one server.
   */
  @NotNull private final Map<VirtualFile, FlowJSServerService> myServers = new ConcurrentHashMap<>();

  public FlowJSServerManager(@NotNull Project project) {
    myProject = project;
  }

  @Nullable
  public static FlowJSServerManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, FlowJSServerManager.class);
  }

  /**
   * Whether servers talk to flow through the language server protocol ("flow lsp") rather than
   * through one command line call per request.
   */
  public static boolean preferLsp() {
    return Registry.is("js.flow.prefer.lsp", false);
  }

  /**
   * The server of the Flow project the file belongs to, when Flow type checking is on for the
   * file; null otherwise.
   */
  @Nullable
  public static FlowJSServerService getService(@Nullable PsiFile file) {
    if (file == null) return null;
    Project project = file.getProject();
    if (!FlowJSSettingsManager.isTypeCheckingEnabled(file, project)) return null;
    // The original file is used, so a copy of the file made by the IDE maps to the real file on
    // disk.
    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
    // Null for files that are not ones the server processes.
    if (virtualFile == null || !FlowJSServerService.FILES_TO_PROCESS.value(virtualFile)) return null;
    FlowJSConfig config = FlowJSConfigService.getService(project).getNearestConfig(virtualFile, true);
    // A file under no .flowconfig has no Flow project and no server.
    if (config == null) return null;
    FlowJSServerManager manager = getInstance(project);
    return manager != null ? manager.getOrCreateServer(config) : null;
  }

  @NotNull
  public Collection<FlowJSServerService> getAllServers() {
    // A copy, so callers can iterate while servers are added or the map is cleared.
    return new ArrayList<>(myServers.values());
  }

  /**
   * Whether Flow is set up for the project: an executable is configured and type checking is on.
   */
  public boolean isFlowAvailable() {
    return FlowJSSettingsManager.isTypeCheckingEnabled(null, myProject);
  }

  @NotNull
  private FlowJSServerService getOrCreateServer(@NotNull FlowJSConfig config) {
    // computeIfAbsent on the concurrent map creates at most one server per directory even when
    // several threads ask at once.
    return myServers.computeIfAbsent(config.getConfigDirectory(), directory -> {
      String consoleId = "Flow " + directory.getPresentableUrl();
      // The kind is chosen when the server is created; a later change of the registry value
      // affects only new servers.
      FlowJSServerService service = preferLsp()
                                    ? new FlowJSLspService(config, myProject, consoleId)
                                    : new FlowJSCliService(config, myProject, consoleId);
      if (service instanceof Disposable) {
        // Registered under the manager, so the service is disposed along with it.
        Disposer.register(this, (Disposable)service);
      }
      return service;
    });
  }

  @Override
  public void dispose() {
    // The disposable services go through the Disposer; clearing only drops the references.
    myServers.clear();
  }
}
