/*
 * Stub index of id selectors keyed by id. For ID suffixes, CssIndexUtil.processAllSelectorSuffixes
 * walks every key of this index.
 */
package com.intellij.psi.css.impl.stubs.index;

import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Id selectors by id.
 */
public class CssIdIndex extends StringStubIndexExtension<CssSelectorSuffix> {
  /**
   * Index key named "css.id", shared by everything that reads or fills the index.
   */
  public static final StubIndexKey<String, CssSelectorSuffix> KEY = StubIndexKey.createIndexKey("css.id");

  @NotNull
  @Override
  public StubIndexKey<String, CssSelectorSuffix> getKey() {
    return KEY;
  }
}
