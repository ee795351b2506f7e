/*
 * Checks whether the packages declared in a package.json are installed at versions that satisfy
 * their declared ranges. verify reads the dependency maps and the project's interpreter under a
 * read action. collectInstallation looks up each package's installed version and builds a match
 * request for it, stopping at the first missing package. The requests are then checked against the
 * ranges through PackageVersionRangeMatcher using the validated local interpreter.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PackageJsonDependenciesVerifier {

  private static final Logger LOG = Logger.getInstance(PackageJsonDependenciesVerifier.class);

  private final Project myProject;
  private final VirtualFile myPackageJson;

  public PackageJsonDependenciesVerifier(@NotNull Project project, @NotNull VirtualFile packageJson) {
    myProject = project;
    myPackageJson = packageJson;
  }

  /**
   * Returns false when a declared package is missing or the matcher reports a mismatch, and true
   * when the interpreter check throws ExecutionException.
   */
  public boolean verify() {
    // Collected under a read lock so the dependency maps and the interpreter come from one
    // consistent model; a disposed project gives an empty, complete installation.
    Pair<DepsInstallation, NodeJsInterpreter> pair = ReadAction.compute(() -> {
      if (myProject.isDisposed()) {
        return Pair.create(new DepsInstallation(), null);
      }
      else {
        return Pair.create(collectInstallation(), NodeJsInterpreterManager.getInstance(myProject).getInterpreter());
      }
    });
    DepsInstallation installation = pair.first;
    NodeJsInterpreter interpreter = pair.second;

    if (installation.isIncomplete()) {
      return false;
    }
    try {
      return PackageVersionRangeMatcher.isMatched(NodeJsLocalInterpreter.castAndValidate(interpreter), installation.getRequests());
    }
    catch (ExecutionException e) {
      // ignore
    }
    // Reached only after an ExecutionException from validation or matching, which counts as
    // verified.
    return true;
  }

  @NotNull
  private DepsInstallation collectInstallation() {
    PackageJsonDependencies deps = PackageJsonDependencies.getOrCreate(myProject, myPackageJson);
    DepsInstallation installation = new DepsInstallation();
    if (deps == null) {
      return installation;
    }

    // Dev dependencies are copied first and regular ones overwrite them, so a package listed in
    // both uses the regular range; e.g. dev a ^1.0 and regular a ^2.0 leave a mapped to ^2.0.
    Map<String, String> ranges = new HashMap<>(deps.getDevDependencies());
    ranges.putAll(deps.getDependencies());

    NodeInstalledPackageFinder finder = new NodeInstalledPackageFinder(myProject, myPackageJson);

    for (Map.Entry<String, String> entry : ranges.entrySet()) {
      String packageName = entry.getKey();
      String versionRange = entry.getValue();

      InstalledPackageVersion installed = finder.findInstalledPackage(packageName);
      if (installed == null) {
        LOG.info("Missing '" + packageName + "' dependency for " + myPackageJson.getPath());
        installation.setIncomplete();
        // One missing package already makes verify return false, so the remaining lookups are
        // skipped.
        break;
      }
      SemVer version = installed.getVersion();
      // A package whose version is null gets no request, so it is neither range-checked nor
      // counted as missing.
      if (version != null) {
        installation.addRequest(new PackageVersionRangeMatchRequest(packageName, versionRange, version.getRawVersion()));
      }
    }

    return installation;
  }

  /**
   * Result of collectInstallation: the requests to match, plus a flag set when a declared package
   * was not found.
   */
  private static class DepsInstallation {
    private final List<PackageVersionRangeMatchRequest> myRequests = new ArrayList<>();
    private boolean myIncomplete = false;

    void addRequest(@NotNull PackageVersionRangeMatchRequest request) {
      myRequests.add(request);
    }

    void setIncomplete() {
      myIncomplete = true;
    }

    @NotNull
    List<PackageVersionRangeMatchRequest> getRequests() {
      return myRequests;
    }

    boolean isIncomplete() {
      return myIncomplete;
    }
  }
}
