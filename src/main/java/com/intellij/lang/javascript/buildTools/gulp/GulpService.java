/*
 * Describes Gulp to the shared build-tool framework: which files count as gulpfiles, how their
 * task lists are fetched, and how Gulp run configurations are matched against and filled from a
 * task set. A buildfile is either a file found by the Gulpfile or gulpfile/gulpfile.babel name
 * rules with a known extension, or an index file with a known extension inside a directory such as
 * gulpfile.js. Detection, isBuildfile and the content-root scan all share the same strict name
 * check for that directory layout. One lazily created instance is shared, while file managers and
 * tool windows are per project.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtToolWindowManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpConfigurationType;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpService extends JsbtService {
  private static final String GULPFILE_NAME_WITHOUT_EXT = "Gulpfile";
  private static final String[] FILENAMES_WITHOUT_EXT = {"gulpfile", "gulpfile.babel"};
  /**
   * The same extension list serves both plain gulpfiles and the index-file layout, and the strict
   * name check accepts only these.
   */
  private static final String[] KNOWN_EXTENSIONS = {"coffee", "es6", "js", "ts"};
  /**
   * Built on the first getInstance call and reused afterwards.
   */
  private static final NotNullLazyValue<GulpService> LAZY_INSTANCE = newLazyInstance(GulpService.class);

  @NotNull
  public static GulpService getInstance() {
    return LAZY_INSTANCE.getValue();
  }

  @Override
  @NotNull
  public String getName() {
    return "Gulp";
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return JavaScriptLanguageIcons.BuildTools.Gulp16;
  }

  @Override
  @NotNull
  public JsbtFileManager getFileManager(@NotNull final Project project) {
    return GulpfileManager.getInstance(project);
  }

  @Override
  @NotNull
  protected JsbtToolWindowManager createToolWindowManager(@NotNull Project project) {
    return new JsbtToolWindowManager(project, "Gulp", JavaScriptLanguageIcons.BuildTools.Gulp_toolwindow,
                                     "reference.tool.window.js.build_tools.gulp", this);
  }

  @Override
  @NotNull
  public JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String layoutPlace) {
    return new GulpTaskTreeView(this, project, layoutPlace);
  }

  @Override
  @NotNull
  public List<VirtualFile> detectAllBuildfiles(@NotNull Project project) {
    List<VirtualFile> result = new ArrayList<>();
    // Regular gulpfiles come first.
    result.addAll(JsbtUtil.detectAllBuildfiles(project, GULPFILE_NAME_WITHOUT_EXT, FILENAMES_WITHOUT_EXT, KNOWN_EXTENSIONS));
    // The index candidates are filtered by their parent directory, so gulpfile.js/index.js is kept
    // and src/index.js is dropped.
    List<VirtualFile> indexFiles = JsbtUtil.detectAllBuildfiles(project, "index.", new String[]{"index"}, KNOWN_EXTENSIONS);
    for (VirtualFile indexFile : indexFiles) {
      if (isIndexFile(indexFile)) {
        result.add(indexFile);
      }
    }
    return result;
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project, boolean webModulesOnly,
                                                            boolean filterOutEmptyBuildfiles) {
    List<VirtualFile> result = new ArrayList<>();
    List<VirtualFile> files = JsbtUtil
      .detectAllBuildfilesInContentRoots(project, webModulesOnly, GULPFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS, true);

    for (VirtualFile file : files) {
      // A matched directory is replaced by its index file, or skipped when it has none. Plain
      // files pass through unchanged.
      if (file.isDirectory()) {
        VirtualFile indexFile = findIndexFile(file);

        if (indexFile != null) {
          result.add(indexFile);
        }
      } else {
        result.add(file);
      }
    }

    return result;
  }
  /**
   * Returns the first non-directory child that is strictly named index, e.g. gulpfile.ts/index.js.
   * The directory itself must be strictly named gulpfile. Otherwise the result is null.
   */
  @Nullable
  private static VirtualFile findIndexFile(@NotNull VirtualFile gulpfileJsDir) {
    if (isNameMatchedStrictly(gulpfileJsDir, "gulpfile")) {
      // A null child array becomes empty, so the loop simply finds nothing.
      VirtualFile[] children = ObjectUtils.notNull(gulpfileJsDir.getChildren(), VirtualFile.EMPTY_ARRAY);
      for (VirtualFile file : children) {
        if (!file.isDirectory() && isNameMatchedStrictly(file, "index")) {
          return file;
        }
      }
    }
    return null;
  }

  @Override
  public String getBuildfileCommonName() {
    return GULPFILE_NAME_WITHOUT_EXT;
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    // A direct gulpfile name match wins, and only then is the index-in-gulpfile-directory layout
    // checked.
    if (JsbtUtil.isFilenameMatched(file.getNameSequence(), GULPFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS)) {
      return true;
    }
    return isIndexFile(file);
  }

  private static boolean isIndexFile(@NotNull VirtualFile indexFile) {
     VirtualFile parent = indexFile.getParent();

     // A file with no parent, such as a root, is never an index buildfile.
     return parent != null && isNameMatchedStrictly(parent, "gulpfile") && isNameMatchedStrictly(indexFile, "index");
  }

  private static boolean isNameMatchedStrictly(@NotNull VirtualFile file, @NotNull String nameWithoutExtension) {
    String ext = file.getExtension();
    // The extension must be one of KNOWN_EXTENSIONS and the base name must equal the given name
    // exactly, case included. So index.ts matches "index", but index.min.js has base name
    // index.min and does not, and a file with no extension never matches.
    return ext != null && ArrayUtil.contains(ext, KNOWN_EXTENSIONS) && nameWithoutExtension.equals(file.getNameWithoutExtension());
  }

  @Override
  @NotNull
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new GulpfileStructure(buildfile);
  }

  @Nullable
  public VirtualFile detectFirstBuildfileInContentRoots(@NotNull Project project, boolean webModulesOnly) {
    // Uses the two-argument overload inherited from the base class and returns its first result,
    // or null when nothing is found.
    List<VirtualFile> buildfiles = detectAllBuildfilesInContentRoots(project, webModulesOnly);
    return ContainerUtil.getFirstItem(buildfiles);
  }

  @Override
  @NotNull
  public JsbtFileStructure fetchBuildfileStructure(@NotNull Project project, @NotNull VirtualFile buildfile)
    throws JsbtTaskFetchException {
    // Fetching is delegated, and failures surface as JsbtTaskFetchException.
    return GulpTaskListFetchUtil.listTasks(project, buildfile);
  }

  @Override
  @NotNull
  public ConfigurationFactory getConfigurationFactory() {
    return GulpConfigurationType.getFactory();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    // Only Gulp run configurations can match; any other configuration or pattern type gives false.
    if (runConfiguration instanceof GulpRunConfiguration) {
      GulpRunSettings runSettings = ((GulpRunConfiguration)runConfiguration).getRunSettings();
      if (patternObject instanceof GulpRunSettings) {
        GulpRunSettings patternRunSettings = (GulpRunSettings)patternObject;
        // Task lists are compared ignoring order, so [build, lint] matches [lint, build], and the
        // gulpfile paths must be equal strings.
        return JsbtUtil.equalsOrderless(patternRunSettings.getTasks(), runSettings.getTasks()) &&
               patternRunSettings.getGulpfileSystemIndependentPath().equals(runSettings.getGulpfileSystemIndependentPath());
      } else if (patternObject instanceof JsbtTaskSet) {
        JsbtTaskSet patternTaskSet = (JsbtTaskSet)patternObject;
        // For a task set, the pattern path is the buildfile's VirtualFile path, which uses forward
        // slashes like the stored system-independent path.
        return JsbtUtil.equalsOrderless(patternTaskSet.getTaskNames(), runSettings.getTasks()) &&
               patternTaskSet.getStructure().getBuildfile().getPath().equals(runSettings.getGulpfileSystemIndependentPath());
      }
    }
    return false;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // Both casts assume a Gulp task set and a Gulp run configuration; other types throw
    // ClassCastException.
    GulpfileStructure structure = (GulpfileStructure)taskSet.getStructure();
    GulpRunConfiguration gulpRunConfiguration = (GulpRunConfiguration)runConfiguration;
    // Starts from the configuration's current settings and overrides only the gulpfile path and
    // the task list before applying them.
    GulpRunSettings merged = new GulpRunSettings.Builder(gulpRunConfiguration.getRunSettings())
      .setGulpfilePath(structure.getBuildfile().getPath())
      .setTasks(taskSet.getTaskNames())
      .build();
    GulpRunConfigurationProducer.setupConfigurationFromSettings(gulpRunConfiguration, merged);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGruntfile) {
    // Returns true only when the user confirms the dialog.
    return new GulpTasksFetchSettingsDialog(project, contextGruntfile).showAndGet();
  }
}
