// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coverage figures by line: a file's covered and total lines, and a folder's sums over its files.
 */
public abstract class SimpleCoverageAnnotator extends BaseCoverageAnnotator {
  public SimpleCoverageAnnotator(@NotNull Project project) {
    super(project);
  }

  /**
   * Whether files in library folders count.
   */
  protected boolean shouldCollectCoverageInsideLibraryDirs() {
    return true;
  }

  /**
   * The figures of the folder, computed when the coverage of the suite is loaded (never here); null when there are none.
   */
  @Nullable
  protected DirCoverageInfo getDirCoverageInfo(@NotNull PsiDirectory directory, @NotNull CoverageSuitesBundle currentSuite) {
    return null;
  }

  @Nullable
  public String getDirCoverageInformationString(@NotNull PsiDirectory directory,
                                                @NotNull CoverageSuitesBundle currentSuite,
                                                @NotNull CoverageDataManager manager) {
    DirCoverageInfo info = getDirCoverageInfo(directory, currentSuite);
    // getDirCoverageInfo gives null in this stub, so this always returns null, unlike the host,
    // which shows the folder's figures.
    if (info == null) return null;
    String files = getFilesCoverageInformationString(info);
    String lines = getLinesCoverageInformationString(info);
    return files == null ? lines : lines == null ? files : files + ", " + lines;
  }

  @Nullable
  protected String getLinesCoverageInformationString(@NotNull FileCoverageInfo info) {
    return info.totalLineCount == 0 ? null : calcCoveragePercentage(info) + "% lines covered";
  }

  @Nullable
  protected String getFilesCoverageInformationString(@NotNull DirCoverageInfo info) {
    return info.totalFilesCount == 0 ? null : calcPercent(info.coveredFilesCount, info.totalFilesCount) + "% files";
  }

  /**
   * The percentage of covered lines, rounded down.
   */
  public static int calcCoveragePercentage(@NotNull FileCoverageInfo info) {
    return calcPercent(info.coveredLineCount, info.totalLineCount);
  }

  private static int calcPercent(int covered, int total) {
    return total == 0 ? 0 : (int)((double)covered / total * 100);
  }
}
