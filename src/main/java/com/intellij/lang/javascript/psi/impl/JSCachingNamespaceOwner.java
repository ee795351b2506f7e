/*
 * Works out and caches the namespace of a named JavaScript symbol: its qualified name plus
 * strictness and locality flags. NAMESPACE_PROVIDER_KEY names a cache slot, and NAMESPACE_PROVIDER
 * fills it. The provider reads the namespace from the green stub if one exists, otherwise it calls
 * calculateSymbolNamespace, and it keeps the result until the containing file changes.
 * calculateSymbolNamespace prefers a namespace declared in JSDoc. Failing that, it joins the
 * parent namespace with the element's name prefix and sets the flags from the enclosing scope.
 * Implementers supply useTypesFromJSDoc, which gates JSDoc for both the namespace lookup and the
 * symbol context.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public interface JSCachingNamespaceOwner extends JSNamedElement {
  Key<ParameterizedCachedValue<JSNamespace, JSCachingNamespaceOwner>> NAMESPACE_PROVIDER_KEY = Key.create("js.symbol.namespace");
  ParameterizedCachedValueProvider<JSNamespace, JSCachingNamespaceOwner> NAMESPACE_PROVIDER = element -> {
    JSNamespace namespace;
    //noinspection unchecked
    JSQualifiedStub stub = (JSQualifiedStub)((StubBasedPsiElementBase)element).getGreenStub();
    if (stub != null) {
      namespace = stub.getJSNamespace();
    }
    else {
      namespace = element.calculateSymbolNamespace();
    }
    // Depending on the containing file means any edit to that file drops the cached namespace.
    return CachedValueProvider.Result.create(namespace, element.getContainingFile());
  };

  @NotNull
  default JSNamespace calculateSymbolNamespace() {
    final boolean useTypesFromJsDoc = useTypesFromJSDoc();

    // JSDoc is consulted only when JSDoc types are enabled and the element is not a member of a
    // class.
    final JSNamespace namespaceFromJSDoc = useTypesFromJsDoc && JSUtils.getMemberContainingClass(this) == null
                                           ? JSDocumentationUtils.getNamespaceFromJSDoc(this)
                                           : null;
    if (namespaceFromJSDoc != null) return namespaceFromJSDoc;
    JSQualifiedName prefix = JSPsiImplUtils.getPrefixFromName(this);
    JSNamespace parentNamespace = JSPsiImplUtils.getNamespaceFromParent(this);
    // The parent's qualified name is put in front of the element's own prefix to form the full
    // name.
    if (parentNamespace != null) prefix = JSQualifiedNameImpl.concat(parentNamespace.getQualifiedName(), prefix);

    boolean isStrict = parentNamespace != null && parentNamespace.isSourceStrict();
    PsiElement parentScope = PsiTreeUtil.getContextOfType(this, JSExecutionScope.class, JSClass.class);
    // && binds tighter than ||, so the symbol is local if it sits in a function, or if its parent
    // namespace exists and is local.
    boolean isLocal = parentScope instanceof JSFunction || parentNamespace != null && parentNamespace.isLocal();
    if (isLocal) {
      PsiComment comment = JSDocumentationUtils.findDocComment(this);
      if (comment instanceof JSDocComment) {
        // A doc comment that marks a class explicitly or gives an explicit name makes the symbol
        // non-local, even inside a function.
        isLocal = !((JSDocComment)comment).isClassExplicitly() && ((JSDocComment)comment).getExplicitName() == null;
      }
    }
    // A file, embedded content or function scope forces strictness. A class scope keeps whatever
    // strictness the parent namespace had.
    if (parentScope instanceof JSFile ||
        parentScope instanceof JSEmbeddedContent ||
        parentScope instanceof JSFunction) {
      isStrict = true;
    }

    return JSNamedTypeFactory.createNamespace(prefix, JSSymbolUtil.getContext(this, useTypesFromJsDoc), this, isStrict, true, isLocal);
  }

  /**
   * Also passed to JSSymbolUtil.getContext, so this one switch affects both the namespace and its
   * context.
   */
  boolean useTypesFromJSDoc();
}
