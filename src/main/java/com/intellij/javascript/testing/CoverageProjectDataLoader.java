/*
 * Builds coverage ProjectData from an LCOV report file. Each path in the report is first mapped
 * from the interpreter's remote form to a local path. Each file's line hits are then turned into a
 * LineData array indexed by line number. When the base path is reached through a link that
 * resolves to a different canonical directory, files under the canonical directory are also
 * registered under the base path. Both entries share the same array, so either path finds the
 * coverage.
 */
package com.intellij.javascript.testing;

import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.testFramework.coverage.CoverageSerializationUtils;
import com.intellij.javascript.testFramework.coverage.LcovCoverageReport;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loader of {@link ProjectData} from .lcov.info
 */
public class CoverageProjectDataLoader {
  private static final Logger LOG = Logger.getInstance(CoverageProjectDataLoader.class);

  @NotNull
  public static ProjectData readProjectData(@NotNull File lcovFile, @NotNull File basePath,
                                            @Nullable final NodeJsInterpreter interpreter) throws IOException {
    ProjectData projectData = new ProjectData();
    LcovCoverageReport report = CoverageSerializationUtils.readLCOV(lcovFile, basePath, rawPath -> {
      String path = NodeInterpreterUtil.convertRemotePathToLocal(rawPath, interpreter);
      // For WSL interpreters the drive letter of the converted path is uppercased, e.g.
      // c:\src\a.js becomes C:\src\a.js.
      if (interpreter instanceof WslNodeInterpreter) {
        path = driveLetterToUpperCase(path);
      }
      return path;
    });
    // Null when the base path is already canonical or cannot be resolved; in both cases no alias
    // entries are made.
    final String targetBaseDir = dereferenceBasePath(basePath);
    for (Map.Entry<String, List<LcovCoverageReport.LineHits>> entry : report.getInfo().entrySet()) {
      final String filePath = entry.getKey();

      ClassData classData = projectData.getOrCreateClassData(filePath);

      // the array is one longer than the last line number so it can be indexed by line number directly
      int max = 0;
      List<LcovCoverageReport.LineHits> lineHitsList = entry.getValue();
      // The array size comes from the last entry, so entries must be sorted by ascending line
      // number; an empty list gives a one-slot array.
      if (lineHitsList.size() > 0) {
        LcovCoverageReport.LineHits lastLineHits = lineHitsList.get(lineHitsList.size() - 1);
        max = lastLineHits.getLineNumber();
      }
      LineData[] lines = new LineData[max + 1];
      for (LcovCoverageReport.LineHits lineHits : lineHitsList) {
        final LineData lineData = new LineData(lineHits.getLineNumber(), null);
        lineData.setHits(lineHits.getHits());
        // Lines absent from the report keep null slots.
        lines[lineHits.getLineNumber()] = lineData;
      }
      classData.setLines(lines);

      // E.g. canonical /real/proj/ and file /real/proj/src/a.js give an alias at
      // basePath/src/a.js.
      if (targetBaseDir != null && filePath.startsWith(targetBaseDir)) {
        final File fileInsideBasePath = new File(basePath, filePath.substring(targetBaseDir.length()));
        final ClassData classData2 = projectData.getOrCreateClassData(fileInsideBasePath.getAbsolutePath());
        classData2.setLines(lines);
      }
    }
    return projectData;
  }

  @Nullable
  private static String dereferenceBasePath(@NotNull File file) {
    // Both paths use forward slashes so the equality check ignores separator style.
    final String path = FileUtil.toSystemIndependentName(file.getAbsolutePath());
    try {
      final File canonicalFile = file.getCanonicalFile();
      final String canonicalPath = FileUtil.toSystemIndependentName(canonicalFile.getAbsolutePath());
      if (canonicalPath.equals(path)) {
        return null;
      }
      // The trailing slash makes the prefix test match only at a directory boundary, so
      // /real/proj/ does not match /real/project2.
      return StringUtil.trimEnd(canonicalPath, '/') + '/';
    }
    catch (IOException e) {
      LOG.warn("Failed to dereference " + path, e);
      return null;
    }
  }

  @NotNull
  private static String driveLetterToUpperCase(@NotNull String path) {
    // Only applies on Windows hosts and to paths that begin with a drive letter.
    if (SystemInfo.isWindows && FileUtil.isWindowsAbsolutePath(path)) {
      return Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }
    return path;
  }
}
