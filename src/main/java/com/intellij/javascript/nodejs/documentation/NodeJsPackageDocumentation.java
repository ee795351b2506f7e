/*
 * Renders HTML documentation for an npm package: a header table with the package name, one version
 * line and an optional description, plus a full page built from the package's readme. The
 * quick-info header shows the latest registry version, taken from the NpmRegistryService cache; on
 * a cache miss it starts a background fetch and shows "loading..." for now. The full page uses the
 * readme HTML as the body. When the readme opens with an h1 of the package name, that heading is
 * replaced by a header showing the installed version, read from package.json in the package
 * directory.
 */
package com.intellij.javascript.nodejs.documentation;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions;
import com.intellij.javascript.nodejs.packageJson.NpmRegistryService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsPackageDocumentation {
  private final String myPackageName;
  private final String myDescription;
  private final String myReadmeHtml;
  private final VirtualFile myPackageDir;

  public NodeJsPackageDocumentation(@NotNull String packageName,
                                    @Nullable String description,
                                    @Nullable String readmeHtml,
                                    @Nullable VirtualFile packageDir) {
    myPackageName = packageName;
    myDescription = description;
    myReadmeHtml = readmeHtml;
    myPackageDir = packageDir;
  }

  @NotNull
  public String getQuickInfoHtml() {
    // The public quick info always asks for the latest version and never for the installed one.
    return getQuickInfoHtml(myDescription, false, true);
  }

  @NotNull
  private String getQuickInfoHtml(@Nullable String description, boolean showInstalledVersion, boolean showLatestVersion) {
    // The two version modes exclude each other, and the installed version wins when both flags are
    // set.
    if (showInstalledVersion) {
      return html(myPackageName, true, getInstalledVersion(), false, null, description);
    }
    else {
      // getLatest returns null on a cache miss, so html receives a null latest version and renders
      // "loading...".
      Ref<SemVer> latestRef = showLatestVersion ? getLatest(myPackageName) : null;
      return html(myPackageName, false, null, showLatestVersion, latestRef != null ? latestRef.get() : null, description);
    }
  }

  @Nullable
  public static Ref<SemVer> getLatest(@NotNull String packageName) {
    AvailablePackageVersions availableVersions = NpmRegistryService.getInstance().getCachedPackageVersions(packageName);
    if (availableVersions != null) {
      // A non-null Ref means the versions were cached; the Ref itself can still hold null if there
      // is no "latest" dist-tag.
      return Ref.create(availableVersions.findVersionByDistTag("latest"));
    }
    // Not cached yet: fetch in the background, then bump PSI modification counters so dependent info gets recomputed
    NpmRegistryService.getInstance().asyncUpdateAndGetPackageVersions(packageName).onProcessed(versions -> {
      // The counters are incremented through invokeLater on the application's UI thread rather
      // than inside the promise callback.
      ApplicationManager.getApplication().invokeLater(() -> {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
          // Projects whose tracker is not a PsiModificationTrackerImpl are skipped, since tryCast
          // yields null for them.
          PsiModificationTrackerImpl trackerImpl = ObjectUtils.tryCast(
            PsiModificationTracker.SERVICE.getInstance(project), PsiModificationTrackerImpl.class);
          if (trackerImpl != null) {
            trackerImpl.incCounter();
          }
        }
      });
    });
    return null;
  }

  @Nullable
  private SemVer getInstalledVersion() {
    // Gives null when there is no package directory or it has no package.json child.
    VirtualFile packageJson = myPackageDir != null ? PackageJsonUtil.findChildPackageJsonFile(myPackageDir) : null;
    if (packageJson != null) {
      return PackageJsonData.getOrCreate(packageJson).getVersion();
    }
    else {
      return null;
    }
  }

  @NotNull
  private static String html(@NotNull String packageName,
                             boolean showInstalledVersion,
                             @Nullable SemVer installedVersion,
                             boolean showLatestVersion,
                             @Nullable SemVer latestVersion,
                             @Nullable String description) {
    // versionStr stays null when the installed version is requested but unknown, or when neither
    // flag is set; the version cells are then left out entirely.
    String versionStr = null;
    if (showInstalledVersion) {
      if (installedVersion != null) {
        versionStr = "Installed version: " + installedVersion.getRawVersion();
      }
    }
    else if (showLatestVersion) {
      if (latestVersion == null) {
        versionStr = "loading...";
      }
      else {
        versionStr = latestVersion.getRawVersion();
        // A blank raw version becomes "n/a", giving "Latest version: n/a".
        if (StringUtil.isEmptyOrSpaces(versionStr)) {
          versionStr = "n/a";
        }
      }
      versionStr = "Latest version: " + versionStr;
    }
    // JBColor uses gray 0x60 in the light theme and 0xa0 in the dark theme.
    final Color versionColor = new JBColor(Gray.get(0x60), Gray.get(0xa0));
    // The name, version text and description are XML-escaped. The description row spans three
    // columns to match the name, the 20px spacer and the version cell.
    return "<table cellspacing='0' cellpadding='0' style='border: none;'> <tr>" +
           "  <td style='text-align:left'><b>" + StringUtil.escapeXmlEntities(packageName) + "</b></td>" +
           (versionStr == null ? "" :
            "  <td style='width:20px'></td>" +
            "  <td style='text-align:right'>" +
            "    <div style='color:#" + ColorUtil.toHex(versionColor) + ";'>" + StringUtil.escapeXmlEntities(versionStr) + "    </div>" +
            "  </td>"
           ) +
           " </tr>" +
           (StringUtil.isEmptyOrSpaces(description) ? "" :
            " <tr>" +
            "  <td colspan='3' style='white-space:nowrap'>" + StringUtil.escapeXmlEntities(description) + "</td>" +
            " </tr>") +
           "</table>";
  }

  @NotNull
  private String getBodyHtml() {
    if (myReadmeHtml != null) {
      // Example: a readme "<h1>lodash</h1><p>Utils</p>" for package lodash yields the
      // installed-version header followed by "<p>Utils</p>". The match ignores case, and the name
      // is not escaped here.
      String prefix = "<h1>" + myPackageName + "</h1>";
      if (StringUtil.startsWithIgnoreCase(myReadmeHtml, prefix)) {
        return getQuickInfoHtml(null, true, false) + myReadmeHtml.substring(prefix.length());
      }
      else {
        return myReadmeHtml;
      }
    }
    else {
      // Without a readme, the body is the same header the quick info shows, including the
      // latest-version lookup.
      return getQuickInfoHtml();
    }
  }

  @NotNull
  public String getFullDocHtml() {
    // Each call rebuilds the body, so package.json is read again whenever the readme heading
    // matches.
    return SwingHelper.buildHtml("", getBodyHtml());
  }
}
