// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Key;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits process output at ANSI escape sequences. Text in a foreground color (SGR 30-37, 90-97,
 * 38;5;n, 38;2;r;g;b) is passed on with an output kind of that color, which
 * {@link ConsoleViewContentType#getConsoleViewType} maps to a content type with that foreground;
 * other escape sequences are dropped.
 */
public class AnsiEscapeDecoder {
  private static final char ESC = '\u001B';
  private static final Color[] BASIC_COLORS = {
    new Color(0, 0, 0), new Color(205, 49, 49), new Color(13, 188, 121), new Color(229, 229, 16),
    new Color(36, 114, 200), new Color(188, 63, 188), new Color(17, 168, 205), new Color(229, 229, 229),
    new Color(102, 102, 102), new Color(241, 76, 76), new Color(35, 209, 139), new Color(245, 245, 67),
    new Color(59, 142, 234), new Color(214, 112, 214), new Color(41, 184, 219), new Color(255, 255, 255)
  };
  private static final Map<String, ProcessOutputType> ourColoredTypes = new HashMap<>();

  private Color myForeground;

  public void escapeText(@NotNull String text, @NotNull Key outputType, @NotNull ColoredTextAcceptor textAcceptor) {
    StringBuilder chunk = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == ESC && i + 1 < text.length() && text.charAt(i + 1) == '[') {
        int j = i + 2;
        while (j < text.length() && (text.charAt(j) < '@' || text.charAt(j) > '~')) {
          j++;
        }
        if (j < text.length() && text.charAt(j) == 'm') {
          flush(chunk, outputType, textAcceptor);
          applySgr(text.substring(i + 2, j));
        }
        i = Math.min(j + 1, text.length());
      }
      else if (c == ESC && i + 1 < text.length() && text.charAt(i + 1) == ']') {
        int j = i + 2;
        while (j < text.length() && text.charAt(j) != '\u0007' && !(text.charAt(j) == ESC && j + 1 < text.length() && text.charAt(j + 1) == '\\')) {
          j++;
        }
        i = j < text.length() && text.charAt(j) == ESC ? j + 2 : j + 1;
      }
      else {
        chunk.append(c);
        i++;
      }
    }
    flush(chunk, outputType, textAcceptor);
  }

  private void flush(@NotNull StringBuilder chunk, @NotNull Key outputType, @NotNull ColoredTextAcceptor textAcceptor) {
    if (chunk.length() == 0) {
      return;
    }
    textAcceptor.coloredTextAvailable(chunk.toString(), getCurrentOutputType(outputType));
    chunk.setLength(0);
  }

  @NotNull
  private Key getCurrentOutputType(@NotNull Key outputType) {
    if (myForeground == null || !(outputType instanceof ProcessOutputType)) {
      return outputType;
    }
    ProcessOutputType streamType = ((ProcessOutputType)outputType).getBaseOutputType();
    String name = streamType + ":" + Integer.toHexString(myForeground.getRGB());
    synchronized (ourColoredTypes) {
      ProcessOutputType type = ourColoredTypes.get(name);
      if (type == null) {
        type = new ProcessOutputType(name, streamType);
        ourColoredTypes.put(name, type);
        ConsoleViewContentType.registerNewConsoleViewType(type, new ConsoleViewContentType(name, new TextAttributes(myForeground, null, null, null, 0)));
      }
      return type;
    }
  }

  private void applySgr(@NotNull String parameters) {
    String[] codes = parameters.isEmpty() ? new String[]{"0"} : parameters.split(";", -1);
    for (int k = 0; k < codes.length; k++) {
      int code = parseCode(codes[k]);
      if (code == 0 || code == 39) {
        myForeground = null;
      }
      else if (code >= 30 && code <= 37) {
        myForeground = BASIC_COLORS[code - 30];
      }
      else if (code >= 90 && code <= 97) {
        myForeground = BASIC_COLORS[code - 90 + 8];
      }
      else if (code == 38 && k + 2 < codes.length && parseCode(codes[k + 1]) == 5) {
        myForeground = getPaletteColor(parseCode(codes[k + 2]));
        k += 2;
      }
      else if (code == 38 && k + 4 < codes.length && parseCode(codes[k + 1]) == 2) {
        myForeground = new Color(clamp(parseCode(codes[k + 2])), clamp(parseCode(codes[k + 3])), clamp(parseCode(codes[k + 4])));
        k += 4;
      }
    }
  }

  @Nullable
  private static Color getPaletteColor(int index) {
    if (index < 0 || index > 255) {
      return null;
    }
    if (index < 16) {
      return BASIC_COLORS[index];
    }
    if (index < 232) {
      int value = index - 16;
      int[] levels = {0, 95, 135, 175, 215, 255};
      return new Color(levels[value / 36], levels[value / 6 % 6], levels[value % 6]);
    }
    int gray = 8 + (index - 232) * 10;
    return new Color(gray, gray, gray);
  }

  private static int parseCode(@NotNull String code) {
    try {
      return code.isEmpty() ? 0 : Integer.parseInt(code);
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }

  @FunctionalInterface
  public interface ColoredTextAcceptor {
    void coloredTextAvailable(@NotNull String text, @NotNull Key attributes);
  }
}
