/*
 * Reads a documentation comment through its tags and the facts drawn from them: declared types,
 * names, namespace, access, static or instance context, template names, properties, typedefs,
 * parameter defaults, flags for single tags and a browser family. It is a stub-based element tied
 * to JSDocCommentStub, a comment and an injection host.
 */
package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.StubBasedPsiElement;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A documentation comment with its tags.
 */
public interface JSDocComment extends PsiComment, JSImplicitElementProvider, PsiLanguageInjectionHost, StubBasedPsiElement<JSDocCommentStub> {
  /**
   * Never null; a comment without tags gives an empty array, not null.
   */
  @NotNull
  JSDocTag[] getTags();

  @Nullable
  String getType();

  @Nullable
  String getReturnType();

  @Nullable
  String getThisType();

  @Nullable
  String getEnumType();

  @Nullable
  String getExplicitName();

  @Nullable
  String getAlias();

  @Nullable
  JSQualifiedName getNamespace();

  boolean isNamespaceExplicitlyDeclared();

  @Nullable
  JSAttributeList.AccessType getAccessType();

  @NotNull
  JSContext getJSContext();

  @NotNull
  List<String> getGenericParameters();

  @Nullable
  Map<JSQualifiedName, String> getProperties();

  @NotNull
  List<Pair<String, String>> getTypedefs();

  /**
   * Keyed by qualified name, so dotted option members such as opts.size can have their own
   * defaults.
   */
  @Nullable
  String getDefaultValue(@NotNull JSQualifiedName parameterName);

  /**
   * The name of the class a tag like @lends or @memberOf applies the comment to.
   */
  @Nullable
  String findNameOfClassAppliedTo();

  boolean isClassExplicitly();

  boolean hasInterfaceTag();

  boolean hasDeprecatedTag();

  boolean hasConstructsTag();

  boolean hasNamespaceTag();

  boolean hasAbstractTag();

  boolean hasConstTag();

  boolean hasInstanceTag();

  @NotNull
  BrowserFamily getBrowserFamily();

  /**
   * The browsers a comment says its code is for.
   */
  enum BrowserFamily {
    ANY, IE, GECKO, OPERA
  }
}
