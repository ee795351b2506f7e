package com.intellij.javascript.nodejs;

import com.intellij.execution.filters.AbstractFileHyperlinkFilter;
import com.intellij.execution.filters.FileHyperlinkRawData;
import com.intellij.execution.filters.FileHyperlinkRawDataFinder;
import com.intellij.execution.filters.PatternBasedFileHyperlinkRawDataFinder;
import com.intellij.execution.filters.PatternHyperlinkFormat;
import com.intellij.execution.filters.PatternHyperlinkPart;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeStackTraceFilter extends AbstractFileHyperlinkFilter implements DumbAware {

  public static final @NotNull FileHyperlinkRawDataFinder FINDER = new NodeStacktraceFinder();

  private final @NotNull NodeCoreLibraryManager myCoreLibraryManager;

  public NodeStackTraceFilter(@NotNull Project project) {
    this(project, (String) null);
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable File baseDir) {
    this(project, baseDir == null ? null : baseDir.getAbsolutePath());
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable String baseDir) {
    this(project, findDir(baseDir));
  }

  public NodeStackTraceFilter(@NotNull Project project, @Nullable VirtualFile baseDir) {
    super(project, baseDir);
    myCoreLibraryManager = NodeCoreLibraryManager.getInstance(project);
  }

  @Override
  public @NotNull List<FileHyperlinkRawData> parse(@NotNull String line) {
    return FINDER.find(line);
  }

  @Override
  public @Nullable VirtualFile findFile(@NotNull String filePath) {
    filePath = StringUtil.trimStart(filePath, "file://");
    if (SystemInfo.isWindows) {
      // When getWindowsPath returns null the path is kept as written.
      filePath = ObjectUtils.notNull(WSLUtil.getWindowsPath(filePath), filePath);
    }
    VirtualFile file = super.findFile(filePath);
    if (file == null) {
      // Core module frames such as "events.js:377:5" have no file on disk, so the name without
      // extension ("events") is looked up among the core library files.
      file = myCoreLibraryManager.findCoreModuleFileByName(FileUtilRt.getNameWithoutExtension(filePath));
    }
    return file;
  }

  private static class NodeStacktraceFinder implements FileHyperlinkRawDataFinder {

    private static final String BABEL_SYNTAX_ERROR = "SyntaxError:";

    /**
     * The first format matches a bare "at path:line[:col]" frame; the lazy path group still works
     * for Windows drive letters, because "C" is not followed by digits. The second format takes
     * the location inside the last parenthesis of a frame with a function name, so frames like
     * "(<anonymous>)" without a line number do not match. Both allow an optional leading ">>".
     */
    private static final PatternBasedFileHyperlinkRawDataFinder PATTERN_FINDER =
      new PatternBasedFileHyperlinkRawDataFinder(new PatternHyperlinkFormat[]{
        // Node.js stack trace without function names
        // at /home/user/project/app.js:43:11
        // at /home/user/project/app.js:70
        new PatternHyperlinkFormat(
          Pattern.compile("^(?:\\s*>>)?\\s*at\\s+(.+?):(\\d+)(:\\d+)?\\s*$"), false, false,
          PatternHyperlinkPart.PATH,
          PatternHyperlinkPart.LINE,
          PatternHyperlinkPart.COLUMN
        ),
        // Node.js stack trace
        // at Immediate._onImmediate (/home/user/project/router/index.js:39:12)
        // at runMicrotasks (<anonymous>)
        // at processTicksAndRejections (internal/process/task_queues.js:93:5)
        // at Object.<anonymous> (/home/user/project/node_modules/some-lib/lib/index.js:375:10)
        // at doSearch (/home/user/project/bin/www:104:13)
        new PatternHyperlinkFormat(
          Pattern.compile("^(?:\\s*>>)?\\s*at\\s+.*\\((.+?):(\\d+)(:\\d+)?\\)\\s*$"), false, false,
          PatternHyperlinkPart.PATH,
          PatternHyperlinkPart.LINE,
          PatternHyperlinkPart.COLUMN
        )
      });

    @Override
    public @NotNull List<FileHyperlinkRawData> find(@NotNull String line) {
      // Stack-frame matches take precedence; the Babel scan runs only when neither pattern
      // matched.
      List<FileHyperlinkRawData> result = PATTERN_FINDER.find(line);
      if (!result.isEmpty()) {
        return result;
      }
      FileHyperlinkRawData data = parseAsBabelError(line);
      return ContainerUtil.createMaybeSingletonList(data);
    }

    private static @Nullable FileHyperlinkRawData parseAsBabelError(@NotNull String line) {
      // Babel syntax error, e.g.:
      // SyntaxError: /Users/user/project/src/utils/logging.js: Unexpected token (64:15)
      final int syntaxErrorInd = line.indexOf(BABEL_SYNTAX_ERROR);
      if (syntaxErrorInd == -1) {
        return null;
      }
      // The marker must start the line or follow whitespace, so text such as "MySyntaxError:" is
      // rejected.
      if (syntaxErrorInd > 0 && !Character.isWhitespace(line.charAt(syntaxErrorInd - 1))) {
        return null;
      }
      int pathStartInd = syntaxErrorInd + BABEL_SYNTAX_ERROR.length();
      while (pathStartInd < line.length() && Character.isWhitespace(line.charAt(pathStartInd))) {
        ++pathStartInd;
      }
      // The path ends at the next ": ", searched from one past its start so the path has at least
      // one character; "C:\" is not cut because the colon is not followed by a space.
      int pathEndInd = line.indexOf(": ", pathStartInd + 1);
      if (pathEndInd == -1) {
        return null;
      }
      while (pathEndInd > 0 && Character.isWhitespace(line.charAt(pathEndInd - 1))) {
        --pathEndInd;
      }
      // The location is taken from the last ')' in the line. For "... Unexpected token (64:15)",
      // the digits before it are the column, a ':' must come before them, and the digits before
      // that are the line.
      int columnEndInd = line.lastIndexOf(')');
      if (columnEndInd == -1) {
        return null;
      }
      int columnStartInd = findNumberStartInd(line, columnEndInd);
      if (columnStartInd == -1) {
        return null;
      }
      int lineEndInd = columnStartInd - 1;
      if (line.charAt(lineEndInd) != ':') {
        return null;
      }
      int lineStartInd = findNumberStartInd(line, lineEndInd);
      if (lineStartInd == -1) {
        return null;
      }
      int lineNumber = parseNumber(line, lineStartInd, lineEndInd);
      int columnNumber = parseNumber(line, columnStartInd, columnEndInd);
      if (lineNumber > 0 && columnNumber > 0) {
        return new FileHyperlinkRawData(
          line.substring(pathStartInd, pathEndInd),
          lineNumber - 1,
          columnNumber - 1,
          pathStartInd, columnEndInd + 1
        );
      }
      return null;
    }

    /**
     * digitEndInd is exclusive. Returns the index of the first digit in the run that ends just
     * before it, or -1 when the character before it is not a digit.
     */
    private static int findNumberStartInd(@NotNull String line, int digitEndInd) {
      int digitStartInd = digitEndInd - 1;
      if (digitStartInd < 0 || !Character.isDigit(line.charAt(digitStartInd))) {
        return -1;
      }
      while (digitStartInd > 0 && Character.isDigit(line.charAt(digitStartInd - 1))) {
        --digitStartInd;
      }
      return digitStartInd;
    }

    private static int parseNumber(@NotNull String line, int startInd, int endInd) {
      // Returns -1 for an empty or out-of-range span. A run of digits too long for an int also
      // gives -1 through the parse default, and the caller's "> 0" check then rejects it.
      if (startInd < 0 || startInd >= endInd || endInd > line.length()) {
        return -1;
      }
      return StringUtil.parseInt(line.substring(startInd, endInd), -1);
    }

  }
}
