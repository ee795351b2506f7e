package com.intellij.lang.javascript.ui;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which node module a name (a path or url of a file) lies in.
 */
public final class NodeModuleNamesUtil {
  private static final String NODE_MODULES = "node_modules/";

  private NodeModuleNamesUtil() {
  }

  /**
   * The name of the innermost node module that holds the given path, e.g. {@code lodash} for
   * {@code /p/node_modules/lodash/fp/map.js} or {@code @types/node} for a file under a scoped package;
   * null when the path is not inside a node_modules folder.
   */
  @Nullable
  public static String getModule(@Nullable String name) {
    if (StringUtil.isEmpty(name)) return null;
    String path = name.replace('\\', '/');
    int index = path.lastIndexOf(NODE_MODULES);
    // lastIndexOf picks the innermost folder, and the match must start the path or follow a slash.
    // For example, "/p/node_modules/a/node_modules/b/c.js" gives "b", while
    // "/p/my_node_modules/b/c.js" gives null.
    if (index < 0 || (index > 0 && path.charAt(index - 1) != '/')) return null;
    int start = index + NODE_MODULES.length();
    int end = path.indexOf('/', start);
    // When end equals start (as in "node_modules//x"), the segment is empty, so the scoped branch
    // is skipped and null is returned below.
    if (end > start && path.charAt(start) == '@') {
      // a scoped package takes two segments: @scope/name
      int scopedEnd = path.indexOf('/', end + 1);
      end = scopedEnd < 0 ? path.length() : scopedEnd;
    }
    else if (end < 0) {
      end = path.length();
    }
    String module = path.substring(start, end);
    // Returns null for a path ending in "node_modules/" (empty module) and for "node_modules/@s/"
    // (module "@s/" ends with a slash).
    return module.isEmpty() || module.endsWith("/") ? null : module;
  }
}
