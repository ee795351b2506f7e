/*
 * Finds file locations in console lines so they can become hyperlinks. parse hands each line to
 * the shared FINDER. It first looks for "path(line,col):", then for "path[line,col]:"; each of
 * these gives at most one link. If neither matches, it parses webpack lines of the form "@ path
 * line:col ...", which can give several links. Every offset is an index into the line, and line
 * numbers are made zero-based.
 */
package com.intellij.lang.javascript.buildTools;

import com.intellij.execution.filters.AbstractFileHyperlinkFilter;
import com.intellij.execution.filters.FileHyperlinkRawData;
import com.intellij.execution.filters.FileHyperlinkRawDataFinder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides filtering of console errors of TypeScript compiler, which are output in form
 *
 * <code>
 *   >> src/app/script.ts(15,17): error TS2554: Expected 0 arguments, but got 1.
 * </code>
 *
 */
public class TypeScriptErrorConsoleFilter extends AbstractFileHyperlinkFilter implements DumbAware {

  private static class TypeScriptErrorFinder implements FileHyperlinkRawDataFinder {

    @Override
    @NotNull
    public List<FileHyperlinkRawData> find(@NotNull String line) {
      // Round brackets are tried before square ones, so when a line has both, the round-bracket
      // match is the one used.
      FileHyperlinkRawData match = parse(line, '(', ')');
      if (match == null) {
        match = parse(line, '[', ']');
      }
      if (match == null) {
        return parseWebpackError(line);
      }
      return ContainerUtil.createMaybeSingletonList(match);
    }
  }

  public static final FileHyperlinkRawDataFinder FINDER = new TypeScriptErrorFinder();
  private static final String PREFIX = ">> ";
  private static final String ERROR_PREFIX = "ERROR: ";

  public TypeScriptErrorConsoleFilter(@NotNull Project project, @Nullable File baseDir) {
    this(project, baseDir == null ? null : baseDir.getAbsolutePath());
  }

  public TypeScriptErrorConsoleFilter(@NotNull Project project, @Nullable String baseDir) {
    super(project, baseDir);
  }

  @Override
  @NotNull
  public List<FileHyperlinkRawData> parse(@NotNull String line) {
    return FINDER.find(line);
  }

  @Nullable
  private static FileHyperlinkRawData parse(@NotNull String line, char openBracketChar, char closeBracketChar) {
    int startInd = 0;
    int length = line.length();

    while (startInd < length) {
      int openParenthesesInd = line.indexOf(openBracketChar, startInd);
      if (openParenthesesInd == -1) return null;
      // The search restarts just past this bracket, so a failed candidate does not hide a later
      // one on the same line.
      startInd = openParenthesesInd + 1;

      int ind = openParenthesesInd + 1;
      int lineStartInd = ind;
      while (ind < length) {
        char ch = line.charAt(ind);
        if (Character.isDigit(ch)) {
          ind++;
        } else {
          break;
        }
      }

      int lineEndInd = ind;

      if (lineStartInd == lineEndInd) continue; // no digit chars
      if (lineEndInd >= length) continue;
      if (line.charAt(lineEndInd) != ',') continue;

      ind = lineEndInd + 1;

      while (ind < length) {
        char ch = line.charAt(ind);
        if (Character.isWhitespace(ch)) {
          ind++;
        } else {
          break;
        }
      }

      int columnStartInd = ind;
      while (ind < length) {
        char ch = line.charAt(ind);
        if (Character.isDigit(ch)) {
          ind++;
        } else {
          break;
        }
      }

      int columnEndInd = ind;

      if (columnStartInd == columnEndInd) continue; // no digit chars
      // The length test guards the charAt(columnEndInd + 1) that follows it.
      if (((columnEndInd+1) >= length) || line.charAt(columnEndInd) != closeBracketChar || line.charAt(columnEndInd + 1) != ':') continue;

      return create(line, lineStartInd, lineEndInd, columnStartInd, columnEndInd);
    }

    return null;
  }

  @Nullable
  private static FileHyperlinkRawData create(@NotNull String line, int lineStartInd, int lineEndInd, int columnStartInd, int columnEndInd) {
    // The path starts at the first non-blank character, then skips ">> " and then "ERROR: ", in
    // that order.
    int pathStartOffset = indexOfNonWhitespace(line, 0);
    if (pathStartOffset == -1) {
      return null;
    }
    if (line.startsWith(PREFIX, pathStartOffset)) {
      pathStartOffset += PREFIX.length();
    }
    if (line.startsWith(ERROR_PREFIX, pathStartOffset)) {
      pathStartOffset += ERROR_PREFIX.length();
    }
    // The open bracket must lie past the path start, so the path holds at least one character.
    if (lineStartInd - 1 <= pathStartOffset) return null;

    int pathEndOffset = lineStartInd - 1;
    // Whitespace between the path and the bracket is dropped from the path.
    while (pathEndOffset > 0 && Character.isWhitespace(line.charAt(pathEndOffset-1))) {
      pathEndOffset--;
    }

    final String path = line.substring(pathStartOffset, pathEndOffset);

    try {
      final int lineNumber = Integer.parseInt(line.substring(lineStartInd, lineEndInd));
      final int columnNumber = Integer.parseInt(line.substring(columnStartInd, columnEndInd));
      // The link ends just after the close bracket; the ':' is not included.
      return new FileHyperlinkRawData(path, lineNumber - 1, columnNumber - 1, pathStartOffset, columnEndInd + 1);
    } catch (NumberFormatException e) {
      // Reached when a digit run does not fit in an int.
      return null;
    }
  }

