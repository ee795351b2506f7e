// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.platform.templates.github;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A new project made of the files of a release of a GitHub repository: the release archive is downloaded and unpacked
 * into the project's folder (without the archive's single top folder).
 */
public abstract class AbstractGithubTagDownloadedProjectGenerator extends WebProjectTemplate<GithubTagInfo> {
  private static final Logger LOG = Logger.getInstance(AbstractGithubTagDownloadedProjectGenerator.class);

  @NotNull
  protected abstract String getDisplayName();

  @NotNull
  public abstract String getGithubUserName();

  @NotNull
  public abstract String getGithubRepositoryName();

  @NotNull
  @Override
  public final String getName() {
    return getDisplayName();
  }

  /**
   * The archive to download for the tag instead of the tag's source archive; null to take the source archive.
   */
  @Nullable
  public String getPrimaryZipArchiveUrlForDownload(@NotNull GithubTagInfo tag) {
    return null;
  }

  @Override
  public void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull GithubTagInfo tag, @NotNull Module module) {
    String url = getPrimaryZipArchiveUrlForDownload(tag);
    try {
      File archive = File.createTempFile(getGithubRepositoryName(), ".zip");
      try {
        DownloadUtil.downloadAtomically(null, url != null ? url : tag.getZipballUrl(), archive);
        unpack(archive, Paths.get(baseDir.getPath()));
      }
      finally {
        Files.deleteIfExists(archive.toPath());
      }
    }
    catch (IOException e) {
      // A failed download is only logged here and the method returns normally, whereas the IDE
      // shows the user an error message.
      LOG.warn("Cannot download " + getGithubUserName() + "/" + getGithubRepositoryName() + " " + tag.getName(), e);
    }
  }

  private static void unpack(@NotNull File archive, @NotNull Path targetDir) throws IOException {
    String topFolder = null;
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        String name = entry.getName();
        int slash = name.indexOf('/');
        if (topFolder == null) {
          topFolder = slash > 0 ? name.substring(0, slash + 1) : "";
        }
        if (!topFolder.isEmpty() && name.startsWith(topFolder)) {
          name = name.substring(topFolder.length());
        }
        Path target = targetDir.resolve(name).normalize();
        if (name.isEmpty() || !target.startsWith(targetDir)) {
          continue;
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        }
        else {
          Files.createDirectories(target.getParent());
          Files.copy(zip, target);
        }
      }
    }
  }

  /**
   * Offers the latest sources of the repository (the GitHub tag list is not fetched here).
   */
  @NotNull
  @Override
  public GeneratorPeer<GithubTagInfo> createPeer() {
    // The peer always offers just this one master-branch archive with an empty panel, unlike the
    // IDE, whose peer fetches the repository's GitHub tags and lets the user choose one.
    GithubTagInfo master = new GithubTagInfo("master", "https://github.com/" + getGithubUserName() + "/" + getGithubRepositoryName() +
                                                       "/archive/master.zip");
    JPanel component = new JPanel();
    return new GeneratorPeer<GithubTagInfo>() {
      @NotNull
      @Override
      public JComponent getComponent() {
        return component;
      }

      @Override
      public void buildUI(@NotNull SettingsStep settingsStep) {
      }

      @NotNull
      @Override
      public GithubTagInfo getSettings() {
        return master;
      }

      @Nullable
      @Override
      public ValidationInfo validate() {
        return null;
      }

      @Override
      public boolean isBackgroundJobRunning() {
        return false;
      }

      @Override
      public void addSettingsStateListener(@NotNull SettingsStateListener listener) {
      }
    };
  }
}
