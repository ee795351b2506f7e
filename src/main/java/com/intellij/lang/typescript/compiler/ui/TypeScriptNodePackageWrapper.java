/*
 * Builds the TypeScript package chooser for the settings UI and keeps it in step with
 * TypeScriptCompilerSettings. createDescriptor makes a descriptor holding a bundled package, and
 * also a custom package from the stored directory when the settings use SERVICE_DIRECTORY. The
 * constructor binds a NodePackageField to that descriptor. reset loads the field from the settings
 * through getPackageFromSettings, isModified compares the two, and apply writes the selection back
 * as one of three version types. removeExactLibPrefix normalizes stored directories, so the
 * descriptor and getPackageFromSettings read a stored path the same way.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings.TypeScriptCompilerVersionType;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNodePackageWrapper {
  /**
   * Marker path that createPackage maps to the bundled package; the bundled package also shows it
   * as its presentable path, and getPackageFromSettings asks for it in EMBEDDED mode.
   */
  public static final String BUNDLED = "Bundled";

  private final @NotNull NodeJsInterpreterField myInterpreterField;
  private final @NotNull TypeScriptCompilerSettings mySettings;
  private final @NotNull NodePackageField myField;
  private final @NotNull Project myProject;
  private final @NotNull TypeScriptNodePackageDescriptor myDescriptor;

  /**
   * Descriptor for the "typescript" package that adds the configured custom package and the
   * bundled package around whatever the base descriptor finds.
   */
  public static final class TypeScriptNodePackageDescriptor extends NodePackageDescriptor {
    private final @Nullable NodePackage myCustomPackage;
    private final @NotNull NodePackage myBundledVersion;

    private TypeScriptNodePackageDescriptor(@NotNull NodePackage bundledVersion, @Nullable NodePackage customPackage) {
      super("typescript");
      myCustomPackage = customPackage;
      myBundledVersion = bundledVersion;
    }

    @Override
    public @NotNull List<NodePackage> listAvailable(@NotNull Project project,
                                                    @Nullable NodeJsInterpreter interpreter,
                                                    @Nullable VirtualFile contextFileOrDirectory,
                                                    boolean directDependenciesInsideProject) {
      // LinkedHashSet keeps insertion order, so the list reads custom package first, then found
      // packages, then bundled, and drops a package added twice as judged by equals.
      Set<NodePackage> results = new LinkedHashSet<>();

      if (myCustomPackage != null) {
        results.add(myCustomPackage);
      }

      // In unit test mode the base lookup is skipped, so the list holds at most the custom and the
      // bundled package.
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        // global packages are only looked up when direct dependencies are not required
        NodeJsInterpreter forSearchingGlobalPackages = !directDependenciesInsideProject ? interpreter : null;
        results.addAll(super.listAvailable(project, forSearchingGlobalPackages, contextFileOrDirectory, directDependenciesInsideProject));
      }

      // Added on every call, so the bundled option is always offered; if an equal package is
      // already in the set, the set keeps the earlier position.
      results.add(myBundledVersion);

      return new ArrayList<>(results);
    }

    /**
     * The package that apply treats as auto-detected: the first direct dependency the base
     * descriptor finds with no interpreter or context, or the bundled package when it finds none.
     */
    public @NotNull NodePackage getDefaultPackage(@NotNull Project project) {
      List<NodePackage> packages = super.listAvailable(project, null, null, true);
      final NodePackage defaultPackage = ContainerUtil.getFirstItem(packages);
      return defaultPackage == null ? myBundledVersion : defaultPackage;
    }


    @Override
    public @NotNull NodePackage createPackage(@NotNull String path) {
      // Returns the same bundled instance the list holds, so the EMBEDDED path in
      // getPackageFromSettings matches a list entry.
      if (BUNDLED.equals(path)) {
        return myBundledVersion;
      }

      return super.createPackage(path);
    }
  }

  public static @NotNull TypeScriptNodePackageDescriptor createDescriptor(@Nullable Project project,
                                                                          @NotNull TypeScriptCompilerSettings settings) {
    // project may be null here; it is passed unchanged to the version lookup and to
    // createBundledVersion.
    String libVersion = TypeScriptLibraryProvider.getVersion(project);
    final NodePackage bundledVersion = createBundledVersion(project, libVersion);

    TypeScriptCompilerVersionType type = settings.getVersionType();
    // Only SERVICE_DIRECTORY settings yield a custom package; for example a stored
    // "/x/typescript/lib" becomes the package at "/x/typescript".
    final NodePackage customPackage = type == TypeScriptCompilerVersionType.SERVICE_DIRECTORY
                                      ? new NodePackage(removeExactLibPrefix(
      settings.getTypeScriptServiceDirectory()))
                                      : null;

    return new TypeScriptNodePackageDescriptor(bundledVersion, customPackage);
  }

  public static @NotNull NodePackage createBundledVersion(Project project, String libVersion) {
    // The directory comes from the project's own settings, not from the settings passed to
    // createDescriptor, while libVersion supplies the version the package reports.
    String path = TypeScriptCompilerSettings.getSettings(project).getDefaultTypeScriptServiceDirectory();
    return new EmbeddedTypeScriptNodePackage(path, libVersion);
  }

  public @NotNull NodePackageField getField() {
    return myField;
  }

  public TypeScriptNodePackageWrapper(@NotNull Project project, @NotNull NodeJsInterpreterField interpreterField, @NotNull TypeScriptCompilerSettings settings) {
    // The descriptor must exist before the field, which lists packages from it; the field's
    // selection is loaded from settings only when reset runs.
    myDescriptor = createDescriptor(project, settings);
    myField = new NodePackageField(interpreterField, myDescriptor, null);
    myProject = project;
    myInterpreterField = interpreterField;
    mySettings = settings;
  }

  public boolean isModified() {
    // Compares with NodePackage.equals against a package rebuilt from the settings and the
    // interpreter currently chosen in the interpreter field.
    NodePackage selected = getPackageFromSettings(myProject, myDescriptor, mySettings, myInterpreterField.getInterpreter());
    return !selected.equals(myField.getSelected());
  }

  public void reset() {
    myField.setSelected(getPackageFromSettings(myProject, myDescriptor, mySettings, myInterpreterField.getInterpreter()));
  }

  public void apply() throws ConfigurationException {
    NodePackage selected = myField.getSelected();
    // Rejects the selection before any setting is changed, so a failed apply leaves the settings
    // untouched.
    if (!selected.isValid()) {
      throw new ConfigurationException("Incorrect path to typescript package");
    }

    NodePackage firstPackage = myDescriptor.getDefaultPackage(myProject);
    // When no project dependency is found the default is the bundled package, so selecting bundled
    // then is stored as EMBEDDED_OR_DETECTED rather than EMBEDDED.
    if (selected.equals(firstPackage)) {
      mySettings.setVersionType(TypeScriptCompilerVersionType.EMBEDDED_OR_DETECTED);
      mySettings.setTypeScriptServiceDirectory(null);
    }
    else if (selected instanceof EmbeddedTypeScriptNodePackage) {
      mySettings.setVersionType(TypeScriptCompilerVersionType.EMBEDDED);
      mySettings.setTypeScriptServiceDirectory(null);
    }
    else {
      mySettings.setVersionType(TypeScriptCompilerVersionType.SERVICE_DIRECTORY);
      // Any other package is stored by its path; reading it back through removeExactLibPrefix
      // drops a trailing "lib" segment.
      mySettings.setTypeScriptServiceDirectory(selected.getSystemIndependentPath());
    }
  }

  /**
   * Inverse of apply: EMBEDDED maps to the bundled package, SERVICE_DIRECTORY to a package at the
   * normalized stored directory, and any other type to the first direct dependency found for the
   * interpreter.
   */
  public static @NotNull NodePackage getPackageFromSettings(@NotNull Project project,
                                                            @NotNull NodePackageDescriptor descriptor,
                                                            @NotNull TypeScriptCompilerSettings settings,
                                                            @Nullable NodeJsInterpreter interpreter) {
    TypeScriptCompilerVersionType type = settings.getVersionType();
    if (type == TypeScriptCompilerVersionType.EMBEDDED) {
      return descriptor.createPackage(BUNDLED);
    }
    if (type == TypeScriptCompilerVersionType.SERVICE_DIRECTORY) {
      return descriptor.createPackage(removeExactLibPrefix(settings.getTypeScriptServiceDirectory()));
    }
    return descriptor.findFirstDirectDependencyPackage(project, interpreter, null);
  }

  /**
   * Bundled package that shows the BUNDLED label instead of its directory and takes its version
   * from the library version string.
   */
  private static final class EmbeddedTypeScriptNodePackage extends NodePackage {
    private final String myVersion;

    EmbeddedTypeScriptNodePackage(@NotNull String libDirectory, @NotNull String libVersion) {
      super(libDirectory);

      myVersion = libVersion;
    }

    @Override
    public @NotNull String getPresentablePath() {
      return BUNDLED;
    }

    @Override
    public @Nullable SemVer getVersion() {
      // The version is parsed on each call from the stored text, and a text that does not parse
      // gives null.
      return SemVer.parseFromText(myVersion);
    }
  }

  /**
   * A null path gives an empty string; trailing slashes are trimmed, for example "/a/ts/" becomes
   * "/a/ts", and a final "lib" segment is cut, for example "/a/ts/lib" becomes "/a/ts".
   */
  private static @NotNull String removeExactLibPrefix(@Nullable String path) {
    if (path == null) return "";
    String fixedPath = StringUtil.trimEnd(path, "/");
    String fileName = PathUtil.getFileName(fixedPath);
    if ("lib".equals(fileName)) {
      // notNullize turns a missing parent into an empty string.
      return StringUtil.notNullize(PathUtil.getParentPath(path));
    }
    return fixedPath;
  }
}