  private static int indexOfNonWhitespace(@NotNull String str, int startInd) {
    for (int i=startInd, len = str.length(); i < len; i++) {
      if (!Character.isWhitespace(str.charAt(i))) {
        return i;
      }
    }
    return -1;
  }

  @NotNull
  private static List<FileHyperlinkRawData> parseWebpackError(@NotNull String line) {
    int length = line.length();
    int startInd = indexOfNonWhitespace(line, 0);
    if (startInd != -1 && length > startInd + 1) {
      // Only lines whose first non-blank characters are "@ " are webpack lines.
      if (line.charAt(startInd) != '@' || line.charAt(startInd + 1) != ' ') {
        return Collections.emptyList();
      }
    } else {
      return Collections.emptyList();
    }
    int pathStartInd = indexOfNonWhitespace(line, startInd + 2);
    int pathEndInd = length;
    // Digits, ':', '-' and blanks are stripped from the end to find where the path stops. For "@
    // ./a.ts 3:4-7 9:1" this stops after "ts", at index 8.
    while (pathEndInd > 0) {
      char ch = line.charAt(pathEndInd - 1);
      if (Character.isDigit(ch) || ch == ':' || ch == '-' || Character.isWhitespace(ch)) pathEndInd--;
      else break;
    }
    if (pathStartInd == -1 || pathEndInd <= pathStartInd) {
      return Collections.emptyList();
    }
    List<FileHyperlinkRawData> result = null;
    FileHyperlinkRawData data;
    // Each link begins where the previous one ended. parseWebpackLink rejects a link with no
    // whitespace before it, so each successful step moves forward and the loop ends.
    for (int i = pathEndInd; i < length; i = data.getHyperlinkEndInd()) {
      data = parseWebpackLink(line, pathStartInd, pathEndInd, i);
      if (data == null) break;
      if (result == null) {
        result = new SmartList<>();
      }
      result.add(data);
    }
    return ContainerUtil.notNullize(result);
  }

  @Nullable
  public static FileHyperlinkRawData parseWebpackLink(@NotNull String line, int pathStartInd, int pathEndInd, int startWhitespaceInd) {
    int length = line.length();
    int lineStartInd = indexOfNonWhitespace(line, startWhitespaceInd);
    // At least one blank must separate this link from the path or from the previous link.
    if (lineStartInd == -1 || lineStartInd == startWhitespaceInd) return null;
    int ind = lineStartInd;
    while (ind < length) {
      if (Character.isDigit(line.charAt(ind))) ind++;
      else break;
    }
    int lineEndInd = ind;
    if (lineStartInd == lineEndInd) return null;
    if (lineEndInd == length || line.charAt(lineEndInd) != ':') return null;
    ind = lineEndInd + 1;
    int columnStartInd = ind;
    while (ind < length) {
      if (Character.isDigit(line.charAt(ind))) ind++;
      else break;
    }
    int columnEndInd = ind;
    if (columnStartInd == columnEndInd) return null;
    // The group may end after the column at a blank or at the end of the line. Otherwise there
    // must be a '-' or a non-digit at the next position followed by a character, else the group
    // is rejected. The following digit run extends the link.
    if ((ind + 1) < length && !Character.isWhitespace(line.charAt(ind)) &&
        (line.charAt(ind) == '-' || !Character.isDigit(line.charAt(ind+1)))) {
      // In "3:4-7", this steps over the '-' and takes the "7", so the link ends at index 14 in the
      // example above.
      ind++;
      while (ind < length) {
        if (Character.isDigit(line.charAt(ind))) ind++;
        else break;
      }
    }
    else if (ind < length && !Character.isWhitespace(line.charAt(ind))) return null; // bail-out on ':'

    int hyperlinkEndInd = ind;
    // A link must end at whitespace or at the end of the line.
    if (hyperlinkEndInd < length && !Character.isWhitespace(line.charAt(hyperlinkEndInd))) {
      return null;
    }
    // Paths shown with "/~/" are rewritten to use "/node_modules/".
    String path = StringUtil.replace(line.substring(pathStartInd, pathEndInd).trim(), "/~/", "/node_modules/");
    String lineStr = line.substring(lineStartInd, lineEndInd);
    String columnStr = line.substring(columnStartInd, columnEndInd);
    try {
      final int lineNumber = Integer.parseInt(lineStr);
      final int columnNumber = Integer.parseInt(columnStr);
      // Only the first link, which starts right at the path's end, spans the path text too. In the
      // example the first link covers 2..14, while the link for "9:1" covers only 15..18.
      int pathStartOffset = (pathEndInd == startWhitespaceInd) ? pathStartInd : lineStartInd; 
      return new FileHyperlinkRawData(path, lineNumber - 1, columnNumber, pathStartOffset, hyperlinkEndInd);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
