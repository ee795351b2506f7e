/*
 * Keeps the project's chosen Node package manager as a package reference and resolves it to a
 * concrete package for running commands. The reference is cached in a volatile field and persisted
 * in project properties. getPackageRef loads it lazily, detecting yarn or npm from the base
 * directory when nothing is stored. Every getPackage variant resolves that reference against the
 * project's current or a given interpreter, and static helpers build labels such as "npm install"
 * depending on whether a package is yarn-alike.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.NodeJSSettingsManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmManager {

  private static final Logger LOG = Logger.getInstance(NpmManager.class);
  private static final String PACKAGE_MANAGER_PACKAGE_REF = "nodejs_package_manager_path";
  private final Project myProject;
  /**
   * Null until setPackageRef runs or getPackageRef loads a value; volatile so a reference written
   * on one thread is seen by readers on others.
   */
  private volatile NodePackageRef myPackageManagerPackageRef;

  public NpmManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static NpmManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NpmManager.class);
  }

  public void setPackageRef(@NotNull NodePackageRef packageRef) {
    // The warning does not block the update; the reference is still cached and persisted below.
    if (NpmUtil.isProjectPackageManagerPackageRef(packageRef)) {
      LOG.warn("Project package manager cannot be set to itself");
    }
    myPackageManagerPackageRef = packageRef;
    String value = packageRef.getIdentifier();
    // An empty identifier is persisted as null rather than as an empty string, so getPackageRef
    // treats it like an unset value and detects again.
    if (StringUtil.isEmpty(value)) {
      value = null;
    }
    PropertiesComponent.getInstance(myProject).setValue(PACKAGE_MANAGER_PACKAGE_REF, value);
  }

  @NotNull
  public NodePackageRef getPackageRef() {
    // The field is read once into a local so the null check and the returned value refer to the
    // same reference.
    NodePackageRef packageRef = myPackageManagerPackageRef;
    if (packageRef == null) {
      PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(myProject);
      String pkgRefString = propertiesComponent.getValue(PACKAGE_MANAGER_PACKAGE_REF);
      if (StringUtil.isEmpty(pkgRefString)) {
        // The default project gets a package with an empty path instead of filesystem detection,
        // and this is cached in the field but never persisted.
        if (myProject.isDefault()) {
          packageRef = NodePackageRef.create(new NodePackage(""));
        } else {
          packageRef = detectPackageRef();

          // While a project is being generated, the detected reference is returned without caching
          // or persisting, so a later call detects again and can pick up a yarn.lock created by
          // generation.
          if (isDetectionTemporary()) {
            return packageRef;
          } else {
            propertiesComponent.setValue(PACKAGE_MANAGER_PACKAGE_REF, packageRef.getIdentifier());
          }
        }
      } else {
        // A stored non-empty string is turned back into a reference by the npm descriptor.
        packageRef = NpmUtil.DESCRIPTOR.createPackageRef(pkgRefString);
      }
      myPackageManagerPackageRef = packageRef;
    }
    return packageRef;
  }

  private boolean isDetectionTemporary() {
    return NpmPackageProjectGenerator.isGenerating(myProject);
  }

  @Nullable
  public NodePackage getPackage() {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    return getPackage(interpreter);
  }

  @Nullable
  public NodePackage getPackage(@Nullable NodeJsInterpreter interpreter) {
    NodePackageRef ref = getPackageRef();
    return NpmUtil.resolveRef(ref, myProject, interpreter);
  }

  @NotNull
  public NodePackage getPackageOrThrow() throws ExecutionException {
    final NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    return getPackageOrThrow(interpreter);
  }

  @NotNull
  NodePackage getPackageOrThrow(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    NodePackageRef ref = getPackageRef();
    NodePackage pkg = NpmUtil.resolveRef(ref, myProject, interpreter);
    // A reference that cannot be resolved with this interpreter becomes an ExecutionException
    // whose message includes the reference identifier.
    if (pkg == null) {
      throw new ExecutionException("Cannot find package manager '" + ref.getIdentifier() + "'");
    }
    return pkg;
  }

  @NotNull
  private NodePackageRef detectPackageRef() {
    VirtualFile baseDir = myProject.getBaseDir();
    if (baseDir != null) {
      File directory = new File(baseDir.getPath());
      // A regular file named yarn.lock in the base directory selects yarn; otherwise, including
      // when the project has no base directory, npm is used.
      if (new File(directory, "yarn.lock").isFile()) {
        return NodePackageRef.create("yarn");
      } else {
        return NodePackageRef.create("npm");
      }
    }
    return NodePackageRef.create("npm");
  }

  @NotNull
  public String getNpmInstallPresentableText() {
    return getNpmCommandPresentableText(
      NpmUtil.isYarnAlikePackageRef(getPackageRef()), NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmInstallPresentableText(@NotNull NodePackage pkg) {
    return getNpmCommandPresentableText(pkg, NpmCommand.INSTALL);
  }

  @NotNull
  public static String getNpmCommandPresentableText(@NotNull final NodePackage npmPkg, @NotNull final NpmCommand command) {
    return getNpmCommandPresentableText(NpmUtil.isYarnAlikePackage(npmPkg), command);
  }

  @NotNull
  public static String getNpmCommandPresentableText(@NotNull NodePackageRef npmPkgRef,
                                                    @NotNull NpmCommand command) {
    return getNpmCommandPresentableText(NpmUtil.isYarnAlikePackageRef(npmPkgRef), command);
  }

  @NotNull
  private static String getNpmCommandPresentableText(final boolean isYarn, @NotNull NpmCommand command) {
    // With isYarn true and INSTALL, this gives "yarn" plus a space and the yarn CLI option that
    // INSTALL returns.
    return getNpmPackagePresentableName(isYarn) + " " + command.getCliOption(isYarn);
  }

  @NotNull
  public static String getNpmPackagePresentableName(boolean isYarn) {
    return isYarn ? "yarn" : "npm";
  }

  /**
   * An execution error that also listens for hyperlink clicks, so a message link can send the user
   * to Node.js settings.
   */
  public static class InvalidNpmPackageException extends ExecutionException implements HyperlinkListener {
    private final Project myProject;
    private final Runnable myExtraAction;

    public InvalidNpmPackageException(@NotNull Project project, @NotNull String details, @Nullable Runnable extraAction) {
      super(details);
      myProject = project;
      myExtraAction = extraAction;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
      if (event != null && event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // Settings open on every activation; the extra action runs only when the package manager
        // then resolves, and any failure, including from the action itself, is swallowed.
        NodeJSSettingsManager.editSettingsAppropriately(myProject);

        if (myExtraAction != null) {
          try {
            NpmManager.getInstance(myProject).getPackageOrThrow();
            myExtraAction.run();
          } catch (Exception ignored) {
          }
        }
      }
    }
  }

}
