/*
 * Static helpers for two jobs around the Node.js core library: finding the bundled global stub
 * scripts, and cleaning up libraries left by an older core-modules setup. Stub files are resolved
 * from class resources into virtual files once and cached in a volatile set built under
 * double-checked locking. If some stubs have a URL but no valid virtual file, a single refresh is
 * queued on the event thread; it refreshes those URLs, clears the cache so the next call rebuilds
 * it, and commits library changes in every open project. listOldLibraries needs read access and
 * removeOldLibraries write access; removal disassociates each mapped root before deleting the
 * library.
 */
package com.intellij.javascript.nodejs.library.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class NodeCoreLibraryUtil {

    private static final Logger LOG = Logger.getInstance(NodeCoreLibraryUtil.class);

    /**
     * Resource names resolved relative to this class's package; the array also serves as the lock
     * while the cached set is built.
     */
    private static final String[] GLOBAL_STUB_NAMES = {
            "node-globals-stub.js",
            "node-buffer-stub.js",
            "node-console-stub.js",
            "node-timers-stub.js"
    };

    private static final String OLD_NODE_CORE_MODULE_FRAMEWORK_NAME = "Node.js Core Modules";
    /**
     * Never reset, so at most one refresh is ever queued per class load, even if stubs stay
     * missing afterwards.
     */
    private static final AtomicBoolean REFRESHED = new AtomicBoolean(false);
    /**
     * Null means not yet built, or cleared by refreshAll; once set it holds an immutable set.
     */
    private static volatile Set<VirtualFile> GLOBAL_STUB_FILES = null;

    private NodeCoreLibraryUtil() {
    }

    @NotNull
    public static Set<VirtualFile> getNodeGlobalStubFiles() {
        Set<VirtualFile> files = GLOBAL_STUB_FILES;
        if (files == null) {
            // The second read inside the lock stops two threads that both saw null from each
            // building and publishing the set.
            synchronized (GLOBAL_STUB_NAMES) {
                files = GLOBAL_STUB_FILES;
                if (files == null) {
                    // Missing stubs are simply left out, so the set may hold fewer than the four
                    // named files; it stays cached until a refresh clears it.
                    files = ImmutableSet.copyOf(listNodeGlobalStubFiles());
                    GLOBAL_STUB_FILES = files;
                }
            }
        }
        return files;
    }

    @NotNull
    private static List<VirtualFile> listNodeGlobalStubFiles() {
        List<VirtualFile> files = new ArrayList<>(GLOBAL_STUB_NAMES.length);
        List<URL> toRefresh = ContainerUtil.newSmartList();
        for (String stubName : GLOBAL_STUB_NAMES) {
            URL url = NodeCoreLibraryUtil.class.getResource(stubName);
            // A resource that cannot be found is logged as an error and not queued for refresh,
            // since there is no URL to refresh.
            if (url == null) {
                LOG.error(
                        "NodeJS plugin installation is possibly broken. Cannot find " + stubName);
            } else {
                VirtualFile file = VfsUtil.findFileByURL(url);
                // A URL that resolves to no file, or to an invalid one, is logged as a warning and
                // queued for refresh instead.
                if (file != null && file.isValid()) {
                    files.add(file);
                } else {
                    LOG.warn(
                            "NodeJS plugin installation is possibly broken. Cannot find virtual file for " +
                                    stubName + ", url: " + url.toExternalForm()
                    );
                    toRefresh.add(url);
                }
            }
        }

        // compareAndSet lets only the first caller that sees missing files schedule the refresh;
        // later callers skip it even while files are still missing.
        if (!toRefresh.isEmpty() && REFRESHED.compareAndSet(false, true)) {
            refreshAll(toRefresh);
        }

        // Returns only the files found now; files recovered by the refresh appear once
        // GLOBAL_STUB_FILES has been cleared and rebuilt.
        return ImmutableList.copyOf(files);
    }

    private static void refreshAll(@NotNull List<URL> toRefresh) {
        // Queued with ModalityState.any() so it also runs while a modal dialog is open, and run
        // inside a write action for the refresh and the commits.
        ApplicationManager
                .getApplication()
                .invokeLater(
                        () -> ApplicationManager
                                .getApplication()
                                .runWriteAction((Runnable) () -> {
                                    for (URL url : toRefresh) {
                                        refresh(url);
                                    }
                                    // Clearing the cache after refreshing makes the next
                                    // getNodeGlobalStubFiles call rebuild the set and pick up
                                    // newly found files.
                                    GLOBAL_STUB_FILES = null;
                                    // Each open project commits its JS library changes after the
                                    // cache has been cleared.
                                    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                                        JSLibraryManager.getInstance(project).commitChanges();
                                    }
                                }),
                        ModalityState.any()
                );

    }

    private static void refresh(@NotNull URL url) {
        LOG.info("Refreshing " + url);
        VirtualFileManager virtualFileManager = VirtualFileManager.getInstance();
        // Convert the java.net.URL into the VFS URL form before looking it up.
        String vfUrl = VfsUtilCore.convertFromUrl(url);
        VirtualFile file = virtualFileManager.findFileByUrl(vfUrl);
        // Plain lookup first; only a missing or invalid file triggers refreshAndFindFileByUrl.
        if (file == null || !file.isValid()) {
            file = virtualFileManager.refreshAndFindFileByUrl(vfUrl);
        }
        // A file still missing after the refresh is only logged; nothing is thrown, and refreshAll
        // goes on with the next URL.
        if (file == null || !file.isValid()) {
            LOG.error(
                    "NodeJS plugin installation is possibly broken. Cannot find virtual file by url: " +
                            url.toExternalForm() + ", file: " + file
            );
        }
    }

    private static boolean isOldCoreModulesLibrary(@NotNull ScriptingLibraryModel model) {
        ScriptingFrameworkDescriptor descriptor = model.getFrameworkDescriptor();
        // Only user-created libraries qualify: predefined ones are excluded, and the framework
        // name must match exactly.
        return descriptor != null && !model.isPredefined() &&
                OLD_NODE_CORE_MODULE_FRAMEWORK_NAME.equals(descriptor.getFrameworkName());
    }

    public static boolean isOldLibraryOrderEntry(@NotNull OrderEntry orderEntry) {
        // Matches only invalid library entries at application level whose name has the form
        // "Node.js <version> Core Modules".
        if (!orderEntry.isValid() && orderEntry instanceof LibraryOrderEntry) {
            LibraryOrderEntry libraryOrderEntry = (LibraryOrderEntry) orderEntry;
            String libraryName = libraryOrderEntry.getLibraryName();
            if (libraryName != null && "application".equals(libraryOrderEntry.getLibraryLevel())) {
                String prefix = "Node.js ";
                String suffix = " Core Modules";
                if (libraryName.startsWith(prefix) && libraryName.endsWith(suffix)) {
                    libraryName = StringUtil.trimStart(libraryName, prefix);
                    libraryName = StringUtil.trimEnd(libraryName, suffix);
                    // Example: "Node.js v6.9.1 Core Modules" trims to "v6.9.1", then to "6.9.1",
                    // which parses, so true; "Node.js Core Modules" passes both affix checks but
                    // trims to "Core Modules", which does not parse, so false.
                    SemVer semVer = SemVer.parseFromText(StringUtil.trimStart(libraryName, "v"));
                    return semVer != null;
                }
            }
        }
        return false;
    }

    @NotNull
    public static List<ScriptingLibraryModel> listOldLibraries(@NotNull Project project) {
        // Callers must hold read access; the assertion fails otherwise.
        ApplicationManager.getApplication().assertReadAccessAllowed();
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
        // Returns a filtered list of libraries accepted by isOldCoreModulesLibrary; empty when
        // none match.
        return ContainerUtil.filter(
                libraryManager.getAllLibraries(),
                NodeCoreLibraryUtil::isOldCoreModulesLibrary
        );
    }

    public static boolean removeOldLibraries(@NotNull Project project) {
        // Write access is required because mappings and libraries are changed; it also satisfies
        // the read assertion in listOldLibraries.
        ApplicationManager.getApplication().assertWriteAccessAllowed();
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
        JSLibraryMappings libraryMappings = JSLibraryMappings.getInstance(project);
        List<ScriptingLibraryModel> oldCoreLibraries = listOldLibraries(project);
        // Returns false without changing anything when no old library exists, so callers can tell
        // whether a change was made.
        if (oldCoreLibraries.isEmpty()) {
            return false;
        }

        for (ScriptingLibraryModel oldCoreLibrary : oldCoreLibraries) {
            LOG.info("Removing old Node.js library: " + oldCoreLibrary.getName());
            // Mappings are dropped before the library is removed, so no root stays mapped to the
            // removed library's name.
            Collection<VirtualFile> files = libraryMappings.getMappingsByLibraryName(oldCoreLibrary.getName());
            for (VirtualFile file : files) {
                libraryMappings.disassociate(file, oldCoreLibrary.getName());
            }
            libraryManager.removeLibrary(oldCoreLibrary);
        }
        return true;
    }
}
