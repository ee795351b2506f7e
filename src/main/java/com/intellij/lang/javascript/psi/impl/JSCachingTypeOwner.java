/*
 * Caches the JavaScript type of a stub-based element. getJSType looks up a parameterized cached
 * value under TYPE_KEY that TYPE_PROVIDER computes. With a green stub, the provider parses the
 * stored type string, or calls calculateDeclarationTypeStubSafe if the stub stored none. Without a
 * stub, it calls calculateType.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.stubs.JSTypeOwnerStub;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;

import org.jetbrains.annotations.Nullable;

public interface JSCachingTypeOwner extends JSTypeInfoOwner, PsiElement {
  Key<ParameterizedCachedValue<JSType, JSCachingTypeOwner>> TYPE_KEY = Key.create("js.element.type");
  ParameterizedCachedValueProvider<JSType, JSCachingTypeOwner> TYPE_PROVIDER = psi -> {
    // The cast assumes every implementer is stub-based with a JSTypeOwnerStub.
    final JSTypeOwnerStub stub = (JSTypeOwnerStub)((StubBasedPsiElementBase<?>)psi).getGreenStub();
    final JSType type;
    if (stub != null) {
      final String typeString = stub.getTypeString();
      if (typeString == null) {
        // The default implementation returns null, so a stub without a type string yields no type
        // unless this is overridden.
        type = psi.calculateDeclarationTypeStubSafe();
      }
      else {
        // The strictness flag saved in the stub is carried into the type source of the parsed
        // type.
        type = JSTypeUtils.parseSerializedType(typeString, JSTypeSourceFactory.createTypeSource(psi, stub.isTypeStrict()));
      }
    }
    else {
      type = psi.calculateType();
    }
    // The element itself is the dependency, so the cached type is recomputed when the element
    // changes.
    return CachedValueProvider.Result.create(type, psi);
  };

  @Nullable
  JSType calculateType();

  @Nullable
  default JSType calculateDeclarationTypeStubSafe() {
    return null;
  }

  @Override
  @Nullable
  default JSType getJSType() {
    return CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, TYPE_KEY, TYPE_PROVIDER, false, this);
  }
}
