package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Elements by the keys of the user strings their indexing data carries.
 */
public class JSCustomStringIndex extends StringStubIndexExtension<PsiElement> {
  /**
   * Elements are plain PsiElements, not JSElements, so callers must cast or filter what they get
   * back.
   */
  public static final StubIndexKey<String, PsiElement> KEY = StubIndexKey.createIndexKey("js.custom.string");

  @NotNull
  @Override
  public StubIndexKey<String, PsiElement> getKey() {
    return KEY;
  }
}
