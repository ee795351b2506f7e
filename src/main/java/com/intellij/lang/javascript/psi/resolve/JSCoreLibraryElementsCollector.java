/*
 * Deduplicates declarations that share a qualified name across core library declaration files,
 * keeping one stored value for each logical element. Elements are keys in a map with custom
 * hashing and equality, which treat two declarations as the same element when their qualified
 * names match and they pass the similarity checks below. addElement either inserts a new key or
 * replaces the stored entry when the new declaration's file outranks the stored file under
 * useNewElements. getValue, getElements and getValues read the result, and isLibraryElement
 * applies a library-file test chosen once from the constructor's context.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptComparingUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectHashingStrategy;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCoreLibraryElementsCollector<T> {

  private static final String NASHORN_D_TS = "nashorn.d.ts";

  /**
   * True only for TypeScript fields, functions and variables; a null element yields false.
   */
  public static boolean canBeMerged(@Nullable PsiElement element) {
    return element instanceof TypeScriptField || element instanceof TypeScriptFunction || element instanceof TypeScriptVariable;
  }

  /**
   * Each value pairs the containing file name of the winning declaration with the caller's value;
   * the name is kept so later duplicates can be ranked against it.
   */
  private final Map<JSQualifiedNamedElement, Pair<String, T>> myElements = ContainerUtil.newTroveMap(new TObjectHashingStrategy<>() {

    @Override
    public int computeHashCode(JSQualifiedNamedElement object) {
      // Functions also hash on parameter count and type parameter count. For example, foo(a) and
      // foo(a, b) usually fall into different buckets before equals is consulted.
      if (object instanceof TypeScriptFunction) {
        int parameters = ((TypeScriptFunction)object).getParameters().length;
        TypeScriptTypeParameterList typeParameters = ((TypeScriptFunction)object).getTypeParameterList();
        int typeParametersLength = typeParameters == null ? 0 : typeParameters.getTypeParameters().length;
        return Objects.hash(object.getQualifiedName(), parameters, typeParametersLength);
      }
      return Objects.hash(object.getQualifiedName());
    }

    @Override
    public boolean equals(JSQualifiedNamedElement o1, JSQualifiedNamedElement o2) {
      // Identical elements match at once, before any name or similarity checks.
      if (o1.equals(o2)) return true;
      if (!Objects.equals(o1.getQualifiedName(), o2.getQualifiedName())) return false;
      if (o1 instanceof TypeScriptFunction && o2 instanceof TypeScriptFunction) {
        return TypeScriptComparingUtil.areFunctionsSimilar((TypeScriptFunction)o1, (TypeScriptFunction)o2);
      }
      if (o1 instanceof JSFieldVariable && o2 instanceof JSFieldVariable) {
        // A field or variable from browser.d.ts matches any same-named field or variable, so those
        // variants collapse into one entry.
        return TypeScriptComparingUtil.areVariablesSimilar((JSFieldVariable)o1, (JSFieldVariable)o2)
               || "browser.d.ts".equals(o1.getContainingFile().getName()) || "browser.d.ts".equals(o2.getContainingFile().getName());
      }
      // Same-named elements of mixed or other kinds, such as a function and a variable, stay
      // separate entries.
      return false;
    }
  });
  /**
   * Decides whether an element's file counts as a library file, based on the context's dialect.
   */
  @NotNull
  private final Condition<PsiElement> myLibraryCondition;

  @NotNull
  private static Condition<PsiElement> getIsLibraryFileCondition(@Nullable PsiElement context) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    // With no detectable dialect, or ECMAScript 4, no element is treated as a library element.
    if (holder == null || holder.isECMA4) {
      return Conditions.alwaysFalse();
    }
    else if (!holder.isTypeScript) {
      return JSCorePredefinedLibrariesProvider::isLibraryElement;
    } else {
    // The service is looked up once and captured by the returned condition.
    final TypeScriptLibraryProvider service = TypeScriptLibraryProvider.getService(context.getProject());
    return el -> service.isLibraryFile(PsiUtilCore.getVirtualFile(el));
    }
  }

  public JSCoreLibraryElementsCollector(@Nullable PsiElement context) {
    myLibraryCondition = getIsLibraryFileCondition(context);
  }

  public boolean isLibraryElement(@Nullable PsiElement element) {

    // canBeMerged runs first, so the library condition only ever sees fields, functions and
    // variables.
    return canBeMerged(element) && myLibraryCondition.value(element);
  }

  public @Nullable T getValue(@NotNull PsiElement key) {
    if (!(key instanceof JSQualifiedNamedElement)) {
      return null;
    }
    // The lookup uses the custom strategy, so a different but similar declaration finds the stored
    // entry.
    Pair<String, T> pair = myElements.get(key);
    // Yields null when no entry exists.
    return Pair.getSecond(pair);
  }

  public @NotNull Collection<JSQualifiedNamedElement> getElements() {
    // One key per group of equivalent declarations: the declaration that currently wins.
    return myElements.keySet();
  }

  public @NotNull Collection<T> getValues() {
    // The values are collected into a set, so an equal value stored for several elements appears
    // once.
    return myElements.values().stream().map(el -> el.getSecond()).collect(Collectors.toSet());
  }



  /**
   * Registers uniqueness of elements array.
   *
   * @param element element to add to uniq set and register its types to combine union at the end
   * @return true if type corresponding to the <code>element</code> needs to be registered or
   * false if element was already registered and its type were registered.
   */
  public boolean addElement(@Nullable PsiElement element, @Nullable T valueToStore) {
    if (!(element instanceof JSQualifiedNamedElement)) {
      return false;
    }
    final JSQualifiedNamedElement newElement = (JSQualifiedNamedElement)element;

    Pair<String, T> value = myElements.get(element);
    // Recorded so that later duplicates can be ranked against this file.
    String newFileName = newElement.getContainingFile().getName();
    if (value == null) {
      myElements.put(newElement, Pair.create(newFileName, valueToStore));
      return true;
    } else {
      String storedFileName = value.first;
      if (useNewElements(newFileName, storedFileName)) {
        // We need to replace
        // It's hard to replace key in collection without removing it first.
        myElements.remove(newElement);
        // The stored file name is updated too, so later duplicates are ranked against the new
        // file.
        myElements.put(newElement, Pair.create(newFileName, valueToStore));
        return true;
      } else {
        // The existing entry is kept, and false tells the caller that its value was not
        // registered.
        return false;
      }
    }
  }


  /**
   * Precedence is browser.d.ts, then nashorn.d.ts, flow.utilities.d.ts and es2019decorators.d.ts,
   * then lexicographic order. For example, a new lib.d.ts against a stored lib.es5.d.ts compares
   * 'd' < 'e', so the new element wins.
   */
  private static boolean useNewElements(@NotNull String newFileName, @NotNull String storedFileName) {
    // declarations from browser.d.ts take precedence
    if ("browser.d.ts".equals(newFileName)) {
      return true;
    }
    if ("browser.d.ts".equals(storedFileName)) {
      return false;
    }
    // then declarations from nashorn.d.ts
    if (NASHORN_D_TS.equals(newFileName)) {
      return true;
    }
    if (NASHORN_D_TS.equals(storedFileName)) {
      return false;
    }
    if ("flow.utilities.d.ts".equals(newFileName)) {
      return true;
    }
    if ("flow.utilities.d.ts".equals(storedFileName)) {
      return false;
    }
    if ("es2019decorators.d.ts".equals(newFileName)) {
      return true;
    }
    if ("es2019decorators.d.ts".equals(storedFileName)) {
      return false;
    }
    // Equal names return true, so a later duplicate from the same file replaces the earlier one.
    return newFileName.compareTo(storedFileName) <= 0;
  }
}
