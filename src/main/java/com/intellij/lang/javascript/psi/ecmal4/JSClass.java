/*
 * Declares the common view of class-like declarations across dialects. Supertypes come through the
 * extends and implements reference lists, and members come through getFunctions and getFields. The
 * find methods narrow those members by name and kind. The default findFunctionsByNameAndKind scans
 * getFunctions linearly, so an implementation that indexes its functions can override it, as
 * JSClassBase does.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.ArrayFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class, an interface and the like in any dialect.
 */
public interface JSClass<T extends StubElement> extends JSMembersOwner, JSQualifiedNamedElement, JSAttributeListOwner, JSNamedElement, StubBasedPsiElement<T>, JSSourceElement {
  JSClass[] EMPTY_ARRAY = new JSClass[0];
  ArrayFactory<JSClass> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSClass[count];

  boolean isInterface();

  @Nullable
  JSReferenceList getExtendsList();

  @Nullable
  JSReferenceList getImplementsList();

  @NotNull
  JSClass[] getSuperClasses();

  @NotNull
  JSClass[] getSupers();

  @NotNull
  JSClass[] getImplementedInterfaces();

  @NotNull
  default Collection<JSClass> getImplicitlyDeclaredInterfaces() {
    return Collections.emptyList();
  }

  @NotNull
  JSFunction[] getFunctions();

  @NotNull
  JSField[] getFields();

  @Nullable
  JSFunction getConstructor();

  @Nullable
  JSFunction findFunctionByName(String functionName);

  @Nullable
  JSFunction findFunctionByNameAndKind(String name, JSFunction.FunctionKind kind);

  /**
   * The functions of the class with the name and the kind; a null name or kind matches any.
   */
  @NotNull
  default JSFunction[] findFunctionsByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind) {
    final List<JSFunction> result = new ArrayList<>();
    for (JSFunction function : getFunctions()) {
      // A null name or kind skips that test, so passing null for both returns every function. With
      // a non-null name, a function whose name is null never matches.
      if ((name == null || name.equals(function.getName())) && (kind == null || function.getKind() == kind)) {
        result.add(function);
      }
    }
    // For an empty result, toArray hands back the shared empty array itself instead of allocating
    // one.
    return result.toArray(JSFunction.EMPTY_ARRAY);
  }

  @Nullable
  JSField findFieldByName(String name);

  @NotNull
  JSType getJSType();

  @NotNull
  JSType getStaticJSType();
}
