/*
 * Static helpers for walking a stub tree: sibling lookup within the parent's children, finding the
 * root file's language, finding a first child by type, deciding global scope, and deciding whether
 * a node's parent gets a stub. Sibling lookup places a ListIterator just before the stub and then
 * steps forward or back. It finds that position by a binary search on stub ids when there are more
 * than ten children, or by an identity scan otherwise. isFromGlobalNamespace climbs parents until
 * a file, a TypeScript module directly under a JS file, or embedded content decides the scope.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StubTreeUtil {
  @Nullable
  public static StubElement getNextSibling(StubElement<?> stub) {
    // With no filter, any next sibling is accepted.
    return getNextSibling(stub, null);
  }

  @Nullable
  public static StubElement getNextSibling(StubElement<?> stub, @Nullable TokenSet filter) {
    final ListIterator<StubElement> iterator = getIteratorBeforeElement(stub);
    // The iterator sits before the stub, so this first next() returns the stub itself.
    iterator.next(); // skip this
    while (iterator.hasNext()) {
      final StubElement next = iterator.next();
      if (isAcceptable(filter, next)) {
        return next;
      }
    }
    return null;
  }

  @NotNull
  private static ListIterator<StubElement> getIteratorBeforeElement(@NotNull StubElement<?> stub) {
    // Precondition: the stub has a parent stub that lists it among its children.
    final StubElement<?> parentStub = stub.getParentStub();
    final List<StubElement> childrenStubs = parentStub.getChildrenStubs();
    if (areTooManyChildren(childrenStubs)) {
      // Correct only if the children are ordered by stub id. For example, with 11 children and the
      // stub at index 4, listIterator(4) makes next() return the stub.
      int index = Collections.binarySearch(childrenStubs, stub, Comparator.comparing(stubElement -> ((StubBase)stubElement).getStubId()));
      assert index >= 0 : "Can't find stub in it's parent children";
      return childrenStubs.listIterator(index);
    }
    final ListIterator<StubElement> iterator = childrenStubs.listIterator();
    while (iterator.hasNext()) {
      StubElement next = iterator.next();
      if (next == stub) {
        // Steps back so the iterator sits just before the stub, matching the binary-search branch.
        iterator.previous();
        return iterator;
      }
    }
    throw new AssertionError("Can't find stub in it's parent children");
  }

  private static boolean areTooManyChildren(List<StubElement> childrenStubs) {
    // Lists of 11 or more children use binary search; 10 or fewer use the linear scan.
    return childrenStubs.size() > 10;
  }

  private static boolean isAcceptable(@Nullable TokenSet filter, @NotNull StubElement child) {
    return filter == null || filter.contains(child.getStubType());
  }

  @Nullable
  public static StubElement getPrevSibling(final StubElement<?> stub) {
    final ListIterator<StubElement> iterator = getIteratorBeforeElement(stub);
    // Since the iterator sits before the stub, previous() gives the preceding sibling, or null
    // when the stub is first.
    return iterator.hasPrevious() ? iterator.previous() : null;
  }

  @Nullable
  public static Language getJSLanguage(@NotNull final StubElement<?> stub) {
    StubElement<?> currentStub = stub;
    while (currentStub.getParentStub() != null) {
      currentStub = currentStub.getParentStub();
    }
    // Only a JSFileStubImpl root yields a language; any other root gives null.
    if (currentStub instanceof JSFileStubImpl) {
      return ((JSFileStubImpl)currentStub).getLanguage();
    }
    return null;
  }

  @Nullable
  public static StubElement findChildStubByType(@NotNull final StubElement<?> parent, @NotNull TokenSet types) {
    final List<StubElement> children = parent.getChildrenStubs();
    for (StubElement child : children) {
      // Returns the first match in child order, or null if none matches.
      if (types.contains(child.getStubType())) return child;
    }
    return null;
  }

  // Walks up the parent stubs to decide whether the element belongs to the global scope
  public static boolean isFromGlobalNamespace(final StubElement startElement) {
    StubElement currentElement = startElement;
    StubElement topStub;
    while (true) {
      topStub = currentElement.getParentStub();
      if (topStub == null) {
        break;
      }
      // A file stub ends the walk. A JS file without cached data counts as global, as does one
      // whose module status is neither ES6 nor COMMONJS. Any other file stub is global.
      if (topStub instanceof PsiFileStub) {
        if (topStub instanceof JSFileStubImpl) {
          JSFileStubImpl fileStub = (JSFileStubImpl)topStub;
          final JSFileCachedData cachedData = fileStub.getCachedData();
          if (cachedData == null) {
            return true;
          }
          final JSFile.ModuleStatus moduleState = cachedData.getModuleStatus();
          return moduleState != JSFile.ModuleStatus.ES6 && moduleState != JSFile.ModuleStatus.COMMONJS;
        }
        return true;
      }
      else if (topStub instanceof TypeScriptModuleStub) {
        // A TypeScript module decides only when its parent is a JS file: it is global when its
        // name does not convert to external module text. Otherwise the walk continues upward.
        StubElement possibleFileElement = topStub.getParentStub();
        if (possibleFileElement instanceof JSFileStubImpl) {
          String namespaceName = ((TypeScriptModuleStub)topStub).getName();
          return TypeScriptUtil.convertToExternalModuleText(namespaceName) == null;
        }
      }
      else if (topStub instanceof JSEmbeddedContentStub) {
        final IStubElementType elementType = topStub.getStubType();
        // Embedded content is global unless its stub type is in MODULE_EMBEDDED_CONTENTS.
        return !JSExtendedLanguagesTokenSetProvider.MODULE_EMBEDDED_CONTENTS.contains(elementType);
      }
      currentElement = topStub;
    }
    // Reached when the climb runs out of parents before any container decides, including when
    // startElement has no parent.
    return true;
  }

  public static boolean checkParentStubShouldCreate(@NotNull final ASTNode node) {
    // Returns true if the parent's stub type wants a stub for it, or if the parent is a file
    // element. It returns false when there is no parent or the parent has any other type.
    final ASTNode treeParent = node.getTreeParent();
    if (treeParent != null) {
      final IElementType elementType = treeParent.getElementType();
      if (elementType instanceof IStubElementType) {
        return ((IStubElementType)elementType).shouldCreateStub(treeParent);
      }
      if (elementType instanceof JSFileElementType) {
        return true;
      }
    }
    return false;
  }
}
