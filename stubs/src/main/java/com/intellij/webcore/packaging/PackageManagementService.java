// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.packaging;

import com.intellij.util.CatchingConsumer;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists, installs and removes the packages of a package manager.
 */
public abstract class PackageManagementService {
  public abstract List<RepoPackage> getAllPackages() throws IOException;

  public abstract List<RepoPackage> reloadAllPackages() throws IOException;

  public abstract Collection<InstalledPackage> getInstalledPackages() throws IOException;

  public abstract void installPackage(RepoPackage repoPackage,
                                      @Nullable String version,
                                      boolean forceUpgrade,
                                      @Nullable String extraOptions,
                                      Listener listener,
                                      boolean installToUser);

  public abstract void uninstallPackages(List<InstalledPackage> installedPackages, Listener listener);

  public abstract void fetchPackageVersions(String packageName, CatchingConsumer<List<String>, Exception> consumer);

  public abstract void fetchPackageDetails(String packageName, CatchingConsumer<String, Exception> consumer);

  /**
   * Orders two versions: negative when the first is older.
   */
  public int compareVersions(@NotNull String version1, @NotNull String version2) {
    // This stub compares versions as plain strings, so "10.0" sorts before "9.0" and "1.10" before
    // "1.9"; the platform's service compares them part by part as version numbers.
    return version1.compareTo(version2);
  }

  public interface Listener {
    void operationStarted(String packageName);

    void operationFinished(String packageName, @Nullable ErrorDescription errorDescription);
  }

  /**
   * What went wrong in a package operation.
   */
  public static class ErrorDescription {
    @NotNull private final String myMessage;

    public ErrorDescription(@NotNull String message) {
      myMessage = message;
    }

    @Nullable
    public static ErrorDescription fromMessage(@Nullable String message) {
      return message != null ? new ErrorDescription(message) : null;
    }

    @NotNull
    public String getMessage() {
      return myMessage;
    }
  }
}
