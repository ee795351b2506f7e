/*
 * Pairs a resolved PSI element with an optional status that records the import used, a problem
 * message key and a type substitutor, and adds static helpers that pick, filter and transform
 * arrays of results. A result counts as valid exactly when it has no status or its status has no
 * problem key, and resolveAny, resolve and toElements all rely on that test. The string constants
 * are keys in the JavaScript message bundle, usable as problem keys. A shared sentinel result
 * marks the too-many-candidates case and is recognised by identity, not by content.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class JSResolveResult implements ResolveResult {

  @NonNls public static final String QUALIFIED_NAME_IS_NOT_IMPORTED = "javascript.qualified.name.is.not.imported.message";
  @NonNls public static final String ELEMENT_IS_NOT_ACCESSIBLE = "javascript.element.is.not.accessible.message";
  @NonNls public static final String PROTECTED_MEMBER_IS_NOT_ACCESSIBLE = "javascript.protected.member.is.not.accessible.message";
  @NonNls public static final String PROTECTED_CONSTRUCTOR_IS_NOT_ACCESSIBLE = "javascript.protected.constructor.is.not.accessible.message";
  @NonNls public static final String MEMBER_FROM_UNOPENED_NAMESPACE = "javascript.member.from.unopened.namespace.message";
  @NonNls public static final String PROPERTY_IS_READ_ONLY = "javascript.property.is.read.only.message";
  @NonNls public static final String PROPERTY_IS_WRITE_ONLY = "javascript.property.is.write.only.message";
  @NonNls public static final String PRIVATE_MEMBER_IS_NOT_ACCESSIBLE = "javascript.private.member.is.not.accessible.message";
  @NonNls public static final String PRIVATE_CONSTRUCTOR_IS_NOT_ACCESSIBLE = "javascript.private.constructor.is.not.accessible.message";

  @NonNls public static final String PUBLIC_MEMBER_IS_NOT_ACCESSIBLE_VIA_SHARP = "javascript.public.member.is.not.accessible.via.sharp.message";
  @NonNls public static final String PRIVATE_MEMBER_IS_NOT_ACCESSIBLE_WITHOUT_SHARP = "javascript.private.member.is.not.accessible.without.sharp.message";

  @NonNls public static final String JS_PRIVATE_MEMBER_IS_NOT_ACCESSIBLE = "javascript.jsdoc.private.member.is.not.accessible.message";
  @NonNls public static final String JS_PROTECTED_MEMBER_IS_NOT_ACCESSIBLE = "javascript.jsdoc.protected.member.is.not.accessible.message";
  @NonNls public static final String JS_NEED_TO_BE_EXPORTED = "javascript.element.need.to.be.exported";
  @NonNls public static final String JS_DEFAULT_INSTEAD_NAMED = "javascript.element.default.instead.named";
  @NonNls public static final String JS_NEED_TO_BE_IMPORTED = "javascript.element.need.to.be.imported";
  @NonNls public static final String TS_NEED_TO_BE_INCLUDED_TO_CONFIG = "javascript.element.need.to.be.included.to.config";
  @NonNls public static final String ES6_EXPORT_ONLY_MEMBER = "javascript.export.only.member";

  /**
   * Groups only the visibility-related problem keys; the static, instance and argument-mismatch
   * keys are not part of it.
   */
  public static final String[] INSUFFICIENT_VISIBILITY_PROBLEM_KEYS = new String[]{
    ELEMENT_IS_NOT_ACCESSIBLE, PRIVATE_MEMBER_IS_NOT_ACCESSIBLE, PRIVATE_CONSTRUCTOR_IS_NOT_ACCESSIBLE,
    PUBLIC_MEMBER_IS_NOT_ACCESSIBLE_VIA_SHARP, PRIVATE_MEMBER_IS_NOT_ACCESSIBLE_WITHOUT_SHARP, PROTECTED_MEMBER_IS_NOT_ACCESSIBLE,
    PROTECTED_CONSTRUCTOR_IS_NOT_ACCESSIBLE, JS_PRIVATE_MEMBER_IS_NOT_ACCESSIBLE, JS_PROTECTED_MEMBER_IS_NOT_ACCESSIBLE
  };

  @NonNls public static final String STATIC_MEMBER_INACCESSIBLE = "javascript.static.member.is.not.accessible.message";
  @NonNls public static final String INSTANCE_MEMBER_INACCESSIBLE = "javascript.instance.member.is.not.accessible.message";
  @NonNls public static final String ARGUMENT_TYPES_MISMATCH = "javascript.argument.types.mismatch";

  public static final Key<JSElement> IMPORT_KEY = Key.create("import.key");
  public static final Key<JSTypeSubstitutor> GENERICS = Key.create("ts.generics.resolve.state");

  @Nullable private final PsiElement myElement;
  /**
   * A null status stands for no import, no problem and no substitutor, so such a result is always
   * valid.
   */
  @Nullable private final JSResolveStatus myStatus;

  public JSResolveResult(@Nullable PsiElement element) {
    this(element, (JSResolveStatus)null);
  }

  public JSResolveResult(@Nullable final PsiElement element, @Nullable JSElement importUsed, @Nullable @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String resolveProblemKey) {
    // A status is created only when an import or a problem key is given, so a bare element keeps a
    // null status; the substitutor is always null on this path.
    this(element, importUsed == null && resolveProblemKey == null ? null : new JSResolveStatus(importUsed, resolveProblemKey, null));
  }

  public JSResolveResult(@Nullable PsiElement element, @Nullable JSResolveStatus status) {
    myElement = element;
    myStatus = status;
  }

  @Nullable
  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @Nullable
  public JSTypeSubstitutor getTypeSubstitutor() {
    return myStatus != null ? myStatus.getSubstitutor() : null;
  }

  @Override
  public boolean isValidResult() {
    // Only a problem key makes a result invalid; a result carrying just an import or a substitutor
    // stays valid.
    return myStatus == null || myStatus.myResolveProblem == null;
  }

  @Nullable
  public JSImportStatement getActionScriptImport() {
    JSElement importElement = getImportElement();
    // Returns null both when there is no import and when the import is an ES6 declaration part
    // instead.
    return importElement instanceof JSImportStatement ? (JSImportStatement)importElement : null;
  }

  @Nullable
  public JSResolveStatus getStatus() {
    return myStatus;
  }

  @Nullable
  private JSElement getImportElement() {
    return myStatus == null ? null : myStatus.myImportUsed;
  }

  @Nullable
  public ES6ImportExportDeclarationPart getES6Import() {
    JSElement importElement = getImportElement();
    return importElement instanceof ES6ImportExportDeclarationPart ? (ES6ImportExportDeclarationPart)importElement : null;
  }

  @Nullable
  public String getResolveProblemKey() {
    return myStatus != null ? myStatus.myResolveProblem : null;
  }

  @Nullable
  public static PsiElement resolveAny(@NotNull ResolveResult[] results) {
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      // The first result that is valid and has a non-null element wins; for example [invalid A,
      // valid B] gives B.
      if (result.isValidResult() && element != null) return element;
    }
    // With no valid element, falls back to the first result's element even if it has a problem, so
    // [invalid A] gives A and an empty array gives null.
    return results.length > 0 ? results[0].getElement() : null;
  }

  public JSResolveResult copyWithImport(@Nullable JSElement importExpression) {
    // A null import leaves the result unchanged and returns this same instance.
    if (importExpression == null) return this;
    // Without a status the copy gets an import-only status, which is still valid.
    if (myStatus == null) return new JSResolveResult(getElement(), importExpression, null);
    // The problem key and substitutor are carried over; only the import is replaced.
    JSResolveStatus status = new JSResolveStatus(importExpression, myStatus.myResolveProblem, myStatus.getSubstitutor());
    return new JSResolveResult(getElement(), status);
  }

  @Nullable
  public static PsiElement resolve(@NotNull ResolveResult[] results) {
    // Only a single valid result resolves: two results, even both valid, give null, as does the
    // too-many-candidates sentinel because its element is null.
    return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
  }

  @NotNull
  public static List<PsiElement> toElements(@Nullable ResolveResult[] results, boolean ignoreInvalid) {
    // Null and empty input both yield an empty list from ContainerUtil instead of a new ArrayList.
    if (results == null || results.length == 0) {
      return ContainerUtil.emptyList();
    }
    List<PsiElement> elements = new ArrayList<>(results.length);
    for (ResolveResult result : results) {
      // When ignoreInvalid is false, results with a problem key still contribute their elements;
      // null elements are dropped either way.
      if (ignoreInvalid && !result.isValidResult()) {
        continue;
      }
      final PsiElement element = result.getElement();
      if (element != null) {
        elements.add(element);
      }
    }
    return elements;
  }

  @NotNull
  public static Collection<PsiElement> resolveReference(@NotNull PsiPolyVariantReference reference) {
    ResolveResult[] results = reference.multiResolve(false);
    // Goes through the one-argument overload, so invalid results are filtered out.
    return toElements(results);
  }

  @NotNull
  public static List<PsiElement> toElements(@Nullable ResolveResult[] results) {
    return toElements(results, true);
  }

  public static ResolveResult[] toResolveResults(@NotNull Collection<? extends PsiElement> elements) {
    // Each element is wrapped with a null status, so every produced result is valid.
    return elements.stream().map(JSResolveResult::new).toArray(ResolveResult[]::new);
  }

  @NotNull
  public static ResolveResult[] transformElements(@NotNull ResolveResult[] results, @NotNull Function<? super PsiElement, ? extends PsiElement> transform) {
    final ResolveResult[] newResults = new ResolveResult[results.length];
    for (int i = 0; i < results.length; i++) {
      // Only JSResolveResult entries get their element transformed, keeping their status; any
      // other ResolveResult is copied as is, untransformed. A transform returning null leaves that
      // entry with a null element.
      newResults[i] = results[i] instanceof JSResolveResult
                      ? new JSResolveResult(transform.apply(results[i].getElement()), ((JSResolveResult)results[i]).getStatus())
                      : results[i];
    }
    return newResults;
  }

  @Override
  public String toString() {
    return "JSResolveResult{" +
           "myElement=" + myElement +
           ", myImportUsed=" + getImportElement() +
           ", myResolveProblemKey='" + getResolveProblemKey() + '\'' +
           '}';
  }

  /**
   * Has a null element and a null status, so it counts as valid; the identity check below is what
   * tells it apart from any other null-element result.
   */
  private static final ResolveResult TOO_MANY_CANDIDATES = new JSResolveResult((PsiElement)null);
  private static final ResolveResult[] TOO_MANY_CANDIDATES_ARRAY = new ResolveResult[] {TOO_MANY_CANDIDATES};

  @NotNull
  public static ResolveResult[] tooManyCandidatesResult() {
    return TOO_MANY_CANDIDATES_ARRAY;
  }

  public static boolean isTooManyCandidatesResult(@Nullable ResolveResult[] results) {
    // Matches any array of length one holding this exact instance, not only the shared array
    // returned above.
    return results != null && results.length == 1 && results[0] == TOO_MANY_CANDIDATES;
  }
}
