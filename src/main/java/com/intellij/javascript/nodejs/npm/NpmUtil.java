/*
 * Resolves references to npm or yarn and builds command lines that run their CLI script with a
 * Node.js interpreter. A reference is a constant package path, the names "npm"/"yarn" resolved
 * through DefaultNodePackageRefResolver, or the non-constant "project" reference.
 * dereferenceIfProjectRef replaces "project" with the ref configured in NpmManager. DESCRIPTOR
 * serves the field that sets the project package manager; DESCRIPTOR_WITH_PROJECT_REF adds
 * "project" as the first choice and delegates the rest to DESCRIPTOR. Yarn is recognised from the
 * package path, and that choice selects both the CLI script and the option spelling of the
 * command.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.DefaultNodePackageRefResolver;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The package manager of Node.js projects: npm, or yarn, which takes the same commands under other names.
 * A run configuration may refer to "the project's package manager", configured in the Node.js settings.
 */
public final class NpmUtil {
  private static final String NPM = "npm";
  private static final String YARN = "yarn";
  /**
   * Reference name of the "project" ref; isProjectPackageManagerPackageRef matches it only on
   * non-constant refs.
   */
  private static final String PROJECT_PACKAGE_MANAGER_REF_NAME = "project";

  public static final NodePackageDescriptor DESCRIPTOR = new NodePackageDescriptor(Arrays.asList(NPM, YARN), null) {
    /**
     * "npm" and "yarn" name the package managers found for the interpreter, anything else is a package path.
     */
    @NotNull
    @Override
    public NodePackageRef createPackageRef(@NotNull String text) {
      // "npm" or "yarn" become named refs resolved later for an interpreter;
      // "/usr/lib/node_modules/npm" is handled by the base descriptor.
      return NPM.equals(text) || YARN.equals(text) ? NodePackageRef.create(text) : super.createPackageRef(text);
    }

    @NotNull
    @Override
    public NodePackageRef dereferenceIfProjectRef(@NotNull Project project, @NotNull NodePackageRef ref) {
      // Dereferences one level only; the ref NpmManager returns is used as is.
      return isProjectPackageManagerPackageRef(ref) ? NpmManager.getInstance(project).getPackageRef() : ref;
    }
  };

  private static final NodePackageDescriptor DESCRIPTOR_WITH_PROJECT_REF = new NodePackageDescriptor(Arrays.asList(NPM, YARN), null) {
    @NotNull
    @Override
    public NodePackageRef createPackageRef(@NotNull String text) {
      NodePackageRef projectRef = createProjectPackageManagerPackageRef();
      // Text equal to the project ref's presentable text selects that ref; any other text is
      // parsed exactly as DESCRIPTOR would.
      return projectRef.getPresentableText().equals(text) ? projectRef : DESCRIPTOR.createPackageRef(text);
    }

    @NotNull
    @Override
    public NodePackageRef dereferenceIfProjectRef(@NotNull Project project, @NotNull NodePackageRef ref) {
      return DESCRIPTOR.dereferenceIfProjectRef(project, ref);
    }

    @NotNull
    @Override
    public List<NodePackageRef> listPackageRefs(@NotNull Project project,
                                                @Nullable NodeJsInterpreter interpreter,
                                                @Nullable VirtualFile contextFileOrDirectory) {
      List<NodePackageRef> refs = new ArrayList<>();
      // The project ref comes first, ahead of the refs DESCRIPTOR finds for the interpreter and
      // context.
      refs.add(createProjectPackageManagerPackageRef());
      refs.addAll(DESCRIPTOR.listPackageRefs(project, interpreter, contextFileOrDirectory));
      return refs;
    }
  };

  private NpmUtil() {
  }

  @NotNull
  public static NodePackageRef createProjectPackageManagerPackageRef() {
    return NodePackageRef.create(PROJECT_PACKAGE_MANAGER_REF_NAME);
  }

  public static boolean isProjectPackageManagerPackageRef(@NotNull NodePackageRef ref) {
    return !ref.isConstant() && PROJECT_PACKAGE_MANAGER_REF_NAME.equals(ref.getReferenceName());
  }

  /**
   * @param projectPackageManagerField true for the field that sets the project's package manager: it cannot refer
   *                                   to the project's package manager itself
   */
  @NotNull
  public static NodePackageField createPackageManagerPackageField(@NotNull NodeJsInterpreterField interpreterField,
                                                                  boolean projectPackageManagerField) {
    // Picks the descriptor by the field's role; every other field gets the one that offers
    // "project".
    NodePackageDescriptor descriptor = projectPackageManagerField ? DESCRIPTOR : DESCRIPTOR_WITH_PROJECT_REF;
    return new NodePackageField(interpreterField, descriptor, null);
  }

