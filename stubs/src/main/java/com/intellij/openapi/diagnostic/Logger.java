// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes warnings and errors to {@code System.err}; debug and info messages only when enabled for the category
 * (system property {@code log.debug.categories}, a comma-separated list; "*" enables all).
 */
public class Logger {
  private final String myCategory;
  private final boolean myDebugEnabled;

  protected Logger(@NotNull String category) {
    myCategory = category;
    String enabled = System.getProperty("log.debug.categories", "");
    boolean debug = false;
    for (String name : enabled.split(",")) {
      name = name.trim();
      if (!name.isEmpty() && (name.equals("*") || category.startsWith(name))) {
        debug = true;
        break;
      }
    }
    myDebugEnabled = debug;
  }

  @NotNull
  public static Logger getInstance(@NonNls @NotNull String category) {
    return new Logger(category);
  }

  @NotNull
  public static Logger getInstance(@NotNull Class<?> cl) {
    return getInstance("#" + cl.getName());
  }

  public boolean isDebugEnabled() {
    return myDebugEnabled;
  }

  public boolean isTraceEnabled() {
    return myDebugEnabled;
  }

  public void trace(@NonNls String message) {
    debug(message);
  }

  public void trace(@Nullable Throwable t) {
    debug(t);
  }

  public void debug(@NonNls String message) {
    if (isDebugEnabled()) write("DEBUG", message, null);
  }

  public void debug(@Nullable Throwable t) {
    if (isDebugEnabled()) write("DEBUG", "", t);
  }

  public void debug(@NonNls String message, @Nullable Throwable t) {
    if (isDebugEnabled()) write("DEBUG", message, t);
  }

  /**
   * The IDE logs INFO messages by default, but in this stub info goes through the same debug
   * switch as debug, so it is silent unless the category is enabled.
   */
  public void info(@NonNls String message) {
    if (isDebugEnabled()) write("INFO", message, null);
  }

  public void info(@NonNls String message, @Nullable Throwable t) {
    if (isDebugEnabled()) write("INFO", message, t);
  }

  public void info(@NotNull Throwable t) {
    info(t.getMessage(), t);
  }

  public void warn(@NonNls String message) {
    write("WARN", message, null);
  }

  public void warn(@NonNls String message, @Nullable Throwable t) {
    write("WARN", message, t);
  }

  public void warn(@NotNull Throwable t) {
    warn(t.getMessage(), t);
  }

  public void error(@NonNls String message) {
    write("ERROR", message, null);
  }

  public void error(Object message) {
    write("ERROR", String.valueOf(message), null);
  }

  public void error(@Nullable Throwable t) {
    write("ERROR", t == null ? "" : t.getMessage(), t);
  }

  public void error(@NonNls String message, @Nullable Throwable t) {
    write("ERROR", message, t);
  }

  public void error(@NonNls String message, @NotNull Attachment @NotNull ... attachments) {
    StringBuilder text = new StringBuilder(String.valueOf(message));
    for (Attachment attachment : attachments) {
      text.append("\n").append(attachment.getPath()).append(": ").append(attachment.getDisplayText());
    }
    write("ERROR", text.toString(), null);
  }

  public void error(@NonNls String message, @Nullable Throwable t, @NonNls String @NotNull ... details) {
    write("ERROR", message + (details.length == 0 ? "" : "\n" + String.join("\n", details)), t);
  }

  public void error(@NonNls String message, @NonNls String @NotNull ... details) {
    write("ERROR", message + (details.length == 0 ? "" : "\n" + String.join("\n", details)), null);
  }

  @Contract("false -> fail")
  public boolean assertTrue(boolean value) {
    return assertTrue(value, null);
  }

  @Contract("false,_ -> fail")
  public boolean assertTrue(boolean value, @Nullable Object message) {
    if (!value) {
      error("Assertion failed" + (message == null ? "" : ": " + message));
    }
    return value;
  }

  /**
   * Each level only prints to System.err here, errors included, unlike the IDE, which also passes
   * an error-level message to its error reporting and, in its test framework, fails the test.
   */
  private void write(@NotNull String level, @Nullable String message, @Nullable Throwable t) {
    System.err.println(level + " - " + myCategory + " - " + message);
    if (t != null) {
      t.printStackTrace();
    }
  }
}
