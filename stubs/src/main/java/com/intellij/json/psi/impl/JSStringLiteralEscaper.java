// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;

/**
 * Decodes the escapes of a JavaScript string (or regular expression) literal and maps offsets of
 * the decoded text back to the literal.
 */
public abstract class JSStringLiteralEscaper<T extends PsiLanguageInjectionHost> extends LiteralTextEscaper<T> {
  private int[] outSourceOffsets;

  public JSStringLiteralEscaper(@NotNull T host) {
    super(host);
  }

  @Override
  public boolean decode(@NotNull TextRange rangeInsideHost, @NotNull StringBuilder outChars) {
    String subText = rangeInsideHost.substring(myHost.getText());
    int[] offsets = new int[subText.length() + 1];
    boolean result = parseStringCharacters(subText, outChars, offsets, isRegExpLiteral(), !isOneLine());
    outSourceOffsets = offsets;
    return result;
  }

  @Override
  public int getOffsetInHost(int offsetInDecoded, @NotNull TextRange rangeInsideHost) {
    int result = offsetInDecoded < outSourceOffsets.length ? outSourceOffsets[offsetInDecoded] : -1;
    if (result == -1) return -1;
    return Math.min(result, rangeInsideHost.getLength()) + rangeInsideHost.getStartOffset();
  }

  protected abstract boolean isRegExpLiteral();

  /**
   * Appends the decoded {@code chars} to {@code outChars}; {@code sourceOffsets[i]} gets the offset in {@code chars} of the
   * i-th appended character (plus one entry for the end). In a regular expression, escapes are kept as they are.
   */
  private static boolean parseStringCharacters(@NotNull String chars, @NotNull StringBuilder outChars, int @NotNull [] sourceOffsets,
                                              boolean regExp, boolean escapedLineBreaksAllowed) {
    int outOffset = outChars.length();
    int index = 0;
    while (index < chars.length()) {
      char c = chars.charAt(index++);
      sourceOffsets[outChars.length() - outOffset] = index - 1;
      sourceOffsets[outChars.length() + 1 - outOffset] = index;
      if (c != '\\') {
        outChars.append(c);
        continue;
      }
      if (index == chars.length()) return false;
      c = chars.charAt(index++);
      if (regExp) {
        if (c != '/') outChars.append('\\');
        outChars.append(c);
      }
      else {
        switch (c) {
          case 'b' -> outChars.append('\b');
          case 't' -> outChars.append('\t');
          case 'n' -> outChars.append('\n');
          case 'f' -> outChars.append('\f');
          case 'r' -> outChars.append('\r');
          case 'v' -> outChars.append('\u000B');
          case '\n' -> {
            if (!escapedLineBreaksAllowed) return false;
          }
          case 'x' -> {
            if (index + 2 > chars.length()) return false;
            try {
              outChars.append((char)Integer.parseInt(chars.substring(index, index + 2), 16));
            }
            catch (NumberFormatException e) {
              return false;
            }
            index += 2;
          }
          case 'u' -> {
            int end;
            int code;
            try {
              if (index < chars.length() && chars.charAt(index) == '{') {
                end = chars.indexOf('}', index);
                if (end < 0) return false;
                code = Integer.parseInt(chars.substring(index + 1, end), 16);
                end++;
              }
              else {
                end = index + 4;
                if (end > chars.length()) return false;
                code = Integer.parseInt(chars.substring(index, end), 16);
              }
            }
            catch (NumberFormatException e) {
              return false;
            }
            outChars.appendCodePoint(code);
            index = end;
          }
          default -> {
            if (c >= '0' && c <= '7') {
              int end = index;
              while (end < chars.length() && end < index + 2 && chars.charAt(end) >= '0' && chars.charAt(end) <= '7') end++;
              outChars.append((char)Integer.parseInt(chars.substring(index - 1, end), 8));
              index = end;
            }
            else {
              outChars.append(c);
            }
          }
        }
      }
      sourceOffsets[outChars.length() - outOffset] = index;
    }
    return true;
  }
}
