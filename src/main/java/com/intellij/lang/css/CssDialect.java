package com.intellij.lang.css;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A flavour of CSS that a file or directory can be mapped to (Settings | Style Sheets | Dialects).
 * CLASSIC is plain CSS; other dialects come from the extension point.
 */
public abstract class CssDialect {
  /**
   * Dialects other than plain CSS are registered here by other plug-ins.
   */
  public static final ExtensionPointName<CssDialect> EP_NAME = ExtensionPointName.create("com.intellij.css.dialect");

  public static final CssDialect CLASSIC = new CssDialect() {
    @NotNull
    @Override
    public String getName() {
      // Mappings are stored under this name, so renaming it leaves stored settings that use the
      // old one unmatched.
      return "CLASSIC";
    }

    @NotNull
    @Override
    public String getDisplayName() {
      // This name is shown to users; toString returns it as well.
      return "CSS";
    }
  };

  /**
   * The name the mapping is stored under.
   */
  @NonNls
  @NotNull
  public abstract String getName();

  @NotNull
  public abstract String getDisplayName();

  /**
   * Plain CSS first, then the dialects registered by other plug-ins.
   */
  @NotNull
  public static List<CssDialect> getAvailableDialects() {
    // A new list is built on each call, so callers may change it, and CLASSIC is always at index
    // 0.
    List<CssDialect> result = new ArrayList<>();
    result.add(CLASSIC);
    Collections.addAll(result, EP_NAME.getExtensions());
    return result;
  }

  @Override
  public String toString() {
    // The dialect prints under its display name.
    return getDisplayName();
  }
}
