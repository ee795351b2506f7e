/*
 * Supplies the "Node.js Core" predefined JavaScript library. getPredefinedLibraries returns an
 * array with zero or one model. Outside unit-test mode, a model is created only when a core
 * library version is configured and its directory exists as a valid directory on the local file
 * system. The synthetic library behind the model is fetched lazily on the model's first
 * getSyntheticLibrary call, through the NodeCoreSyntheticLibraryProvider extension. The nested
 * model also contributes Node global stub files and, when Node typings are in use, narrows resolve
 * roots to @types directories.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryModelBackedBySyntheticLibrary;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCorePredefinedLibraryProvider extends JSPredefinedLibraryProvider {

  /**
   * Set after the first successful extension lookup, so later calls skip searching the extension
   * point.
   */
  private NodeCoreSyntheticLibraryProvider mySyntheticLibraryProvider;

  @NotNull
  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    ScriptingLibraryModel model = getPredefinedLibraryModel(project);
    return (model != null ? new ScriptingLibraryModel[]{model} : ScriptingLibraryModel.EMPTY_ARRAY);
  }

  @Nullable
  private ScriptingLibraryModel getPredefinedLibraryModel(@NotNull Project project) {
    NodeCoreLibraryConfigurator configurator = NodeCoreLibraryConfigurator.getInstance(project);
    // In unit-test mode the version and directory checks are skipped; the synthetic library is
    // fetched right away, and a null result means no model.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      SyntheticLibrary syntheticLibrary = getSyntheticLibrary(project);
      if (syntheticLibrary == null) {
        return null;
      }
      return new NodeCoreLibraryModel(NullableLazyValue.createValue(() -> syntheticLibrary));
    }

    String version = configurator.getConfiguredCoreLibraryVersionStr();
    // A null, empty or whitespace-only version means no core library is configured, so no model is
    // offered.
    if (StringUtil.isEmptyOrSpaces(version)) {
      return null;
    }

    File nodeVersionDir = NodeCoreLibraryConfigurator.getNodeVersionDir(version);
    VirtualFile nodeVersionVirtualDir = LocalFileSystem.getInstance().findFileByIoFile(nodeVersionDir);
    // findFileByIoFile returns null when the path is not known to the file system, so all three
    // checks must pass before a model is built.
    if (nodeVersionVirtualDir == null || !nodeVersionVirtualDir.isValid() || !nodeVersionVirtualDir.isDirectory()) {
      return null;
    }

    // The lambda defers the synthetic library lookup until the model's getSyntheticLibrary is
    // first called.
    return new NodeCoreLibraryModel(NullableLazyValue.createValue(() -> getSyntheticLibrary(project)));
  }

  @Nullable
  private SyntheticLibrary getSyntheticLibrary(@NotNull Project project) {
    NodeCoreSyntheticLibraryProvider provider = mySyntheticLibraryProvider;
    if (provider == null) {
      provider = AdditionalLibraryRootsProvider.EP_NAME.findExtension(NodeCoreSyntheticLibraryProvider.class);
      // On failure the field stays null, so the next call searches the extension point again.
      if (provider == null) {
        NodeCoreLibraryConfigurator.LOG.error("Cannot find " + NodeCoreSyntheticLibraryProvider.class);
        return null;
      }
      mySyntheticLibraryProvider = provider;
    }
    return NodeCoreSyntheticLibraryProvider.getSyntheticLibrary(project);
  }

  private static class NodeCoreLibraryModel extends ScriptingLibraryModelBackedBySyntheticLibrary {

    private final NullableLazyValue<SyntheticLibrary> mySyntheticLibraryLazyValue;

    NodeCoreLibraryModel(@NotNull NullableLazyValue<SyntheticLibrary> syntheticLibraryLazyValue) {
      super("Node.js Core", ArrayUtilRt.EMPTY_STRING_ARRAY, ScriptingLibraryModel.LibraryLevel.PREDEFINED, false);
      mySyntheticLibraryLazyValue = syntheticLibraryLazyValue;
    }

    @Override
    public void collectFilesWithGlobalDefinitions(@NotNull Collection<VirtualFile> result) {
      // Adds the stub files no matter whether a synthetic library is available.
      result.addAll(NodeCoreLibraryUtil.getNodeGlobalStubFiles());
    }

    @Nullable
    @Override
    public SyntheticLibrary getSyntheticLibrary() {
      return mySyntheticLibraryLazyValue.getValue();
    }

    /**
     * When Node typings are used, restricts the resolve roots to the @types directories among them, if there are any.
     */
    @NotNull
    @Override
    public Collection<VirtualFile> getResolveRoots() {
      Collection<VirtualFile> roots = super.getResolveRoots();
      if (NodeCoreLibraryManager.shouldUseNodeTypings()) {
        // For example, with roots {lib, @types/node} only {@types/node} is kept; if no root is a
        // types directory, the empty set is discarded and the full roots are returned.
        Set<VirtualFile> typesDirs = roots.stream().filter(el -> NodeModuleUtil.isTypesDir(el)).collect(Collectors.toSet());
        if (!typesDirs.isEmpty()) {
          return typesDirs;
        }
      }
      return roots;
    }
  }
}
