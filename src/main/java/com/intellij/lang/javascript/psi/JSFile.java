package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file as a tree element and as a scope of execution, with what is known about its module kind.
 */
public interface JSFile extends JSExecutionScope, PsiFile, JSElement {
  @NotNull
  JSSourceElement[] getStatements();

  @NotNull
  ModuleStatus getModuleStatus();

  boolean isCommonJSModule();

  boolean hasES6Syntax();

  @Nullable
  JSType getExportsInnerAlias();

  boolean referencesImportInDefaultExport();

  @NotNull
  Set<String> getReferencedPaths();

  boolean isPredefined();

  boolean isMinified();

  boolean isTestFile();

  @Nullable
  JSTestFileType getTestFileType();

  boolean hasFlowFlag();

  /**
   * The kind of module the file is.
   */
  enum ModuleStatus {
    /**
     * MAYBE_COMMONJS stays outside isStrictlyModule, so code that needs a sure module must not
     * treat it as one.
     */
    NONE, ES6, COMMONJS, MAYBE_COMMONJS;

    /**
     * Whether the file surely is a module, with ES6 imports and exports or CommonJS exports, so that
     * its top-level names are not global.
     */
    public boolean isStrictlyModule() {
      return this == ES6 || this == COMMONJS;
    }
  }
}
