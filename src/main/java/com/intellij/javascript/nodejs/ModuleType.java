package com.intellij.javascript.nodejs;

/**
 * Where a required module was found.
 */
public enum ModuleType {
  /** a "node_modules" directory of the requiring file or of one of its ancestors */
  NODE_MODULES_DIR,
  /** a global folder: NODE_PATH folders, the global "node_modules" of the interpreter */
  GLOBAL_FOLDER,
  /** a resource root of the project */
  RESOURCE_ROOT,
  /** a path relative to a given directory */
  EXACT_PATH,
  /** a module built into Node.js, such as "fs" */
  CORE_MODULE
}
