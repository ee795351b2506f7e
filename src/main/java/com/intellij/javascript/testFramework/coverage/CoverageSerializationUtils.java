package com.intellij.javascript.testFramework.coverage;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the line coverage of LCOV files (lcov.info): the records "SF:&lt;source file&gt;", "DA:&lt;line&gt;,&lt;hits&gt;"
 * and "end_of_record"; the other records (functions, branches, totals) are skipped.
 */
public final class CoverageSerializationUtils {
  private static final String SOURCE_FILE_PREFIX = "SF:";
  private static final String LINE_DATA_PREFIX = "DA:";
  private static final String END_OF_RECORD = "end_of_record";

  private CoverageSerializationUtils() {
  }

  /**
   * @param basePath the directory the relative paths of the sources are relative to
   */
  @NotNull
  public static LcovCoverageReport readLCOV(@NotNull File basePath, @NotNull File lcovFile) throws IOException {
    // Note the order of arguments: the other overload takes the LCOV file first.
    return readLCOV(lcovFile, basePath, null);
  }

  /**
   * @param basePath      the directory the relative paths of the sources are relative to
   * @param pathConverter maps the paths of the report (e.g. of a remote machine) to local ones before they are
   *                      resolved
   */
  @NotNull
  public static LcovCoverageReport readLCOV(@NotNull File lcovFile,
                                            @NotNull File basePath,
                                            @Nullable Function<String, String> pathConverter) throws IOException {
    LcovCoverageReport report = new LcovCoverageReport();
    String currentFile = null;
    List<LcovCoverageReport.LineHits> currentLines = new ArrayList<>();
    try (BufferedReader reader = Files.newBufferedReader(lcovFile.toPath(), StandardCharsets.UTF_8)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Trimmed, so indented lines and trailing spaces still match the record prefixes.
        line = line.trim();
        if (line.startsWith(SOURCE_FILE_PREFIX)) {
          String path = line.substring(SOURCE_FILE_PREFIX.length()).trim();
          if (pathConverter != null) {
            path = pathConverter.apply(path);
          }
          // The path is converted first, then resolved against basePath and made canonical, so
          // different spellings of one file end up as the same path.
          currentFile = toAbsolutePath(path, basePath);
          currentLines = new ArrayList<>();
        }
        else if (line.startsWith(LINE_DATA_PREFIX) && currentFile != null) {
          LcovCoverageReport.LineHits lineHits = parseLineData(line.substring(LINE_DATA_PREFIX.length()));
          if (lineHits != null) {
            currentLines.add(lineHits);
          }
        }
        else if (END_OF_RECORD.equals(line) && currentFile != null) {
          report.mergeFileReport(currentFile, currentLines);
          currentFile = null;
          currentLines = new ArrayList<>();
        }
      }
    }
    // A last record without end_of_record is still kept.
    if (currentFile != null) {
      report.mergeFileReport(currentFile, currentLines);
    }
    return report;
  }

  @NotNull
  private static String toAbsolutePath(@NotNull String path, @NotNull File basePath) {
    File file = new File(path);
    if (!file.isAbsolute()) {
      file = new File(basePath, path);
    }
    return FileUtil.toSystemDependentName(FileUtil.toCanonicalPath(file.getAbsolutePath()));
  }

  /**
   * "12,3" or "12,3,checksum": line 12 ran 3 times.
   */
  @Nullable
  private static LcovCoverageReport.LineHits parseLineData(@NotNull String data) {
    List<String> parts = StringUtil.split(data, ",");
    // A DA line with fewer than two fields is skipped.
    if (parts.size() < 2) {
      return null;
    }
    try {
      int lineNumber = Integer.parseInt(parts.get(0).trim());
      long hits = Long.parseLong(parts.get(1).trim());
      return lineNumber > 0 ? new LcovCoverageReport.LineHits(lineNumber, (int)Math.min(hits, Integer.MAX_VALUE)) : null;
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
