package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.types.JSContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a doc comment: the tags that change how the documented element is typed and indexed.
 */
public interface JSDocCommentStub extends JSImplicitElementProviderStub<JSDocComment> {
  boolean hasInterfaceTag();

  boolean hasConstructsTag();

  boolean hasNamespaceTag();

  boolean isClassExplicitly();

  boolean hasAbstractTag();

  boolean hasConstTag();

  /**
   * Never null, so callers can compare against STATIC or INSTANCE without a null check.
   */
  @NotNull
  JSContext getJSContext();

  @NotNull
  JSDocComment.BrowserFamily getBrowserFamily();

  /**
   * Never null; JSGenericsIndex tests the comment's list for emptiness, so no parameters means an
   * empty list.
   */
  @NotNull
  List<String> getGenericParameters();

  @Nullable
  String getAlias();
}
