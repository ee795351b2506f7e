/*
 * String-keyed stub index from a module name to the doc comments that declare it.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Doc comments by the module name of their @module tag.
 */
public class JSDocModulesIndex extends StringStubIndexExtension<JSDocComment> {
  /**
   * Lookups use this key, and the id string keeps this index apart from the other doc-comment
   * indexes.
   */
  public static final StubIndexKey<String, JSDocComment> KEY = StubIndexKey.createIndexKey("js.doc.modules");

  /**
   * Returns the shared constant so registration and lookups meet in one index.
   */
  @NotNull
  @Override
  public StubIndexKey<String, JSDocComment> getKey() {
    return KEY;
  }
}
