/*
 * Connects Grunt to the shared build-tool framework as one lazily created instance. It finds
 * Gruntfile.js or Gruntfile.coffee files, lists their tasks by running the Grunt package through
 * the Node.js settings of the template run configuration, and links task sets to Grunt run
 * configurations. isConfigurationMatched decides whether an existing configuration already runs a
 * task set, and setupRunConfiguration fills a configuration from one.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtToolWindowManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntConfigurationType;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettings;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntService extends JsbtService {

  private static final Logger LOG = Logger.getInstance(GruntService.class);

  private static final String GRUNTFILE_NAME_WITHOUT_EXT = "Gruntfile";
  /**
   * Extensions tried after the Gruntfile base name when finding or recognising buildfiles.
   */
  private static final String[] KNOWN_EXTENSIONS = {"coffee", "js"};
  /**
   * Creates the instance on first use, so every getInstance call returns the same object.
   */
  private static final NotNullLazyValue<GruntService> LAZY_INSTANCE = JsbtService.newLazyInstance(GruntService.class);

  @NotNull
  public static GruntService getInstance() {
    return LAZY_INSTANCE.getValue();
  }

  @NotNull
  @Override
  public String getName() {
    return "Grunt";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.BuildTools.Grunt.Grunt;
  }

  @NotNull
  @Override
  public JsbtFileManager getFileManager(@NotNull Project project) {
    return GruntfileManager.getInstance(project);
  }

  @NotNull
  @Override
  protected JsbtToolWindowManager createToolWindowManager(@NotNull Project project) {
    return new JsbtToolWindowManager(project, "Grunt ", JavaScriptLanguageIcons.BuildTools.Grunt.Grunt_toolwindow,
                                     "reference.tool.window.grunt", this);
  }

  @NotNull
  @Override
  public JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String layoutPlace) {
    return new GruntTaskTreeView(this, project, layoutPlace);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfiles(@NotNull Project project) {
    // Delegates the search to JsbtUtil, passing the Gruntfile base name both as the main name and
    // as the only entry of the name array, together with the known extensions.
    return JsbtUtil
      .detectAllBuildfiles(project, GRUNTFILE_NAME_WITHOUT_EXT, new String[]{GRUNTFILE_NAME_WITHOUT_EXT}, KNOWN_EXTENSIONS);
  }

  @NotNull
  @Override
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project,
                                                             boolean webModulesOnly,
                                                             boolean filterOutEmptyBuildfiles) {
    return JsbtUtil.detectAllBuildfilesInContentRoots(project, webModulesOnly, GRUNTFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS, false);
  }

  @Override
  public String getBuildfileCommonName() {
    return "Gruntfile";
  }

  @Override
  public boolean isBuildfile(@NotNull VirtualFile file) {
    // Uses the file's name sequence, so no String is built just to check the name against the base
    // name and extensions.
    return JsbtUtil.isFilenameMatched(file.getNameSequence(), GRUNTFILE_NAME_WITHOUT_EXT, KNOWN_EXTENSIONS);
  }

  @NotNull
  @Override
  public JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile) {
    return new GruntfileStructure(buildfile);
  }

  @NotNull
  @Override
  public GruntfileStructure fetchBuildfileStructure(@NotNull Project project, @NotNull VirtualFile gruntfile)
    throws JsbtTaskFetchException {
    // The interpreter, Node options and environment all come from the template run settings, not
    // from any saved configuration, so editing the template changes how tasks are listed.
    final GruntRunSettings runSettings = GruntRunConfiguration.getTemplateRunSettings(project);
    final NodeJsInterpreter interpreter = runSettings.getInterpreterRef().resolve(project);
    // The Grunt package is resolved for this gruntfile and interpreter, and its grunt-cli package
    // is what gets run to read the structure.
    final GruntNonSharedSettings nonSharedSettings = GruntUtil.getGruntPackage(project, interpreter, gruntfile);
    try {
      return GruntTaskStructureUtil.fetchStructure(interpreter, runSettings.getNodeOptions(), nonSharedSettings.getGruntCliPackage(),
                                                   gruntfile, runSettings.getEnvData());
    }
    catch (JsbtTaskFetchException ex) {
      // The failure is logged at info level and then rethrown, so callers still see it.
      LOG.info(ex.getDescription());
      throw ex;
    }
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    return GruntConfigurationType.getInstance();
  }

  @Override
  public boolean isConfigurationMatched(@NotNull RunConfiguration runConfiguration, @NotNull Object patternObject) {
    if (!(runConfiguration instanceof GruntRunConfiguration)) {
      return false;
    }

    final GruntRunSettings runSettings = ((GruntRunConfiguration)runConfiguration).getRunSettings();
    // Both type checks have to pass before anything is compared; any other configuration type or
    // pattern object simply gives no match.
    if (!(patternObject instanceof JsbtTaskSet)) {
      return false;
    }
    final JsbtTaskSet patternTaskSet = (JsbtTaskSet)patternObject;

    // Task order is ignored, so saved tasks [build, test] match a task set of [test, build].
    if (!JsbtUtil.equalsOrderless(runSettings.getTasks(), patternTaskSet.getTaskNames())) {
      return false;
    }
    final String buildfilePathSdk = patternTaskSet.getStructure().getBuildfile().getPath();
    // VirtualFile paths always use forward slashes, so the saved path is normalised first; a saved
    // C:\proj\Gruntfile.js is compared as C:/proj/Gruntfile.js.
    if (!buildfilePathSdk.equals(FileUtil.toSystemIndependentName(runSettings.getGruntfilePath()))) {
      return false;
    }
    return true;
  }

  @Override
  public void setupRunConfiguration(@NotNull RunConfiguration runConfiguration, @NotNull JsbtTaskSet taskSet) {
    // Precondition: the task set must come from a GruntfileStructure and the configuration must be
    // a GruntRunConfiguration, otherwise these casts throw ClassCastException.
    final GruntfileStructure structure = (GruntfileStructure)taskSet.getStructure();
    final GruntRunConfiguration gruntRunConfiguration = (GruntRunConfiguration)runConfiguration;
    // The builder starts from the configuration's current settings, so only the gruntfile path and
    // task list change and the interpreter, options and environment are kept.
    final GruntRunSettings newSettings = new GruntRunSettings
      .Builder(gruntRunConfiguration.getRunSettings())
      .setGruntfilePath(structure.getBuildfile().getPath())
      .setTasks(taskSet.getTaskNames())
      .build();
    GruntRunConfigurationProducer.setupConfigurationFromSettings(gruntRunConfiguration, newSettings);
  }

  @Override
  public boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGruntfile) {
    // Returns true only if the user closes the dialog with OK.
    return new GruntTaskListingSettingsDialog(project, contextGruntfile).showAndGet();
  }

  @Nullable
  public VirtualFile detectFirstBuildfileInContentRoots(@NotNull Project project, boolean webModulesOnly) {
    // Uses the two-argument overload, so the filtering follows that overload's defaults;
    // getFirstItem returns null when no Gruntfile is found.
    final List<VirtualFile> gruntfiles = detectAllBuildfilesInContentRoots(project, webModulesOnly);
    return ContainerUtil.getFirstItem(gruntfiles);
  }
}
