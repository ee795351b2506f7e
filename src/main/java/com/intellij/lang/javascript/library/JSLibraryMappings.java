/*
 * Keeps a project's JavaScript library-to-file mappings and persists, alongside the base mappings,
 * which predefined libraries were switched on with no default mappings or switched off despite
 * having defaults. loadState reads those two name lists before delegating to the base state and
 * then re-applies defaults, while getState recomputes the lists from the current mappings before
 * appending them. setMissingPredefinedLibraries maps predefined libraries to their defaults unless
 * they already have mappings or are excluded. The scope methods build a search scope from the
 * libraries that apply to a file plus synthetic library roots, minus custom TypeScript libraries.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryModelBackedBySyntheticLibrary;
import com.intellij.webcore.libraries.ScriptingLibraryUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = JSLibraryMappings.COMPONENT_NAME,

  storages = {
    @Storage("jsLibraryMappings.xml")
  }
)
public class JSLibraryMappings extends ScriptingLibraryMappings {
  static final String COMPONENT_NAME = "JavaScriptLibraryMappings";

  // Element and attribute names used in the persisted XML for the two predefined-library name
  // lists.
  static final String EXCLUDED_PREDEFINED_LIBRARY = "excludedPredefinedLibrary";
  static final String INCLUDED_PREDEFINED_LIBRARY = "includedPredefinedLibrary";
  static final String PREDEFINED_LIBRARY_NAME = "name";

  // Presentation names of predefined libraries whose default mappings are non-empty but which
  // currently have no mappings; the TreeSet keeps the written order sorted and stable.
  private final Set<String> myExcludedPredefinedLibraryNames = new TreeSet<>();

  // Presentation names of predefined libraries with no default mappings whose current mappings
  // pass isAssociatedWithProject.
  private final Set<String> myIncludedPredefinedLibraryNames = new TreeSet<>();

  // Names recorded by the last setMissingPredefinedLibraries run; empty at first, so the first run
  // with processNewOnly set still handles every predefined library.
  private Set<String> myPrevPredefinedLibraryNames = Collections.emptySet();
  // Predefined library names captured at the end of updateMappings, read only in unit test mode to
  // limit the next recomputation.
  private Set<String> myLastPredefinedLibraryNames = Collections.emptySet();

  // Fetched from the project service on first use.
  private JSLibraryManager myLibraryManager;
  private JSPredefinedLibraryRenamingManager myPredefinedLibraryRenamingManager;

  public JSLibraryMappings(Project project) {
    super(project);

    // Both name sets are still empty here, so each predefined library without existing mappings
    // gets its default mappings.
    setMissingPredefinedLibraries(false);

    ScriptingLibraryUtil.registerJSLibraryMappings(project, this);
  }

  @Override
  @NotNull
  protected JSLibraryManager getLibraryManager() {
    if (myLibraryManager == null) {
      myLibraryManager = ServiceManager.getService(getProject(), JSLibraryManager.class);
    }
    return myLibraryManager;
  }

  @Override
  public void loadState(@NotNull final Element state) {
    setMapping(null, null);
    myExcludedPredefinedLibraryNames.clear();

    List<Element> excludedLibraries = state.getChildren(EXCLUDED_PREDEFINED_LIBRARY);

    for (Element predefLibrary : excludedLibraries) {
      Attribute libName = predefLibrary.getAttribute(PREDEFINED_LIBRARY_NAME);

      if (libName != null) {
        // Persisted names are serialization names; converting them lets them match model.getName()
        // in setMissingPredefinedLibraries.
        String presentationName = getPredefinedLibraryPresentationName(libName.getValue());
        myExcludedPredefinedLibraryNames.add(presentationName);
      }
    }

    List<Element> includedLibraries = state.getChildren(INCLUDED_PREDEFINED_LIBRARY);

    for (Element predefLibrary : includedLibraries) {
      Attribute libName = predefLibrary.getAttribute(PREDEFINED_LIBRARY_NAME);

      if (libName != null) {
        String presentationName = getPredefinedLibraryPresentationName(libName.getValue());
        myIncludedPredefinedLibraryNames.add(presentationName);
      }
    }

    // The name sets are filled before the base state loads, so the following
    // setMissingPredefinedLibraries call can honour them against the loaded mappings.
    super.loadState(state);
    setMissingPredefinedLibraries(false);
  }

  @Override
  public Element getState() {
    final Element e = super.getState();
    assert e != null;

    // Rebuilds both sets from the live mappings so that associations changed since loading are
    // what gets written.
    updateLibraryStates();

    for (String libName : myIncludedPredefinedLibraryNames) {
      Element predefLibsElement = new Element(INCLUDED_PREDEFINED_LIBRARY);
      // Reverse of the conversion in loadState; a name unknown to the renaming manager is written
      // unchanged.
      String serializationName = getPredefinedLibrarySerializationName(libName);
      predefLibsElement.setAttribute(new Attribute(PREDEFINED_LIBRARY_NAME, serializationName));

      e.addContent(predefLibsElement);
    }

    for (String libName : myExcludedPredefinedLibraryNames) {
      Element predefLibsElement = new Element(EXCLUDED_PREDEFINED_LIBRARY);
      String serializationName = getPredefinedLibrarySerializationName(libName);
      predefLibsElement.setAttribute(new Attribute(PREDEFINED_LIBRARY_NAME, serializationName));

      e.addContent(predefLibsElement);
    }

    return e;
  }

  @Override
  public void updateMappings() {
    super.updateMappings();

    // In unit test mode the sets are recomputed only for libraries known at the previous
    // updateMappings, before any new defaults are applied below.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      updateLibraryStates(myLastPredefinedLibraryNames);
    }

    // With true, only predefined libraries absent from the previous run get default mappings.
    setMissingPredefinedLibraries(true);
    myLastPredefinedLibraryNames = ContainerUtil.map2Set(getLibraryManager().getPredefinedLibraries(), model -> model.getName());
  }


  @NotNull
  protected String getPredefinedLibraryPresentationName(@NotNull String serializationName) {
    // If the renaming manager returns null for "x", the result is "x" itself.
    return ObjectUtils.notNull(getRenamingManager().getPresentationNameBySerializationName(serializationName), serializationName);
  }

  @NotNull
  protected String getPredefinedLibrarySerializationName(@NotNull String presentationName) {
    return ObjectUtils.notNull(getRenamingManager().getSerializationNameByPresentationName(presentationName), presentationName);
  }

  @NotNull
  private JSPredefinedLibraryRenamingManager getRenamingManager() {
    // Created lazily and then reused for all name conversions.
    JSPredefinedLibraryRenamingManager manager = myPredefinedLibraryRenamingManager;
    if (manager == null) {
      manager = new JSPredefinedLibraryRenamingManager();
      myPredefinedLibraryRenamingManager = manager;
    }
    return manager;
  }

  private void setMissingPredefinedLibraries(boolean processNewOnly) {
    final ScriptingLibraryManager libManager = getLibraryManager();

    Set<String> predefinedLibraryNames = new HashSet<>();

    for (ScriptingLibraryModel model : libManager.getPredefinedLibraries()) {
      String libraryName = model.getName();

      if (!processNewOnly || !myPrevPredefinedLibraryNames.contains(libraryName)) {
        predefinedLibraryNames.add(libraryName);

        if (myIncludedPredefinedLibraryNames.contains(libraryName)) {
          // An included library is associated with a null file rather than with specific files.
          associate(null, libraryName, true);
        }
        else {
          List<VirtualFile> mappings = getMappingsByLibraryName(libraryName);
          // Existing mappings or an explicit exclusion leave the library untouched.
          if (!mappings.isEmpty() || myExcludedPredefinedLibraryNames.contains(libraryName)) {
            // do nothing
          }
          else {
            // Otherwise every default mapping of the library is associated.
            List<VirtualFile> defaultMappings = model.getDefaultMappings();
            for (VirtualFile file : defaultMappings) {
              associate(file, libraryName, true);
            }
          }
        }
      }
    }

    // Records the names processed in this call for the processNewOnly check of the next call.
    myPrevPredefinedLibraryNames = predefinedLibraryNames;
  }

  @Override
  protected void onAssociationsUpdated() {
    // Keeps the include and exclude sets in step with every change to associations.
    updateLibraryStates();
  }

  private void updateLibraryStates() {
    updateLibraryStates(null);
  }

  private void updateLibraryStates(@Nullable Set<String> allowedPredefinedLibraryNames) {
    // Both sets are rebuilt from scratch; a null allowed set means every predefined library is
    // considered.
    myExcludedPredefinedLibraryNames.clear();
    myIncludedPredefinedLibraryNames.clear();

    for (ScriptingLibraryModel model : getLibraryManager().getPredefinedLibraries()) {
      if (allowedPredefinedLibraryNames != null && !allowedPredefinedLibraryNames.contains(model.getName())) continue;

      List<VirtualFile> defaultMappings = model.getDefaultMappings();
      List<VirtualFile> mappings = getMappingsByLibraryName(model.getName());

      // List equality is order-sensitive. With defaults [a] and no mappings the library is
      // excluded; with no defaults and mappings accepted by isAssociatedWithProject it is
      // included; with defaults [a] and mappings [b] it is in neither set.
      if (!defaultMappings.equals(mappings)) {
        if (mappings.isEmpty()) {
          myExcludedPredefinedLibraryNames.add(model.getName());
        }
        else if (defaultMappings.isEmpty() && isAssociatedWithProject(mappings)) {
          myIncludedPredefinedLibraryNames.add(model.getName());
        }
      }
    }
  }

  @NotNull
  public static JSLibraryMappings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JSLibraryMappings.class);
  }

  @NotNull
  public GlobalSearchScope getLibraryScopeForFileWithoutPredefined(@NotNull final VirtualFile file,
                                                                   @NotNull final Set<VirtualFile> includedFiles,
                                                                   @NotNull final Set<VirtualFile> excludedFiles) {
    // Copies the included files so that adding library files never changes the caller's set.
    final Set<VirtualFile> files = new HashSet<>(includedFiles);
    final Set<VirtualFile> syntheticLibraryRoots = new HashSet<>();

    forEachLibraryInScopeForFile(file, model -> {
      // Models backed by a synthetic library contribute their resolve roots; all other models add
      // their significant files to the file set.
      if (model instanceof ScriptingLibraryModelBackedBySyntheticLibrary) {
        syntheticLibraryRoots.addAll(((ScriptingLibraryModelBackedBySyntheticLibrary)model).getResolveRoots());
      } else {
        model.addSignificantFiles(files);
      }
    });

    syntheticLibraryRoots.addAll(getJSSyntheticLibraryRoots());

    final VirtualFile globalTypesRoot = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    if (globalTypesRoot != null) {
      syntheticLibraryRoots.add(globalTypesRoot);
    }

    // Exclusions are applied after every source is gathered, so an excluded file is dropped even
    // when it is the global types directory.
    files.removeAll(excludedFiles);
    syntheticLibraryRoots.removeAll(excludedFiles);

    Project project = getProject();
    GlobalSearchScope scope = ScriptingLibraryUtil.getFilesAndDirectoriesScope(project, files);
    if (!syntheticLibraryRoots.isEmpty()) {
      // Synthetic roots count only where they fall inside the project's libraries scope.
      GlobalSearchScope syntheticLibrariesScope = ScriptingLibraryUtil.getFilesAndDirectoriesScope(project, syntheticLibraryRoots)
        .intersectWith(ProjectScope.getLibrariesScope(project));

      scope = scope.union(syntheticLibrariesScope);
    }

    final Set<VirtualFile> customLibs = TypeScriptLibraryProvider.getService(project).getAllCustomLibraries();
    if (!customLibs.isEmpty()) {
      // Files of custom TypeScript libraries are removed from the whole result, including the
      // synthetic part.
      scope = scope.intersectWith(GlobalSearchScope.notScope(GlobalSearchScope.filesScope(project, customLibs)));
    }

    return scope;
  }

  @NotNull
  private Collection<VirtualFile> getJSSyntheticLibraryRoots() {
    // Collects the source roots of the additional project libraries from each registered
    // additional-roots extension that is a JSSyntheticLibraryProvider.
    return AdditionalLibraryRootsProvider.EP_NAME.getExtensionList().stream()
      .filter(el -> el instanceof JSSyntheticLibraryProvider)
      .flatMap(el -> el.getAdditionalProjectLibraries(getProject()).stream())
      .flatMap(el -> el.getSourceRoots().stream()).collect(Collectors.toList());
  }

  @NotNull
  public GlobalSearchScope getLibraryScopeForFile(@NotNull final VirtualFile file) {
    // The library files the manager requires for resolving are passed as included files, and
    // nothing is excluded.
    final Set<VirtualFile> requiredLibraryFiles = getLibraryManager().getRequiredLibraryFilesForResolve();
    return getLibraryScopeForFileWithoutPredefined(file, requiredLibraryFiles, Collections.emptySet());
  }
}
