/*
 * Caches whether one resolved JS type is assignable to another, keyed first by the left type id
 * and then by the right type id. Callers look up a pair with areAssignableTypes and store a
 * computed answer with putAssignableTypes. A pair is kept in the instance-wide map when both types
 * pass isCacheableType, and otherwise in a map held by the given ProcessingContext. Each entry
 * holds two answers, one for the simple environment and one for the call environment, and each
 * answer is filled in at most once. Ecma types skip caching entirely.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeComparingCache {
  public static final Key<Boolean> SUBTYPING_CONTEXT = Key.create("js.type.subtyping");
  public static final Logger LOG = Logger.getInstance(JSTypeComparingCache.class);
  /**
   * Key under which a ProcessingContext keeps its own map, for pairs that cannot go into the
   * shared map.
   */
  static final Key<Map<JSResolvedTypeId, Map<JSResolvedTypeId, CompositeAssignableResult>>> CONTEXT_MAP_KEY = Key.create("js.context.comparing.map");
  /**
   * Read once here, so a trace level changed later does not affect this instance's logging.
   */
  private final boolean myLogTrace;
  /**
   * Weak keys and soft values let entries vanish when type ids are collected or memory runs short;
   * a vanished entry then reads as NOT_SURE.
   */
  private final ConcurrentMap<JSResolvedTypeId, Map<JSResolvedTypeId, CompositeAssignableResult>> myDefaultResult =
    ContainerUtil.createConcurrentWeakKeySoftValueMap();
  /**
   * The counters advance only while tracing and only number the log messages.
   */
  private final AtomicLong myCacheMissCount = new AtomicLong();
  private final AtomicLong myCacheUseCount = new AtomicLong();
  private final AtomicLong myNoCacheCount = new AtomicLong();

  public JSTypeComparingCache() {
    myLogTrace = LOG.isTraceEnabled();
  }

  /**
   * Byte codes for one environment slot of a CompositeAssignableResult; UNSET is read back as
   * NOT_SURE.
   */
  private static final byte UNSET = 0;
  private static final byte ASSIGNABLE = 1;
  private static final byte NOT_ASSIGNABLE = 2;

  private static boolean areTypesAcceptable(@NotNull JSType lType, @NotNull JSType rType) {
    return !lType.isEcma() && !rType.isEcma();
  }

  @NotNull
  public JSTypeCastUtil.AssignableResult areAssignableTypes(@NotNull JSType lType,
                                                            @NotNull JSType rType,
                                                            @NotNull ProcessingContext processingContext) {
    // NO_CACHE differs from NOT_SURE: it tells the caller not to store a result for this pair
    // either.
    if (!areTypesAcceptable(lType, rType)) {
      logNoCache(lType, rType);
      return JSTypeCastUtil.AssignableResult.NO_CACHE;
    }
    JSResolvedTypeId lTypeId = lType.getResolvedTypeId();
    JSResolvedTypeId rTypeId = rType.getResolvedTypeId();

    // Uses the same store choice as putAssignableTypes, so a stored result is found by a later
    // lookup with matching types.
    return areAssignableIds(lTypeId, rTypeId, useProcessingContextAsCache(lType, rType), processingContext);
  }

  public void putAssignableTypes(@NotNull JSType lType,
                                 @NotNull JSType rType,
                                 @NotNull ProcessingContext processingContext,
                                 @NotNull JSTypeCastUtil.AssignableResult result) {
    // Mirrors the check in areAssignableTypes, so Ecma pairs are never stored.
    if (!areTypesAcceptable(lType, rType)) {
      return;
    }
    JSResolvedTypeId lTypeId = lType.getResolvedTypeId();
    JSResolvedTypeId rTypeId = rType.getResolvedTypeId();

    putAssignableIds(lTypeId, rTypeId, processingContext, useProcessingContextAsCache(lType, rType), result);
  }

  private static boolean useProcessingContextAsCache(@NotNull JSType lType, @NotNull JSType rType) {
    // True when either side is not cacheable; such pairs then live only as long as the
    // ProcessingContext.
    return !isCacheableType(lType, true) || !isCacheableType(rType, true);
  }

  @NotNull
  private JSTypeCastUtil.AssignableResult areAssignableIds(@NotNull JSResolvedTypeId lType,
                                                           @NotNull JSResolvedTypeId rType,
                                                           boolean contextOnly,
                                                           @NotNull ProcessingContext context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<JSResolvedTypeId, Map<JSResolvedTypeId, CompositeAssignableResult>> map = getCachedMap(context, contextOnly);

    // A miss at either level gives NOT_SURE, which callers treat as "compute it".
    Map<JSResolvedTypeId, CompositeAssignableResult> compared = map.get(lType);
    if (compared == null) {
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    CompositeAssignableResult cached = compared.get(rType);
    if (cached == null) {
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    // Reads only the slot for the current environment; for example, an entry ASSIGNABLE_UNSET read
    // in a call environment gives NOT_SURE.
    JSTypeCastUtil.AssignableResult result = cached.asAssignable(JSGenericParameterImpl.isCallEnvironment(context));
    logUsedCache(lType, rType, result);
    return result;
  }

  @NotNull
  private Map<JSResolvedTypeId, Map<JSResolvedTypeId, CompositeAssignableResult>> getCachedMap(@NotNull ProcessingContext context,
                                                                                               boolean contextOnly) {
    if (contextOnly) {
      // Created lazily on first use and kept in the context, so later calls with the same context
      // share it.
      Map<JSResolvedTypeId, Map<JSResolvedTypeId, CompositeAssignableResult>> map = context.get(CONTEXT_MAP_KEY);
      if (map == null) {
        map = ContainerUtil.createWeakKeySoftValueMap();
        context.put(CONTEXT_MAP_KEY, map);
      }
      return map;
    }
    else {
      return myDefaultResult;
    }
  }

  private void putAssignableIds(@NotNull JSResolvedTypeId lType,
                                @NotNull JSResolvedTypeId rType,
                                @NotNull ProcessingContext context,
                                boolean contextOnly,
                                @NotNull JSTypeCastUtil.AssignableResult result) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<JSResolvedTypeId, Map<JSResolvedTypeId, CompositeAssignableResult>> toUse = getCachedMap(context, contextOnly);

    // The inner map is created on the first store for a left type id.
    Map<JSResolvedTypeId, CompositeAssignableResult> map = toUse.computeIfAbsent(lType, el -> ContainerUtil.createConcurrentWeakMap());

    CompositeAssignableResult oldResult = map.get(rType);
    boolean isCall = JSGenericParameterImpl.isCallEnvironment(context);

    if (oldResult == null) {
      CompositeAssignableResult toCache = CompositeAssignableResult.from(result, isCall);
      // If another thread stored the pair meanwhile, putIfAbsent keeps that thread's value.
      map.putIfAbsent(rType, toCache);
    }
    else {
      JSTypeCastUtil.AssignableResult currentValue = oldResult.asAssignable(isCall);
      // A slot that is already set is never overwritten, so the first result stored for an
      // environment stands.
      if (currentValue != JSTypeCastUtil.AssignableResult.NOT_SURE) {
        return;
      }
      CompositeAssignableResult toCache = oldResult.copyWith(result, isCall);
      // replace succeeds only if the entry is still oldResult; after a concurrent change the entry
      // is left as it is.
      map.replace(rType, oldResult, toCache);
    }

    // Runs whether or not putIfAbsent or replace stored the value.
    logWasCached(lType, rType, result);
  }

  /**
   * Decides whether a type's assignability may live in the shared map. Named types and null
   * qualify. Generic and composite types qualify when all their parts do, and arrays when their
   * element type does. A generic parameter qualifies when its constraint does and it is not being
   * applied, but at top level it also needs a constraint. Any qualifies only when nested. Example:
   * a bare unconstrained T is rejected, but an array of T passes, because the nested T's null
   * constraint is cacheable.
   */
  private static boolean isCacheableType(@Nullable JSType type, boolean isTopLevelType) {
    if (type instanceof JSNamedType || type == null) {
      return true;
    }

    if (type instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      List<JSType> arguments = genericType.getArguments();
      JSType mainType = genericType.getType();

      return arguments.stream().allMatch(el -> isCacheableType(el, false)) &&
             isCacheableType(mainType, false);
    }

    if (type instanceof JSCompositeTypeBaseImpl) {
      return ((JSCompositeTypeBaseImpl)type).getTypes().stream().allMatch(el -> isCacheableType(el, false));
    }

    if (type instanceof JSArrayType) {
      JSType nestedType = ((JSArrayType)type).getType();
      // A non-cacheable element type falls through to the checks below.
      if (isCacheableType(nestedType, false)) return true;
    }

    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (isTopLevelType && constraintType == null) {
        return false;
      }

      return isCacheableType(constraintType, false) && !((JSGenericParameterImpl)type).isApplying();
    }

    // the any type is cacheable only when nested in another type
    if (!isTopLevelType && type instanceof JSAnyType) {
      return true;
    }

    return false;
  }

  private void logWasCached(@NotNull JSResolvedTypeId lType,
                            @NotNull JSResolvedTypeId rType,
                            @NotNull JSTypeCastUtil.AssignableResult result) {
    // Logged at info level so the messages show without changing the logger's level.
    if (myLogTrace) {
      LOG.info(String.format("Cached result %d. ltype: %s, rtype: %s, assignable: %s",
                             myCacheMissCount.incrementAndGet(), lType, rType, result));
    }
  }

  private void logNoCache(@NotNull JSType lType, @NotNull JSType rType) {
    if (myLogTrace) {
      LOG.info(String.format("No caching (%s). ltype: %s, rtype: %s",
                             myNoCacheCount.incrementAndGet(), lType, rType));
    }
  }

  private void logUsedCache(@NotNull JSResolvedTypeId lType,
                            @NotNull JSResolvedTypeId rType,
                            @NotNull JSTypeCastUtil.AssignableResult result) {
    // Only strict, definite hits are logged.
    if (myLogTrace && result.isStrict() && result != JSTypeCastUtil.AssignableResult.NOT_SURE) {
      LOG.info(String.format("Used cached value (%s). ltype: %s, rtype: %s, assignable: %s",
                             myCacheUseCount.incrementAndGet(), lType, rType, result));
    }
  }

  // pairs of results: (simple environment, call environment)
  enum CompositeAssignableResult {
    /**
     * The eight constants cover every pair of slot codes except both UNSET, which is never stored.
     */
    ASSIGNABLE_UNSET(ASSIGNABLE, UNSET),
    NOT_ASSIGNABLE_UNSET(NOT_ASSIGNABLE, UNSET),
    UNSET_ASSIGNABLE(UNSET, ASSIGNABLE),
    UNSET_NOT_ASSIGNABLE(UNSET, NOT_ASSIGNABLE),
    ASSIGNABLE_ASSIGNABLE(ASSIGNABLE, ASSIGNABLE),
    ASSIGNABLE_NOT_ASSIGNABLE(ASSIGNABLE, NOT_ASSIGNABLE),
    NOT_ASSIGNABLE_NOT_ASSIGNABLE(NOT_ASSIGNABLE, NOT_ASSIGNABLE),
    NOT_ASSIGNABLE_ASSIGNABLE(NOT_ASSIGNABLE, ASSIGNABLE);

    private final byte mySimple;
    private final byte myCall;

    CompositeAssignableResult(byte simple, byte call) {
      mySimple = simple;
      myCall = call;
    }

    @NotNull
    private static CompositeAssignableResult from(@NotNull JSTypeCastUtil.AssignableResult result, boolean isCall) {
      boolean assignable = result.isAssignable();
      if (isCall) {
        return assignable ? UNSET_ASSIGNABLE : UNSET_NOT_ASSIGNABLE;
      }
      else {
        return assignable ? ASSIGNABLE_UNSET : NOT_ASSIGNABLE_UNSET;
      }
    }

    @NotNull
    private static JSTypeCastUtil.AssignableResult intToAssignable(byte value) {
      if (value == ASSIGNABLE) return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
      if (value == NOT_ASSIGNABLE) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    @NotNull
    private JSTypeCastUtil.AssignableResult asAssignable(boolean isCall) {
      return isCall ? intToAssignable(myCall) : intToAssignable(mySimple);
    }

    private static byte resultToByte(@NotNull JSTypeCastUtil.AssignableResult result) {
      return result.isAssignable() ? ASSIGNABLE : NOT_ASSIGNABLE;
    }

    @NotNull
    private CompositeAssignableResult copyWith(@NotNull JSTypeCastUtil.AssignableResult result, boolean isCall) {
      byte resultInt = resultToByte(result);
      byte simple = isCall ? mySimple : resultInt;
      byte call = isCall ? resultInt : myCall;

      if (simple == ASSIGNABLE) {
        return call == ASSIGNABLE ? ASSIGNABLE_ASSIGNABLE : ASSIGNABLE_NOT_ASSIGNABLE;
      }

      // Reached when simple is not ASSIGNABLE, so it is NOT_ASSIGNABLE.
      return call == ASSIGNABLE ? NOT_ASSIGNABLE_ASSIGNABLE : NOT_ASSIGNABLE_NOT_ASSIGNABLE;
    }

  }
}
