package com.intellij.lang.javascript.modules;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which files inside node_modules are worth indexing, by name. The packages a project
 * depends on directly are indexed with their sources; of the typings roots only declarations are
 * indexed, and of the packages reached through other packages only their typings.
 */
public final class NodeModulesIndexableFileNamesProvider {
  public enum DependencyKind {
    /**
     * A package the project depends on directly.
     */
    DIRECT,
    /**
     * A typings package (such as @types/x) the project depends on directly.
     */
    DIRECT_TYPINGS,
    /**
     * A typings package reached through another package.
     */
    INDIRECT_TYPINGS
  }

  private static final String PACKAGE_JSON = "package.json";
  private static final String[] SOURCE_EXTENSIONS = {".js", ".jsx", ".mjs", ".cjs", ".ts", ".tsx"};
  private static final String[] DECLARATION_EXTENSIONS = {".d.ts", ".d.mts", ".d.cts"};

  private NodeModulesIndexableFileNamesProvider() {
  }

  /**
   * package.json and declaration files pass for every kind. For example, index.d.ts passes for all
   * kinds, index.ts only for DIRECT and DIRECT_TYPINGS, and index.js only for DIRECT.
   */
  public static boolean isIndexableFileName(@NotNull CharSequence name, @NotNull DependencyKind kind) {
    // An exact match; a name that merely contains package.json does not count.
    if (StringUtil.equals(name, PACKAGE_JSON)) return true;
    if (endsWithAny(name, DECLARATION_EXTENSIONS)) return true;
    switch (kind) {
      case DIRECT:
        return endsWithAny(name, SOURCE_EXTENSIONS);
      case DIRECT_TYPINGS:
        // Typings packages may keep their declarations in plain .ts files.
        return StringUtil.endsWith(name, ".ts");
      default:
        // INDIRECT_TYPINGS gets only what the two checks above let through.
        return false;
    }
  }

  private static boolean endsWithAny(@NotNull CharSequence name, @NotNull String[] suffixes) {
    for (String suffix : suffixes) {
      if (StringUtil.endsWith(name, suffix)) return true;
    }
    return false;
  }
}
