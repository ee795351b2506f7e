/*
 * Acts as a per-project service that lists the Node modules a file can see and resolves a required
 * name to a module. Listing fills one name-keyed map: Node core modules go in first, and only for
 * files tied to the core library, then NodeModuleSearchUtil adds the modules it finds. Resolution
 * first tries the core module of that name, but only if the requesting file's resolve scope
 * contains it. Otherwise it searches with the global node path folders from NodePathManager. Both
 * paths pass settings built from the project's current Node interpreter.
 */
package com.intellij.javascript.nodejs.reference;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.ResolveScopeManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModuleManager {
  private final Project myProject;
  private final NodePathManager myNodePathManager;
  private final NodeCoreLibraryManager myCoreLibraryManager;

  /**
   * The core library manager is passed in, while the node path manager is looked up for the same
   * project.
   */
  public NodeModuleManager(@NotNull Project project, @NotNull NodeCoreLibraryManager coreLibraryManager) {
    myProject = project;
    myNodePathManager = NodePathManager.getInstance(project);
    myCoreLibraryManager = coreLibraryManager;
  }

  @NotNull
  public static NodeModuleManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeModuleManager.class);
  }

  private void collectCoreModules(@NotNull VirtualFile requester, @NotNull Map<String, CompletionModuleInfo> modules) {
    // Core module names are offered only when the requesting file is associated with the Node core
    // library.
    if (myCoreLibraryManager.isAssociatedWithNodeCoreLibrary(requester)) {
      NodeCoreLibraryManager coreLibraryManager = NodeCoreLibraryManager.getInstance(myProject);
      Collection<String> coreModuleNames = coreLibraryManager.listCoreModuleNames();
      for (String coreModuleName : coreModuleNames) {
        // Entries are keyed by module name, so a later put for the same name replaces the earlier
        // one.
        modules.put(coreModuleName, new CompletionModuleInfo(coreModuleName, coreLibraryManager.findCoreModuleFileByName(coreModuleName),
                                                             ModuleType.CORE_MODULE));
      }
    }
  }

  @NotNull
  public Collection<CompletionModuleInfo> collectVisibleNodeModules(@Nullable final VirtualFile requester) {
    Map<String, CompletionModuleInfo> modules = new HashMap<String, CompletionModuleInfo>();
    // With no requester, core modules are skipped but the search below still runs with a null
    // requester.
    if (requester != null) {
      collectCoreModules(requester, modules);
    }
    NodeSettings settings = getSettings();
    NodeModuleSearchUtil.collectVisibleNodeModules(modules, myProject, requester, settings);
    return modules.values();
  }

  @Nullable
  private NodeSettings getSettings() {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    // The interpreter goes through NodeJsLocalInterpreter.tryCast before the settings are made,
    // and the result may be null.
    return NodeSettings.create(NodeJsLocalInterpreter.tryCast(interpreter));
  }

  @Nullable
  public ResolvedModuleInfo resolveModule(@NotNull final String requiredModuleName, @Nullable final VirtualFile requester) {
    NodeCoreLibraryManager coreLibraryManager = NodeCoreLibraryManager.getInstance(myProject);
    VirtualFile resolvedModuleFile = coreLibraryManager.findCoreModuleFileByName(requiredModuleName);
    // A core module file outside the requester's default resolve scope is dropped, so the name
    // falls through to the normal search; with no requester the scope check is skipped and the
    // core file is accepted.
    if (requester != null && resolvedModuleFile != null) {
      GlobalSearchScope scope = ResolveScopeManager.getInstance(myProject).getDefaultResolveScope(requester);
      if (!scope.contains(resolvedModuleFile)) {
        resolvedModuleFile = null;
      }
    }
    if (resolvedModuleFile != null) {
      return new ResolvedModuleInfo(resolvedModuleFile, ModuleType.CORE_MODULE);
    }

    final List<VirtualFile> nodePathFolders = myNodePathManager.getNodePaths();
    return NodeModuleSearchUtil.resolveModule(requiredModuleName, requester, getSettings(), nodePathFolders, true, myProject);
  }

  public void dropNodePathCache() {
    // Clears the cached node path folders that resolveModule() reads.
    myNodePathManager.dropCache();
  }
}
