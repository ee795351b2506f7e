/*
 * Holds Stylelint file-name constants and helpers that locate the working directory and the
 * candidate config files for a file being linted. The static block fills both name arrays once, at
 * class load, before any helper reads them.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.lang.javascript.linter.JSLinterConfigFileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StylelintUtil {
  public static final String PACKAGE_NAME = "stylelint";
  public static final String DEFAULT_CONFIG_PREFIX = ".stylelintrc";
  public static final String IGNORE_FILE = ".stylelintignore";
  private static final String CONFIG_JS_FILE_NAME = "stylelint.config.js";
  /**
   * The empty extension yields the bare ".stylelintrc".
   */
  private static final String[] CONFIG_EXTENSIONS = {"", ".js", ".yaml", ".yml", ".json"};
  public static final String[] CONFIG_FILE_NAMES = new String[1 + CONFIG_EXTENSIONS.length];
  public static final String[] CONFIG_FILE_NAMES_WITH_PACKAGE_JSON = new String[2 + CONFIG_EXTENSIONS.length];

  static {
    // This gives CONFIG_FILE_NAMES six entries: stylelint.config.js, then .stylelintrc with "",
    // .js, .yaml, .yml and .json. The package.json variant holds the same six, with package.json
    // added as the seventh.
    CONFIG_FILE_NAMES_WITH_PACKAGE_JSON[0] = CONFIG_FILE_NAMES[0] = CONFIG_JS_FILE_NAME;
    for (int i = 0; i < CONFIG_EXTENSIONS.length; i++) {
      CONFIG_FILE_NAMES_WITH_PACKAGE_JSON[1 + i] = CONFIG_FILE_NAMES[1 + i] = DEFAULT_CONFIG_PREFIX + CONFIG_EXTENSIONS[i];
    }
    CONFIG_FILE_NAMES_WITH_PACKAGE_JSON[CONFIG_FILE_NAMES_WITH_PACKAGE_JSON.length - 1] = "package.json";
  }

  @Nullable
  public static VirtualFile findWorkingDirectory(@NotNull VirtualFile fileToLint) {
    // The search starts at the file's parent, and a file with no parent yields null.
    fileToLint = fileToLint.getParent();
    if (fileToLint == null) {
      return null;
    }
    VirtualFile ignoreConfigFile = JSLinterConfigFileUtil.findFileUpToFileSystemRoot(fileToLint, IGNORE_FILE);
    VirtualFile fromIgnoreConfigFiles = ignoreConfigFile != null ? ignoreConfigFile.getParent() : null;
    // The nearest .stylelintignore up the tree wins; otherwise the file's own directory is used.
    // For example, /p/.stylelintignore with /p/src/a.css gives /p.
    return ObjectUtils.chooseNotNull(
      fromIgnoreConfigFiles,
      fileToLint
    );
  }

  @NotNull
  public static Collection<VirtualFile> getPossibleConfigs(@NotNull VirtualFile dir) {
    // package.json is included here, so every package.json up to the root comes back as a
    // candidate.
    return JSLinterConfigFileUtil.findAllFilesUpToFileSystemRoot(dir, CONFIG_FILE_NAMES_WITH_PACKAGE_JSON);
  }

  public static boolean isStylelintConfigFile(@NotNull VirtualFile file) {
    // This checks CONFIG_FILE_NAMES, which lacks package.json, so a package.json never counts as a
    // Stylelint config here.
    return file.isValid() && !file.isDirectory() && ArrayUtil.contains(file.getName(), CONFIG_FILE_NAMES);
  }
}
