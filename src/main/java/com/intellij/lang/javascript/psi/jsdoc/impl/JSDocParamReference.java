/*
 * Links the parameter names written in a JSDoc tag to the parameters of the function the comment
 * documents. createReferences asks for the tag's name ranges and turns the first into an
 * unqualified reference that is resolved against the function's parameters. When that first name
 * resolves to a destructuring parameter, each further range becomes a reference qualified by the
 * one before it, and resolves as a property of the destructured object. Renaming rewrites the tag
 * text through its element manipulator and then updates the stored tag and range, so those two
 * fields change while the qualifier chain stays fixed.
 */
package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDocParamReference implements PsiReference,EmptyResolveMessageProvider {
  @NotNull private JSDocTag myJSDocTag;
  /**
   * Offsets are relative to the start of the tag's text; getCanonicalText cuts the name out of the
   * tag text with this range.
   */
  @NotNull private TextRange myRangeInElement;
  /**
   * Null for the first name in the tag; otherwise it is the reference to the name segment just
   * before this one.
   */
  @Nullable private final JSDocParamReference myQualifier;

  private JSDocParamReference(@NotNull JSDocTag elt, @NotNull TextRange rangeInElement, @Nullable JSDocParamReference qualifier) {
    myJSDocTag = elt;
    myRangeInElement = rangeInElement;
    myQualifier = qualifier;
  }

  @NotNull
  public PsiElement getElement() {
    return myJSDocTag;
  }

  @NotNull
  public TextRange getRangeInElement() {
    return myRangeInElement;
  }

  @NotNull
  public String getCanonicalText() {
    // Example: for tag text "@param opts" with range start 7 and length 4, substring(7, 11) yields
    // "opts".
    String text = myJSDocTag.getText();
    int offsetInText = myRangeInElement.getStartOffset();
    return text.substring(offsetInText, offsetInText + myRangeInElement.getLength());
  }

  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    ElementManipulator<JSDocTag> manipulator = ElementManipulators.getManipulator(myJSDocTag);
    // The manipulator may return a different tag element, so it is stored to keep later calls
    // pointing at the updated tree.
    myJSDocTag = manipulator.handleContentChange(myJSDocTag, myRangeInElement, newElementName);
    // The start stays the same and the length follows the new name: renaming "opts" at offset 7 to
    // "options" gives the range 7 to 14.
    myRangeInElement = TextRange.from(myRangeInElement.getStartOffset(), newElementName.length());
    return myJSDocTag;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return null;
  }

  public boolean isReferenceTo(@NotNull PsiElement element) {
    return element.isEquivalentTo(resolve());
  }

  private JSParameterList findParameterList() {
    JSDocComment docComment = getDocComment();
    return findParameterList(docComment);
  }

  @Nullable
  public static JSParameterList findParameterList(@NotNull final JSDocComment docComment) {
    // Returns null when the comment is not attached to a function.
    JSFunction function = JSDocumentationUtils.findFunctionAppliedTo(docComment);
    return function != null ? function.getParameterList():null;
  }

  public PsiElement resolve() {
    // A qualified segment resolves only if its qualifier resolved to a destructuring parameter, or
    // to a destructuring property whose destructuring element is then used.
    if (myQualifier != null) {
      final PsiElement qualifierResolve = myQualifier.resolve();
      final PsiElement destructuringElement = qualifierResolve instanceof JSDestructuringParameter
                                              ? qualifierResolve
                                              : qualifierResolve instanceof JSDestructuringProperty
                                                ? ((JSDestructuringProperty)qualifierResolve).getDestructuringElement()
                                                : null;
      if (destructuringElement instanceof JSDestructuringElement) {
        JSDestructuringContainer target = ((JSDestructuringElement)destructuringElement).getTarget();
        if (target instanceof JSDestructuringObject) {
          // Looks this segment's text up as a property of the object pattern; any other kind of
          // pattern target gives null.
          return ((JSDestructuringObject)target).findProperty(getCanonicalText());
        }
      }
      return null;
    }
    JSDocComment docComment = getDocComment();
    JSFunction function = JSDocumentationUtils.findFunctionAppliedTo(docComment);
    if (function != null) {
      String name = getCanonicalText();
      // "arguments" resolves to the tag itself, so it is never reported as unresolved.
      if ("arguments".equals(name)) return getElement();

      // getTagToParameterMap fills tagNames with key-to-name pairs, and the matched tags use the
      // same keys for parameter list elements; HashMap order decides which matching key is tried
      // first.
      Map<Integer, String> tagNames = new HashMap<Integer, String>();
      JSDocumentationUtils.JSTagToParameterMap tagToParameters =
        JSDocumentationUtils.getTagToParameterMap(docComment, function, tagNames);

      for (Map.Entry<Integer, String> entry : tagNames.entrySet()) {
        if (name.equals(entry.getValue())) {
          JSParameterListElement element = tagToParameters.getMatchedTags().get(entry.getKey());
          if (element != null) return element;
        }
      }

      // As a fallback, matches plain parameter variables by name, taking the first one found.
      JSParameter[] parameters = function.getParameterVariables();
      for (JSParameter parameter : parameters) {
        if (name.equals(parameter.getName())) return parameter;
      }
    }
    return null;
  }

  @NotNull
  private JSDocComment getDocComment() {
    JSDocComment docComment = PsiTreeUtil.getParentOfType(myJSDocTag, JSDocComment.class);
    // Every tag handled here must sit inside a doc comment.
    assert docComment != null;
    return docComment;
  }

  public boolean isSoft() {
    // With no function parameter list to check against, an unresolved name is not reported as an
    // error.
    return findParameterList() == null;
  }

  @Override
  @NotNull
  public String getUnresolvedMessagePattern() {
    return JSBundle.message("js.comment.matches.signature.inspection.problem2",getCanonicalText());
  }

  @NotNull
  public static PsiReference[] createReferences(@NotNull JSDocTag docTag) {
    final List<TextRange> range = JSDocumentationUtils.getParameterNameRanges(docTag);
    // A tag without name ranges gets no references.
    if (range.isEmpty()) return PsiReference.EMPTY_ARRAY;

    TextRange firstRange = range.get(0);
    JSDocParamReference firstRef = new JSDocParamReference(docTag, firstRange, null);

    if (range.size() > 1) {
      // The first reference is resolved right away, because extra segments only get references
      // when it is a destructuring parameter.
      final PsiElement resolve = firstRef.resolve();

      if (resolve instanceof JSDestructuringParameter) {
        JSDocParamReference qualifier = firstRef;
        PsiReference[] result = new PsiReference[range.size()];
        result[0] = firstRef;
        for (int i = 1; i < range.size(); i++) {
          final TextRange textRange = range.get(i);
          // Each reference is qualified by the previous one: for "opts.a.b", "b" is qualified by
          // "a" and "a" by "opts".
          result[i] = qualifier = new JSDocParamReference(docTag, textRange, qualifier);
        }
        return result;
      }
    }

    // In every other case only the first name gets a reference, and later segments get none.
    return new PsiReference[] {firstRef};
  }
}
