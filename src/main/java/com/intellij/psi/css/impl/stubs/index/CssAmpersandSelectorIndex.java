package com.intellij.psi.css.impl.stubs.index;

import com.intellij.psi.css.CssSelector;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Nested selectors that refer to their parent selectors through '&amp;', under the single key "&amp;".
 */
public class CssAmpersandSelectorIndex extends StringStubIndexExtension<CssSelector> {
  public static final StubIndexKey<String, CssSelector> KEY = StubIndexKey.createIndexKey("css.ampersand.selector");
  /**
   * Every '&' selector is filed under this one key. The selector type does not store it and
   * re-creates it on read.
   */
  @NonNls public static final String AMPERSAND_KEY = "&";

  @NotNull
  @Override
  public StubIndexKey<String, CssSelector> getKey() {
    return KEY;
  }
}
