package com.intellij.javascript;

import com.intellij.psi.PsiReference;

/**
 * A reference to a module, with the priority of the way it resolves: when several references of a module path
 * resolve, only the targets of the references with the highest weight are used.
 */
public interface JSModuleBaseReference extends PsiReference {

  /**
   * References that do not override this weigh 10, the same as DEFAULT and TYPES_IN_JS, so their
   * targets are kept alongside those.
   */
  default int getWeight() {
    return ModuleTypes.DEFAULT.weight();
  }

  /**
   * The ways a module path resolves, with their priorities.
   */
  enum ModuleTypes {
    /** a module named in a JSDoc comment */
    JSDOC_MODULE(0),
    /** an ambient module declaration with a wildcard, such as {@code declare module "*.css"} */
    TS_PATTERN_MODULE(5),
    /** a file or a package of node_modules, resolved the usual way */
    DEFAULT(10),
    /** the typings of a package, for JavaScript code */
    TYPES_IN_JS(10),
    /** a path mapped by the configuration (tsconfig.json "paths", webpack aliases ...) */
    PATH_MAPPING(20),
    /** an ambient module declaration, such as {@code declare module "fs"} */
    TS_MODULE(30);

    /**
     * Weights are compared by value, not by ordinal, and equal weights tie. DEFAULT and
     * TYPES_IN_JS both weigh 10, so when they are the highest, the targets of both are used.
     */
    private final int myWeight;

    ModuleTypes(int weight) {
      myWeight = weight;
    }

    public int weight() {
      return myWeight;
    }
  }
}
