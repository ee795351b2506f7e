package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the module names of imports to files the way the compiler does under one configuration,
 * and knows which files it can import at all.
 */
public interface TypeScriptFileImportsResolver {
  /**
   * The extensions a TypeScript module name may leave out, in the order they are tried.
   */
  String[] TS_EXTENSIONS = {".ts", ".tsx", ".d.ts"};
  /**
   * The extensions of the JavaScript files a configuration with allowJs imports.
   */
  String[] JS_EXTENSIONS = {".js", ".jsx"};
  /**
   * TS_EXTENSIONS followed by JS_EXTENSIONS. A change to either array has to be made here too.
   */
  String[] TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER = {".ts", ".tsx", ".d.ts", ".js", ".jsx"};

  /**
   * Whether the name ends with a JavaScript extension, which an import of a TypeScript file may
   * carry in place of the file's own.
   */
  static boolean hasJsExtension(@NotNull String name) {
    // Case-sensitive suffix check: "./a.js" and "./a.jsx" match, "./a.json" and "./a.JS" do not.
    for (String extension : JS_EXTENSIONS) {
      if (name.endsWith(extension)) return true;
    }
    return false;
  }

  /**
   * The file a module name used in the context file refers to, or null.
   */
  @Nullable
  VirtualFile resolveFileModule(@NotNull String moduleName, @NotNull VirtualFile context);

  @NotNull
  String[] getExtensionsWithDot();

  /**
   * Passes every file of the scope that can be imported to the processor.
   */
  void processAllFilesInScope(@NotNull GlobalSearchScope includeScope, Processor<VirtualFile> processor);
}
