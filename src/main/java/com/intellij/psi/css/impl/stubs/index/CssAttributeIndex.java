package com.intellij.psi.css.impl.stubs.index;

import com.intellij.psi.css.CssAttribute;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Attribute selectors by "element.attribute" ("*.attribute" when any element is selected), so markup
 * can offer the attributes its stylesheets style.
 */
public class CssAttributeIndex extends StringStubIndexExtension<CssAttribute> {
  /**
   * Keys look like "a.href", or "*.title" when any element is selected.
   */
  public static final StubIndexKey<String, CssAttribute> KEY = StubIndexKey.createIndexKey("css.attribute");

  @NotNull
  @Override
  public StubIndexKey<String, CssAttribute> getKey() {
    return KEY;
  }
}