  @Nullable
  public static NodePackage resolveRef(@NotNull NodePackageRef ref, @NotNull Project project, @Nullable NodeJsInterpreter interpreter) {
    // "project" is replaced first, so a project setting that holds a constant path returns that
    // path without any lookup.
    NodePackageRef dereferenced = DESCRIPTOR.dereferenceIfProjectRef(project, ref);
    NodePackage constantPackage = dereferenced.getConstantPackage();
    if (constantPackage != null) {
      return constantPackage;
    }
    // Named refs such as "npm" or "yarn" are looked up for the given interpreter, which may be
    // null; the result is null when nothing is found.
    return new DefaultNodePackageRefResolver(project, DESCRIPTOR, () -> interpreter).resolve(dereferenced, interpreter);
  }

  @NotNull
  public static NodePackage resolvePackageRefOrThrow(@NotNull NodePackageRef ref,
                                                     @NotNull Project project,
                                                     @Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    NodePackage pkg = resolveRef(ref, project, interpreter);
    if (pkg == null) {
      // Dereferenced again only so the message names the package manager actually looked for, not
      // "project".
      NodePackageRef dereferenced = DESCRIPTOR.dereferenceIfProjectRef(project, ref);
      throw new ExecutionException("Cannot find package manager '" + dereferenced.getIdentifier() + "'");
    }
    return pkg;
  }

  public static boolean isYarnAlikePackage(@NotNull NodePackage pkg) {
    String path = pkg.getSystemIndependentPath();
    String name = PathUtil.getFileName(path);
    // Case-insensitive test on the last path segment, e.g. ".../node_modules/yarn" or ".../Yarn".
    if (StringUtil.containsIgnoreCase(name, YARN)) {
      return true;
    }
    // Homebrew keeps yarn in ".../Cellar/yarn/<version>/libexec"
    return "libexec".equals(name) && path.contains(YARN);
  }

  public static boolean isYarnAlikePackageRef(@NotNull NodePackageRef ref) {
    NodePackage constantPackage = ref.getConstantPackage();
    if (constantPackage != null) {
      return isYarnAlikePackage(constantPackage);
    }
    // Without a constant package, only the named "yarn" ref counts; "npm" and "project" refs give
    // false.
    return YARN.equals(ref.getReferenceName());
  }

  /**
   * @return the JavaScript file to run with Node.js for the package manager: "bin/npm-cli.js" of npm or
   * "bin/yarn.js" of yarn
   */
  @NotNull
  public static String getValidNpmCliJsFilePath(@NotNull NodePackage pkg) throws ExecutionException {
    // The same yarn test chooses the name here and the script below, e.g. a package at
    // ".../node_modules/yarn" gives "yarn" and "bin/yarn.js".
    String packageName = isYarnAlikePackage(pkg) ? YARN : NPM;
    // The package's own check, under the expected name, runs before any file lookup.
    String error = pkg.getErrorMessage(packageName);
    if (error != null) {
      throw new ExecutionException(error);
    }
    String relativePath = isYarnAlikePackage(pkg) ? "bin/yarn.js" : "bin/npm-cli.js";
    File file = new File(pkg.getSystemDependentPath(), relativePath);
    // isFile is false both for a missing path and for a directory, and both report the expected
    // relative path.
    if (!file.isFile()) {
      throw new ExecutionException("Please specify " + packageName + " package correctly: cannot find \"" + relativePath +
                                   "\" inside \"" + pkg.getSystemDependentPath() + "\" directory");
    }
    return file.getAbsolutePath();
  }

  /**
   * A command line that runs the package manager of the project with the interpreter, such as
   * "node .../npm-cli.js install --save-dev pkg".
   */
  @NotNull
  public static GeneralCommandLine createNpmCommandLine(@NotNull Project project,
                                                        @NotNull File workingDir,
                                                        @NotNull NodeJsInterpreter interpreter,
                                                        @NotNull NpmCommand command,
                                                        @NotNull List<String> args) throws ExecutionException {
    // Throws when the project's package manager cannot be resolved for this interpreter.
    NodePackage npmPackage = NpmManager.getInstance(project).getPackageOrThrow(interpreter);
    return createNpmCommandLine(workingDir, interpreter, npmPackage, command, args);
  }

  @NotNull
  public static GeneralCommandLine createNpmCommandLine(@NotNull File workingDir,
                                                        @NotNull NodeJsInterpreter interpreter,
                                                        @NotNull NodePackage npmPackage,
                                                        @NotNull NpmCommand command,
                                                        @NotNull List<String> args) throws ExecutionException {
    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine();
    commandLine.withCharset(StandardCharsets.UTF_8);
    commandLine.withWorkDirectory(workingDir.getAbsolutePath());
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    // The CLI script comes first so that Node runs it. This call also validates the package and
    // throws when the script is missing.
    commandLine.addParameter(getValidNpmCliJsFilePath(npmPackage));
    boolean yarn = isYarnAlikePackage(npmPackage);
    // The same NpmCommand gets npm's or yarn's option spelling, depending on the package.
    commandLine.addParameter(command.getCliOption(yarn));
    commandLine.addParameters(args);
    // Configured last, once the script, command and arguments are in place.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
    return commandLine;
  }
}
