package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiUtilCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overloads of TypeScript functions: consecutive declarations of one name (and one static-ness)
 * without bodies, optionally followed by the implementation with a body. An element only names its
 * neighbours that may take part ({@link #doGetNextOverloadCandidate}); the chain is worked out
 * here.
 */
public interface TypeScriptOverloadsMixin extends TypeScriptFunction {
  /**
   * The next element that could belong to the same overload chain, or null.
   */
  @Nullable
  TypeScriptOverloadsMixin doGetNextOverloadCandidate();

  /**
   * The previous element that could belong to the same overload chain, or null.
   */
  @Nullable
  TypeScriptOverloadsMixin doGetPrevOverloadCandidate();

  @Override
  default boolean isOverloadDeclaration() {
    return isOverloadDeclaration(this);
  }

  @Override
  default boolean isOverloadImplementation() {
    return isOverloadImplementation(this);
  }

  @Override
  @Nullable
  default TypeScriptFunction getNextOverloadOrImplementation() {
    return getNextOverloadOrImplementation(this);
  }

  @Override
  @NotNull
  default List<TypeScriptFunction> getOverloadDeclarations() {
    return getOverloadDeclarations(this);
  }

  /**
   * A declaration without a body that has another declaration or the implementation next to it.
   */
  static boolean isOverloadDeclaration(@NotNull final TypeScriptOverloadsMixin function) {
    // A function with a body is never a declaration.
    if (function.getBlock() != null) return false;
    // A bodiless function with no same-group neighbour is a plain declaration, not an overload. In
    // {@code f(a); f(a, b); f(x) \{\}} the first two are overloads.
    return getNextOverloadOrImplementation(function) != null || getPrevDeclaration(function) != null;
  }

  /**
   * A function with a body preceded by declarations of its overloads.
   */
  static boolean isOverloadImplementation(@NotNull final TypeScriptOverloadsMixin function) {
    // Needs a bodiless function of the same group right before it.
    return function.getBlock() != null && getPrevDeclaration(function) != null;
  }

  /**
   * The next member of the chain (a declaration or the implementation) after a declaration.
   */
  @Nullable
  static TypeScriptFunction getNextOverloadOrImplementation(@NotNull final TypeScriptOverloadsMixin function) {
    // A body ends the chain, so an implementation has no next member.
    if (function.getBlock() != null) return null;
    final TypeScriptOverloadsMixin next = function.doGetNextOverloadCandidate();
    // The next member may be another declaration or the implementation.
    return next != null && isSameOverloadGroup(function, next) ? next : null;
  }

  /**
   * The declarations before the element in the chain, in the order they are written.
   */
  @NotNull
  static List<TypeScriptFunction> getOverloadDeclarations(@NotNull final TypeScriptOverloadsMixin function) {
    final List<TypeScriptFunction> result = new ArrayList<>();
    // Walks back while the previous element is bodiless and in the same group. It stops at a body
    // or at another name.
    for (TypeScriptOverloadsMixin prev = getPrevDeclaration(function); prev != null; prev = getPrevDeclaration(prev)) {
      result.add(prev);
    }
    // Collected nearest first and reversed, so {@code f(); f(x); f(x) \{\}} gives [f(), f(x)].
    Collections.reverse(result);
    return result;
  }

  @Nullable
  static TypeScriptOverloadsMixin getPrevDeclaration(@NotNull final TypeScriptOverloadsMixin function) {
    final TypeScriptOverloadsMixin prev = function.doGetPrevOverloadCandidate();
    // A previous implementation with a body ends the chain.
    return prev != null && prev.getBlock() == null && isSameOverloadGroup(function, prev) ? prev : null;
  }

  static boolean isSameOverloadGroup(@NotNull final TypeScriptFunction first, @NotNull final TypeScriptFunction second) {
    final String name = first.getName();
    // A function without a name never groups. A static method and an instance method of one name
    // form separate chains.
    return name != null && Comparing.equal(name, second.getName()) && isStatic(first) == isStatic(second);
  }

  static boolean isStatic(@NotNull final TypeScriptFunction function) {
    final JSAttributeList attributeList = function.getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
  }

  /**
   * The source element written right after (or before) the element, skipping white space,
   * comments and semicolons; read from the stubs when there are any. Null when something else is
   * next.
   */
  @Nullable
  static JSSourceElement getSourceElementStubSafely(@NotNull final PsiElement element, final boolean forward) {
    if (element instanceof StubBasedPsiElementBase) {
      final StubElement<?> stub = ((StubBasedPsiElementBase<?>)element).getStub();
      final StubElement<?> parentStub = stub != null ? stub.getParentStub() : null;
      // Stubs hold no white space or comments, so the adjacent stub sibling is already the written
      // neighbour.
      if (parentStub != null) {
        final List<StubElement> siblings = parentStub.getChildrenStubs();
        final int index = siblings.indexOf(stub) + (forward ? 1 : -1);
        // Before the first sibling or after the last one there is no neighbour.
        if (index < 0 || index >= siblings.size()) return null;
        final PsiElement sibling = siblings.get(index).getPsi();
        return sibling instanceof JSSourceElement ? (JSSourceElement)sibling : null;
      }
    }
    PsiElement sibling = forward ? element.getNextSibling() : element.getPrevSibling();
    // Skipping these keeps {@code f(); // note} followed by {@code f(x);} adjacent.
    while (sibling instanceof PsiWhiteSpace || sibling instanceof PsiComment ||
           PsiUtilCore.getElementType(sibling) == JSTokenTypes.SEMICOLON) {
      sibling = forward ? sibling.getNextSibling() : sibling.getPrevSibling();
    }
    return sibling instanceof JSSourceElement ? (JSSourceElement)sibling : null;
  }
}
