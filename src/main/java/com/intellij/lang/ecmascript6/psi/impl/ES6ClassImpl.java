/*
 * Base PSI for ES6 classes, reading children and flags from the stub when available and from the
 * tree otherwise. Indexing data is built by threading one value through every
 * FrameworkIndexingHandler extension in turn. The class-or-interface kind is taken from the stub
 * first, then optionally from JSDoc. The namespace is held in a per-element CachedValuesManager
 * cache.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSIndexingDataHolder;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSImplicitElementProviderImpl;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.CachedValuesManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ClassImpl extends JSClassBase<ES6ClassStub> implements ES6Class, JSIndexingDataHolder {
  public ES6ClassImpl(ASTNode node) {
    super(node);
  }

  public ES6ClassImpl(ES6ClassStub stub, ES6ClassElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public boolean isInterface() {
    // This is always false, even when isClassOrInterface reports INTERFACE through JSDoc.
    return false;
  }

  @Override
  public JSReferenceList getExtendsList() {
    // getStubOrPsiChild lets the extends list be read from the stub without parsing.
    return getStubOrPsiChild(JSStubElementTypes.ES6_EXTENDS_LIST);
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    return JSUseScopeProvider.findUseScope(this);
  }

  @Override
  @Nullable
  public JSElementIndexingData getIndexingData() {
    // The public getter goes through JSImplicitElementProviderImpl; calculateIndexingData below is
    // the method that actually builds the data.
    return JSImplicitElementProviderImpl.getIndexingData(this);
  }

  @Override
  @Nullable
  public JSElementIndexingData calculateIndexingData() {
    JSElementIndexingDataImpl indexingData = null;
    // Handlers are chained: each gets the result of the previous one, starting from null. With
    // handlers A and B the result is B.processClass(this, A.processClass(this, null)), and it
    // stays null if there are no extensions.
    for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(this)) {
      indexingData = indexingHandler.processClass(this, indexingData);
    }
    return indexingData;
  }

  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    final ES6ClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isClassOrInterface();
    }
    else if (!useTypesFromJSDoc()) {
      return ClassOrInterface.CLASS;
    }
    else {
      ClassOrInterface classOrInterface = JSDocumentationUtils.isClassOrInterface(this);
      // Only INTERFACE is kept from JSDoc; every other result maps to CLASS.
      return classOrInterface == ClassOrInterface.INTERFACE ? classOrInterface : ClassOrInterface.CLASS;
    }
  }

  @NotNull
  @Override
  public JSNamespace getJSNamespace() {
    // NAMESPACE_PROVIDER computes the value with this element as its parameter, and it is stored
    // under NAMESPACE_PROVIDER_KEY on this element.
    return CachedValuesManager.getManager(getProject())
                         .getParameterizedCachedValue(this, NAMESPACE_PROVIDER_KEY, NAMESPACE_PROVIDER, false, this);
  }
}
