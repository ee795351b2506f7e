// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Key;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

/**
 * How a piece of console text is shown: its name and text attributes.
 */
public class ConsoleViewContentType {
  private static final Map<Key<?>, ConsoleViewContentType> ourRegisteredTypes = new HashMap<>();

  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT", new TextAttributes());
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT", foreground(new Color(205, 49, 49)));
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT", foreground(new Color(13, 140, 80)));
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT", foreground(Color.GRAY));
  public static final ConsoleViewContentType LOG_DEBUG_OUTPUT = new ConsoleViewContentType("LOG_DEBUG_OUTPUT", foreground(Color.GRAY));
  public static final ConsoleViewContentType LOG_VERBOSE_OUTPUT = new ConsoleViewContentType("LOG_VERBOSE_OUTPUT", foreground(Color.GRAY));
  public static final ConsoleViewContentType LOG_INFO_OUTPUT = new ConsoleViewContentType("LOG_INFO_OUTPUT", new TextAttributes());
  public static final ConsoleViewContentType LOG_WARNING_OUTPUT = new ConsoleViewContentType("LOG_WARNING_OUTPUT", foreground(new Color(200, 140, 0)));
  public static final ConsoleViewContentType LOG_ERROR_OUTPUT = new ConsoleViewContentType("LOG_ERROR_OUTPUT", foreground(new Color(205, 49, 49)));
  public static final ConsoleViewContentType LOG_EXPIRED_ENTRY = new ConsoleViewContentType("LOG_EXPIRED_ENTRY", foreground(Color.LIGHT_GRAY));

  static {
    ourRegisteredTypes.put(ProcessOutputTypes.STDOUT, NORMAL_OUTPUT);
    ourRegisteredTypes.put(ProcessOutputTypes.STDERR, ERROR_OUTPUT);
    ourRegisteredTypes.put(ProcessOutputTypes.SYSTEM, SYSTEM_OUTPUT);
  }

  private final String myName;
  private final TextAttributes myTextAttributes;

  public ConsoleViewContentType(@NotNull String name, @NotNull TextAttributes textAttributes) {
    myName = name;
    myTextAttributes = textAttributes;
  }

  @NotNull
  private static TextAttributes foreground(@NotNull Color color) {
    return new TextAttributes(color, null, null, null, Font.PLAIN);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public TextAttributes getAttributes() {
    return myTextAttributes;
  }

  /**
   * The content type of an output kind; an unknown kind shows as normal output.
   */
  @NotNull
  public static synchronized ConsoleViewContentType getConsoleViewType(@NotNull Key<?> processOutputType) {
    // Keys must match exactly, so an unregistered ProcessOutputType on stderr shows as normal
    // output, where the platform goes by its base stream.
    ConsoleViewContentType type = ourRegisteredTypes.get(processOutputType);
    return type != null ? type : NORMAL_OUTPUT;
  }

  public static synchronized void registerNewConsoleViewType(@NotNull Key<?> key, @NotNull ConsoleViewContentType type) {
    ourRegisteredTypes.put(key, type);
  }

  @Override
  public String toString() {
    return myName;
  }
}
