/*
 * An inspection that checks every entry under the top-level "dependencies" and "devDependencies"
 * of a package.json that lies in the project content and outside library roots. An entry whose
 * package is not installed is flagged with an npm install fix, and an empty version range gets a
 * warning. All other entries with a known installed version are grouped into requests of name,
 * range and installed version. The requests go in one batch to PackageVersionRangeMatcher, and
 * each mismatch it returns is reported on every declaration behind that request. If matching
 * fails, the failure is logged and no mismatch is reported.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight;

import com.google.common.collect.ImmutableList;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.NpmInstallQuickFix;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.packageJson.InstalledPackageVersion;
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder;
import com.intellij.javascript.nodejs.packageJson.PackageVersionRangeMatchRequest;
import com.intellij.javascript.nodejs.packageJson.PackageVersionRangeMatchResponse;
import com.intellij.javascript.nodejs.packageJson.PackageVersionRangeMatcher;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PackageJsonMismatchedDependencyInspection extends JSInspection {

  private static final Logger LOG = Logger.getInstance(PackageJsonMismatchedDependencyInspection.class);
  /**
   * Only these two sections are checked; other dependency sections are ignored.
   */
  private static final List<String> DEPENDENCIES = ImmutableList.of("dependencies", "devDependencies");

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JsonElementVisitor() {
      @Override
      public void visitFile(PsiFile file) {
        if (PackageJsonUtil.isPackageJsonFile(file)) {
          annotate((JsonFile)file, holder);
        }
      }
    };
  }

  private static void annotate(@NotNull JsonFile packageJsonFile, @NotNull ProblemsHolder holder) {
    VirtualFile packageJson = packageJsonFile.getVirtualFile();
    final Project project = packageJsonFile.getProject();
    // A package.json without a virtual file, outside content roots or inside a library is not
    // checked.
    if (packageJson == null || !JSLibraryUtil.isUnderContentRootsAndOutsideOfLibraryRoots(project, packageJson)) {
      return;
    }
    List<JsonProperty> properties = getDependencies(packageJsonFile);
    if (properties.isEmpty()) {
      return;
    }

    NodeInstalledPackageFinder finder = new NodeInstalledPackageFinder(project, packageJson);
    // A multimap, because several declarations can share one request. For example, the same name
    // and range in both sections yield one key with two declarations, so the batch sent to the
    // matcher has no duplicates.
    MultiMap<PackageVersionRangeMatchRequest, DependencyDeclaration> map = MultiMap.create();
    for (JsonProperty property : properties) {
      JsonStringLiteral nameElement = ObjectUtils.tryCast(property.getNameElement(), JsonStringLiteral.class);
      JsonStringLiteral valueElement = ObjectUtils.tryCast(property.getValue(), JsonStringLiteral.class);
      // Entries whose key or value is not a string literal, such as an object or a number value,
      // are skipped.
      if (nameElement == null || valueElement == null) {
        continue;
      }
      String name = property.getName();
      InstalledPackageVersion pkgVersion = finder.findInstalledPackage(name);
      if (pkgVersion == null) {
        holder.registerProblem(
          valueElement,
          getTextRange(valueElement),
          "The " + StringUtil.wrapWithDoubleQuote(name) + " package is not installed",
          new NpmInstallQuickFix(project, packageJson)
        );
      }
      else {
        // getText keeps the quotes, so the raw text can be checked for proper quoting before it is
        // unquoted.
        String versionRange = valueElement.getText();
        if (!StringUtil.isQuotedString(versionRange)) {
          continue; // Mismatched quotes
        }
        versionRange = StringUtil.unquoteString(versionRange);
        if (versionRange.isEmpty()) {
          holder.registerProblem(valueElement, "The package version is not specified", ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
        }
        else {
          // An installed package without a readable version cannot be matched and is left
          // unreported.
          if (pkgVersion.getVersion() != null) {
            String version = pkgVersion.getVersion().getRawVersion();
            map.putValue(
              new PackageVersionRangeMatchRequest(name, versionRange, version),
              new DependencyDeclaration(valueElement, pkgVersion)
            );
          }
        }
      }
    }
    if (map.keySet().isEmpty()) {
      return;
    }

    List<PackageVersionRangeMatchResponse> mismatches;
    try {
      // One call for all distinct requests; the keys are copied into a list for it.
      mismatches = PackageVersionRangeMatcher.findMismatches(project, new ArrayList<>(map.keySet()));
    }
    catch (NodeInterpreterUtil.InvalidNodeInterpreter e) {
      LOG.info("Invalid node interpreter:" + e.getMessage());
      return;
    }
    catch (ExecutionException e) {
      LOG.info("Cannot match", e);
      return;
    }
    for (PackageVersionRangeMatchResponse mismatch : mismatches) {
      PackageVersionRangeMatchRequest request = mismatch.getRequest();
      Collection<DependencyDeclaration> declarations = map.get(request);
      // A response whose request is not a key of the map has no declaration to mark, so it is only
      // logged.
      if (declarations.isEmpty()) {
        LOG.warn("No package declarations by " + request);
      }
      else {
        for (DependencyDeclaration declaration : declarations) {
          List<LocalQuickFix> fixes = new ArrayList<>();
          fixes.add(new NpmInstallQuickFix(project, packageJson));
          // The fix that opens the installed package is added only in on-the-fly editor
          // highlighting, not in batch runs.
          if (holder.isOnTheFly()) {
            fixes.add(new OpenInstalledPackageQuickFix(declaration.myInstalledPackageVersion.getPackageDir(), request.getPackageName()));
          }

          holder.registerProblem(
            declaration.myVersion,
            getTextRange(declaration.myVersion),
            "The installed version " +
            StringUtil.wrapWithDoubleQuote(request.getPackageName() + "@" + request.getVersion()) +
            " doesn't match the version range " +
            StringUtil.wrapWithDoubleQuote(request.getVersionRange()),
            fixes.toArray(LocalQuickFix.EMPTY_ARRAY)
          );
        }
      }
    }
  }

  /**
   * Collects the entries of every "dependencies" and "devDependencies" object across all top-level
   * values, in file order. If a section appears more than once, all of its entries are included.
   */
  @NotNull
  public static List<JsonProperty> getDependencies(@NotNull JsonFile json) {
    List<JsonProperty> properties = new ArrayList<>();
    for (JsonValue value : json.getAllTopLevelValues()) {
      JsonObject object = ObjectUtils.tryCast(value, JsonObject.class);
      if (object == null) {
        continue;
      }
      for (JsonProperty property : object.getPropertyList()) {
        if (!DEPENDENCIES.contains(property.getName())) {
          continue;
        }
        // Reassigning object does not disturb the loop, because the for-each took its property
        // list before the loop started.
        object = ObjectUtils.tryCast(property.getValue(), JsonObject.class);
        if (object == null) {
          continue;
        }
        properties.addAll(object.getPropertyList());
      }
    }
    return properties;
  }

  /**
   * Returns a range relative to the element. For a quoted string longer than two characters the
   * quotes are excluded, e.g. "\"^1.2.0\"" of length 8 gives (1, 7). Otherwise the whole element
   * is covered, so an empty "" highlights both quotes.
   */
  @NotNull
  private static TextRange getTextRange(@NotNull final JsonValue element) {
    TextRange range = element.getTextRange();
    if (element instanceof JsonStringLiteral && range.getLength() > 2 && StringUtil.isQuotedString(element.getText())) {
      return new TextRange(1, range.getLength() - 1);
    }
    return TextRange.create(0, range.getLength());
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }

  /**
   * Links the version literal that gets highlighted with the installed package whose directory the
   * open-package fix uses.
   */
  private static class DependencyDeclaration {

    public final JsonStringLiteral myVersion;
    public final InstalledPackageVersion myInstalledPackageVersion;

    DependencyDeclaration(@NotNull JsonStringLiteral version, @NotNull InstalledPackageVersion installedPackageVersion) {
      myVersion = version;
      myInstalledPackageVersion = installedPackageVersion;
    }
  }
}
