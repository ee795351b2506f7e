/*
 * Caches, per resolved type id, the record type built for a type and arbitrary values stored under
 * keys, in concurrent maps with weak keys and soft values. Both computations run through static
 * reentrant recursion guards, and results reach the maps only through the consumer handed to the
 * guard's computeAndCache, which skips nulls. A record type comes either from completely
 * substituting the type or from resolving its declarations and parsing them. Every record returned
 * is first copied with the caller's source strictness.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.util.ReentrantRecursionGuard;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSResolvedTypeIdCache {

  @NotNull private final ConcurrentMap<JSResolvedTypeId, JSRecordType> myCachedRecordTypes = ContainerUtil.createConcurrentWeakKeySoftValueMap();
  private static final ReentrantRecursionGuard<Object> ourRecordTypesGuard =  new ReentrantRecursionGuard<>("js.record.type.guard");

  @NotNull private final ConcurrentMap<JSResolvedTypeId, Map<Key<?>, Object>> myCachedValues =
    ContainerUtil.createConcurrentWeakKeySoftValueMap();
  private static final ReentrantRecursionGuard<Pair<JSResolvedTypeId, Key<?>>> ourValuesGuard =
    new ReentrantRecursionGuard<>("js.values.guard");

  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T getLocalCachedValue(@NotNull JSResolvedTypeId id, @NotNull Key<T> key, @NotNull Supplier<? extends T> supplier) {
    // The per-id map is created lazily; putIfAbsent settles a race between two threads creating
    // it, and the loser adopts the winner's map.
    Map<Key<?>, T> map = (Map<Key<?>, T>)myCachedValues.get(id);
    if (map == null) {
      map = ContainerUtil.createConcurrentWeakKeySoftValueMap();
      Map<Key<?>, Object> oldMap = myCachedValues.putIfAbsent(id, (Map)map);
      if (oldMap != null) {
        map = (Map<Key<?>, T>)oldMap;
      }
    }

    T el = map.get(key);
    JSType owner = id.getOwnerType();
    if (el != null) {
      // A value equal to the owner type is stored as the self marker, and every read maps the
      // marker back to the owner.
      return el == JSTypeBaseImpl.getSelfNoTransformationType() ? (T)owner : el;
    }

    Map<Key<?>, T> finalMap = map;
    Consumer<T> cacheNewValue = result -> {
      if (result != null) {
        if (result == owner) {
          //noinspection unchecked
          result = (T)JSTypeBaseImpl.getSelfNoTransformationType();
        }
        finalMap.put(key, result);
      }
    };
    // The guard key pairs the id with the cache key, so different keys for the same id can be
    // computed while one of them is in progress.
    T value = ourValuesGuard.computeAndCache(Pair.create(id, key), cacheNewValue, it -> supplier.get());
    return value == JSTypeBaseImpl.getSelfNoTransformationType() ? (T)owner : value;
  }

  @NotNull
  public JSRecordType buildRecordType(@NotNull final JSType type, @NotNull final PsiElement sourceElement) {
    final JSResolvedTypeId id = type.getResolvedTypeId();

    final JSRecordType recordType = myCachedRecordTypes.get(id);
    if (recordType != null) {
      return copyWithStrict(type, recordType);
    }

    Consumer<JSRecordType> cacheNewValue = it -> {
      if (it != null) myCachedRecordTypes.put(id, it);
    };

    // Generic types are guarded by their base type's id plus their class, so instantiations of one
    // generic share a recursion slot, while the cache stays keyed by the full id.
    Object idForPreventingRecursion = getIdForPreventingRecursion(type);
    final JSRecordType candidate = ourRecordTypesGuard.computeAndCache(idForPreventingRecursion, cacheNewValue,
                                                                        it -> buildRecordTypeNoCache(type, sourceElement));
    // With no record built, JavaScript types get the NO_RECORD_TYPE marker and other types get an
    // empty record that carries the type's source.
    if (candidate == null) {
      return type.isJavaScript() ? JSTypeCastUtil.NO_RECORD_TYPE : new JSRecordTypeImpl(type.getSource(), ContainerUtil.emptyList());
    }

    return copyWithStrict(type, candidate);
  }

  @NotNull
  private static Object getIdForPreventingRecursion(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      return Pair.create(((JSGenericTypeImpl)type).getType().getResolvedTypeId(), type.getClass());
    }

    return type.getResolvedTypeId();
  }

  @NotNull
  private static JSRecordType copyWithStrict(@NotNull JSType original, @NotNull JSRecordType recordType) {
    // The shared NO_RECORD_TYPE marker is returned as is, so identity checks against it keep
    // working.
    if (recordType == JSTypeCastUtil.NO_RECORD_TYPE) {
      return recordType;
    }
    return (JSRecordType)recordType.copyWithStrict(original.isSourceStrict());
  }

  @NotNull
  private static JSRecordType buildRecordTypeNoCache(@NotNull final JSType type, @NotNull final PsiElement element) {
    JSType substitute = JSTypeWithIncompleteSubstitution.substituteCompletely(type);
    ProgressManager.checkCanceled();
    // When complete substitution yields a different type, that type's own record is used instead
    // of resolving declarations.
    if (substitute != type) {
      return substitute.asRecordType();
    }

    Collection<? extends PsiElement> resolvedElements = resolveElementsForRecordType(type, element);
    // JavaScript types get no record when they are object types or resolve to nothing. The same
    // holds for a JSTypeImpl, or a generic over one, whose every declaration is a function,
    // variable, definition expression or implicit element.
    if (type.isJavaScript() &&
        (type instanceof JSObjectType ||
         resolvedElements.isEmpty() ||
         (type instanceof JSTypeImpl ||
          type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSTypeImpl) &&
         resolvedElements.stream().allMatch(el -> el instanceof JSFunction || el instanceof JSVariable || el instanceof JSDefinitionExpression || el instanceof JSImplicitElement))) {
      return JSTypeCastUtil.NO_RECORD_TYPE;
    }

    return TypeScriptTypeParser.buildResolvedType(resolvedElements, type);
  }

  @NotNull
  private static Collection<? extends PsiElement> resolveElementsForRecordType(@NotNull JSType type, @NotNull PsiElement sourceElement) {
    return JSImportHandlingUtil.resolveElementsByType(type, sourceElement);
  }
}
