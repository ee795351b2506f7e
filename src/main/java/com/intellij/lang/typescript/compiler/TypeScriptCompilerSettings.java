/*
 * Persists project TypeScript compiler settings in compiler.xml, with typescript-compiler.xml as a
 * deprecated storage, and exposes them through accessors over one mutable
 * TypeScriptCompilerSettingsState. Several effective getters let the legacy compilerEnabled flag
 * override newer flags. While compilerEnabled is set, setters for the newer flags migrate the
 * state: they derive the newer fields from legacy ones, then call
 * resetDeprecatedSettingsToDefault. That call clears compilerEnabled, so the migration runs at
 * most once and later getters read the stored flags. The modification count comes from the state
 * object.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.components.PathMacroManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.scope.ProjectFilesScope;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "TypeScriptCompiler", storages = {
  @Storage("compiler.xml"),
  @Storage(value = "typescript-compiler.xml", deprecated = true)
})
public class TypeScriptCompilerSettings implements PersistentStateComponent<TypeScriptCompilerSettingsState>, ModificationTracker {
  // Spellings of the project option as it may appear on a compiler command line.
  public static final String[] CONFIG_PARAMS = new String[]{"-p", "--p", "--project", "-project"};
  // Returned by getScopeName when the state holds no scope name.
  public static final String DEFAULT_SCOPE = ProjectFilesScope.NAME;
  public static final String[] TYPESCRIPT_SERVICE_FILES = new String[]{
    "tsserver.js",
    "tsserverlibrary.js"
  };

  @Override
  public long getModificationCount() {
    // Delegates to the current state object, so after loadState it reflects the newly loaded
    // state's counter.
    return myState.getModificationCount();
  }

  public enum TypeScriptCompilerVersionType {
    EMBEDDED_OR_DETECTED,
    EMBEDDED,
    SERVICE_DIRECTORY
  }

  public static TypeScriptCompilerSettings getSettings(Project project) {
    return ServiceManager.getService(project, TypeScriptCompilerSettings.class);
  }

  // Replaced wholesale by loadState; getState hands out this same instance, so setter mutations
  // are what gets persisted.
  private TypeScriptCompilerSettingsState myState = new TypeScriptCompilerSettingsState();
  private final Project myProject;

  public TypeScriptCompilerSettings(Project project) {
    myProject = project;
  }

  @Nullable
  @Override
  public TypeScriptCompilerSettingsState getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull TypeScriptCompilerSettingsState state) {
    myState = state;
  }

  public boolean isUseServiceParameterInfo() {
    return myState.getUseServiceParameterInfo();
  }

  public boolean isUseServiceCompletion() {
    return myState.getUseServiceCompletion();
  }

  public boolean isUseServiceQuickNavigate() {
    return myState.getUseServiceQuickNavigate();
  }

  public boolean isUseSingleInferredProject() {
    return myState.getUseSingleInferredProject();
  }

  public String getDefaultServiceOptions() {
    return myState.getTypeScriptCompilerParams();
  }

  public void setDefaultServiceOptions(@Nullable String typeScriptCompilerParams) {
    // Nullize with true treats whitespace-only input as null, so "  " is stored as null.
    myState.setTypeScriptCompilerParams(StringUtil.nullize(typeScriptCompilerParams, true));
  }

  public void setTypeScriptServiceDirectory(@Nullable String path) {
    // Blank input becomes null before macro expansion, and the path is stored already expanded;
    // the getter expands again, which also resolves macros in values loaded from disk.
    path = PathMacroManager.getInstance(myProject).expandPath(StringUtil.nullize(path, true));
    myState.setTypeScriptServiceDirectory(path);
  }

  public boolean isShowAllProjectErrors() {
    return myState.getShowAllErrors();
  }

  public void setShowAllProjectErrors(boolean value) {
    myState.setShowAllErrors(value);
  }

  public boolean useDeprecatedSettings() {
    // When the legacy flag is on, deprecated settings apply exactly when useConfig is false;
    // otherwise the stored flag decides.
    if (myState.isCompilerEnabled()) {
      return !myState.getUseConfig();
    }
    return myState.getUseDeprecatedSettings();
  }

  @Nullable
  public String getTypeScriptServiceDirectory() {
    return PathMacroManager.getInstance(myProject).expandPath(myState.getTypeScriptServiceDirectory());
  }

  public TypeScriptCompilerVersionType getVersionType() {
    return myState.getVersionType();
  }

  public void setVersionType(TypeScriptCompilerVersionType versionType) {
    myState.setVersionType(versionType);
  }

  @Nullable
  public String getNodeInterpreterRefName() {
    return myState.getNodeInterpreterTextField();
  }

  public void setNodeInterpreterRefName(@Nullable String nodeInterpreterRefName) {
    myState.setNodeInterpreterTextField(StringUtil.nullize(nodeInterpreterRefName, true));
  }

  @NotNull
  public String getScopeName() {
    String scopeName = myState.getScopeName();
    // Falls back to DEFAULT_SCOPE when no scope is stored.
    return scopeName == null ? DEFAULT_SCOPE : scopeName;
  }

  public void setScopeName(@NotNull String scopeName) {
    myState.setScopeName(scopeName);
  }

  @NotNull
  public String getDefaultTypeScriptServiceDirectory() {
    File folderFile = TypeScriptUtil.getTypeScriptCompilerFolderFile();
    // Points at the "external" subfolder of the bundled compiler folder.
    File file = new File(folderFile.getAbsolutePath(),"external");
    return file.getAbsolutePath();
  }

  public boolean useServiceForProjectsWithoutConfig() {
    // The legacy flag forces this to true.
    if (myState.isCompilerEnabled()) {
      return true;
    }
    return myState.getEnableServiceForProjectsWithoutConfig();
  }

  public boolean isRecompileOnChanges() {
    // Example: with compilerEnabled and trackFileSystemChanges both true the result is true
    // regardless of recompileOnChanges; if either is false, the stored recompileOnChanges flag
    // decides.
    if (myState.isCompilerEnabled() && myState.getTrackFileSystemChanges()) {
      return true;
    }
    return myState.getRecompileOnChanges();
  }

  public boolean useService() {
    // The legacy flag forces this to true.
    if (myState.isCompilerEnabled()) {
      return true;
    }
    return myState.getUseService();
  }

  public void setRecompileOnChanges(boolean result) {
    myState.setRecompileOnChanges(result);
    // Migration: while the legacy flag is still set, derive the newer fields from it, then reset
    // the legacy fields so the override stops.
    if (myState.isCompilerEnabled()) {
      myState.setEnableServiceForProjectsWithoutConfig(true);
      myState.setUseDeprecatedSettings(!myState.getUseConfig());
      resetDeprecatedSettingsToDefault();
    }
  }

  public void setUseServiceForProjectsWithoutConfig(boolean result) {
    myState.setEnableServiceForProjectsWithoutConfig(result);
    if (myState.isCompilerEnabled()) {
      // Recompile is taken from the legacy track flag, and useService becomes true if it already
      // was or if service-without-config is now enabled.
      myState.setRecompileOnChanges(myState.getTrackFileSystemChanges());
      myState.setUseDeprecatedSettings(!myState.getUseConfig());
      myState.setUseService(myState.getUseService() || myState.getEnableServiceForProjectsWithoutConfig());
      resetDeprecatedSettingsToDefault();
    }
  }

  public void setUseConfig(boolean result) {
    myState.setUseConfig(result);
  }

  public void setUseDeprecatedSettings(boolean result) {
    myState.setUseDeprecatedSettings(result);
    // Same migration as the other setters, except useDeprecatedSettings keeps the value just set
    // instead of being derived from useConfig.
    if (myState.isCompilerEnabled()) {
      myState.setEnableServiceForProjectsWithoutConfig(true);
      myState.setRecompileOnChanges(myState.getTrackFileSystemChanges());
      resetDeprecatedSettingsToDefault();
    }
  }

  public void setUseService(boolean result) {
    myState.setUseService(result);
    if (myState.isCompilerEnabled()) {
      myState.setEnableServiceForProjectsWithoutConfig(true);
      myState.setRecompileOnChanges(myState.getTrackFileSystemChanges());
      myState.setUseDeprecatedSettings(!myState.getUseConfig());
      resetDeprecatedSettingsToDefault();
    }
  }

  public void resetDeprecatedSettingsToDefault() {
    // Clearing compilerEnabled makes the overriding getters fall back to stored flags and makes
    // later setters skip migration.
    myState.setCompilerEnabled(false);
    myState.setUseConfig(false);
    myState.setTrackFileSystemChanges(true);
  }

  public static String getOSDependTypeScriptServicesPathByDirectory(String directory) {
    // Example: "/opt/ts/lib/" normalizes, loses its trailing slash to give "/opt/ts/lib", then is
    // converted to the platform separator.
    String normalized = FileUtil.normalize(directory);
    String normalizedDir = StringUtil.trimEnd(normalized, "/");
    return FileUtil.toSystemDependentName(normalizedDir);
  }

  public static boolean acceptFileType(FileType fileType) {
    // A file type is accepted only if it is in TypeScriptUtil.TYPESCRIPT_FILE_TYPES.
    return TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType);
  }

  // region deprecated
  @Deprecated
  public boolean isGenerateSourceMap() {
    return myState.getGenerateSourceMap();
  }

  @Deprecated
  public void setGenerateSourceMap(boolean generateSourceMap) {
    myState.setGenerateSourceMap(generateSourceMap);
  }

  @Deprecated
  public boolean isHasOutDirectory() {
    return myState.getHasOutDirectory();
  }

  @Deprecated
  public void setHasOutDirectory(boolean hasOutDirectory) {
    myState.setHasOutDirectory(hasOutDirectory);
  }

  @Deprecated
  public String getOutDirectory() {
    return myState.getOutDirectory();
  }

  @Deprecated
  public void setOutDirectory(String outDirectory) {
    myState.setOutDirectory(StringUtil.nullize(outDirectory, true));
  }

  @Deprecated
  @Nullable
  public String getMainFilePath() {
    return myState.getMainFilePath();
  }

  @Deprecated
  public void setMainFilePath(String mainFilePath) {
    myState.setMainFilePath(StringUtil.nullize(mainFilePath, true));
  }

  @Deprecated
  public boolean isUseMainFile() {
    return myState.getUseMainFile();
  }

  @Deprecated
  public void setUseMainFile(boolean useMainFile) {
    myState.setUseMainFile(useMainFile);
  }

  public boolean useMainFile() {
    // The main file is used only when deprecated settings are in effect (see
    // useDeprecatedSettings) and the stored useMainFile flag is set.
    return useDeprecatedSettings() && isUseMainFile();
  }

  // endregion
}
