/*
 * Project-level service that answers questions about the Node.js Core library: which module names
 * are public core modules (from a shared catalog), which files belong to the current sources
 * snapshot, and which project roots are mapped to the library in the project's JS library
 * mappings. The snapshot is supplied from outside through setSnapshot and read from a volatile
 * field, so readers copy it into a local before the null check. A registry flag decides whether
 * typings are used; changing it schedules a commit of the project's JS library changes, except in
 * unit test mode.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreLibraryManager {

    public static final String LIBRARY_NAME = "Node.js Core";
    /**
     * Looked up once for the class; the constructor's listener and shouldUseNodeTypings both use
     * this shared value.
     */
    private static final RegistryValue USE_TYPINGS = Registry.get("nodejs.core.library.use.typings");

    @NotNull
    private final Project myProject;
    /**
     * Filled lazily by getLibraryMappings on first use; starts null and is never reset afterwards.
     */
    private JSLibraryMappings myMappings = null;
    /**
     * Null until setSnapshot supplies sources, and null means the core library is not configured;
     * volatile so a snapshot set on one thread is seen by readers on others.
     */
    @Nullable
    private volatile NodeCoreSourcesSnapshot mySnapshot;

    public NodeCoreLibraryManager(@NotNull Project project) {
        myProject = project;
        // The project is passed as parent disposable, so the listener is removed when the project
        // is disposed.
        USE_TYPINGS.addListener(
                new RegistryValueListener.Adapter() {
                    @Override
                    public void afterValueChanged(@NotNull RegistryValue value) {
                        // In unit test mode a value change schedules nothing.
                        if (!ApplicationManager.getApplication().isUnitTestMode()) {
                            // The commit is not run inside the callback; it is submitted to run
                            // later in a project transaction, wrapped in a write action.
                            TransactionGuard.getInstance().submitTransactionLater(
                                    NodeCoreLibraryManager.this.myProject,
                                    () -> WriteAction.run(
                                            () -> JSLibraryManager.getInstance(NodeCoreLibraryManager.this.myProject).commitChanges()));
                        }
                    }
                },
                myProject
        );
    }

    @NotNull
    public static NodeCoreLibraryManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, NodeCoreLibraryManager.class);
    }

    public void setSnapshot(@Nullable NodeCoreSourcesSnapshot snapshot) {
        mySnapshot = snapshot;
    }

    public static boolean isCoreModuleName(@NotNull String moduleName) {
        // Consults the static catalog, not the snapshot, so it answers even when no core library
        // is configured.
        return NodeCoreModulesCatalog.INSTANCE.isPublicCoreModule(moduleName);
    }

    public boolean isCoreLibraryConfigured() {
        return mySnapshot != null;
    }

    public boolean isCoreModuleLibraryFile(@NotNull VirtualFile virtualFile) {
        // Read the volatile field once so the null check and the lookup use the same snapshot even
        // if setSnapshot runs concurrently.
        NodeCoreSourcesSnapshot snapshot = mySnapshot;
        return snapshot != null && snapshot.isCoreModuleFile(virtualFile);
    }

    @NotNull
    public Collection<String> listCoreModuleNames() {
        return NodeCoreModulesCatalog.INSTANCE.getPublicCoreModules();
    }

    @Nullable
    public VirtualFile findCoreModuleFileByName(@NotNull String moduleName) {
        // Same single read as above; null when no snapshot is set, otherwise whatever the snapshot
        // returns for the name.
        NodeCoreSourcesSnapshot snapshot = mySnapshot;
        return snapshot != null ? snapshot.getFileByModuleName(moduleName) : null;
    }

    /**
     * @return true when the Node.js Core library is in scope for the file's virtual file.
     */
    public static boolean isAssociatedWithNodeCoreLibrary(@NotNull PsiFile psiFile) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        // A PSI file with no backing virtual file is never associated.
        if (virtualFile == null) {
            return false;
        }
        return isAssociatedWithNodeCoreLibrary(psiFile.getProject(), virtualFile);
    }

    public static boolean isAssociatedWithNodeCoreLibrary(
            @NotNull Project project, @NotNull VirtualFile file) {
        NodeCoreLibraryManager manager = getInstance(project);
        return manager.isAssociatedWithNodeCoreLibrary(file);
    }

    public boolean isAssociatedWithNodeCoreLibrary(@NotNull VirtualFile file) {
        // Decided by the project's library mappings under LIBRARY_NAME, independent of the
        // snapshot.
        return getLibraryMappings().isLibraryInScopeFor(file, LIBRARY_NAME);
    }

    public boolean hasAssociatedRoots() {
        // An empty mapping list means no root has been associated with the library.
        return !getLibraryMappings().getMappingsByLibraryName(LIBRARY_NAME).isEmpty();
    }

    @NotNull
    public List<VirtualFile> getAssociatedRoots() {
        return getLibraryMappings().getMappingsByLibraryName(LIBRARY_NAME);
    }

    @NotNull
    private JSLibraryMappings getLibraryMappings() {
        // Single read of the cache; the first call fetches the project's mappings instance and
        // stores it.
        JSLibraryMappings mappings = myMappings;
        if (mappings == null) {
            myMappings = mappings = JSLibraryMappings.getInstance(myProject);
        }
        return mappings;
    }

    public static boolean shouldUseNodeTypings() {
        // Reads the registry value on every call, so it reflects changes made after startup.
        return USE_TYPINGS.asBoolean();
    }
}
