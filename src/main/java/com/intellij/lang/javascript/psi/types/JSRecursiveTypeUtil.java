/*
 * Tracks pairs of resolved type ids that are being compared, so that comparisons of recursive
 * types terminate. The pairs live in a ProcessingContext under a key the caller chooses, as a map
 * from one id to the set of ids it is being compared with. startRecursiveTypesComparison registers
 * a pair and reports whether the comparison should go on. endRecursiveTypesComparison must be
 * called afterwards to remove the pair, which computeWithRecursiveTypes does in a finally block.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSRecursiveTypeUtil {
  /**
   * Separate context keys let assignability checks and generics substitution track their pairs
   * independently of each other.
   */
  public static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> ASSIGNABLE_KEY =  Key.create("already.compared.types");
  public static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> GENERICS_SUBSTITUTION =  Key.create("generics.compared.types");

  /**
   * Caps both the number of left ids in the map and the number of right ids per left id.
   */
  private static final int MAX_RECURSIVE_TYPE_COMPARING_DEPTH = 100;
  private static final Logger LOG = Logger.getInstance(JSRecursiveTypeUtil.class);

  public static boolean startRecursiveTypesComparison(
      @NotNull JSResolvedTypeId thisTypeId,
      @NotNull JSResolvedTypeId elementTypeId,
      @NotNull Key<Map<JSResolvedTypeId,Set<JSResolvedTypeId>>> key,
      @NotNull ProcessingContext processingContext) {

    ProgressIndicatorProvider.checkCanceled();
    Map<JSResolvedTypeId, Set<JSResolvedTypeId>> alreadyComparedTypes = processingContext.get(key);
    if (alreadyComparedTypes == null) {
      alreadyComparedTypes = new THashMap<>();
      processingContext.put(key, alreadyComparedTypes);
    } else if (alreadyComparedTypes.size() > MAX_RECURSIVE_TYPE_COMPARING_DEPTH) {
      return logOverflowError(thisTypeId, elementTypeId);
    }
    Set<JSResolvedTypeId> typesComparedToThis = alreadyComparedTypes.get(thisTypeId);

    if (typesComparedToThis == null) {
      THashSet<JSResolvedTypeId> set = new THashSet<JSResolvedTypeId>();
      set.add(elementTypeId);
      alreadyComparedTypes.put(thisTypeId, set);
      return true;
    }
    if (typesComparedToThis.size() > MAX_RECURSIVE_TYPE_COMPARING_DEPTH) {
      return logOverflowError(thisTypeId, elementTypeId);
    }
    // add returns false when the pair is already present, which is how a cycle is detected:
    // comparing A with B again while A-with-B is still on the stack stops here.
    return typesComparedToThis.add(elementTypeId);
  }

  private static boolean logOverflowError(@NotNull JSResolvedTypeId thisTypeId, @NotNull JSResolvedTypeId elementTypeId) {
    // The message is an error only in unit tests or source runs; otherwise the type text is
    // rendered only if debug logging is enabled.
    final boolean shouldLogError = ApplicationManager.getApplication().isUnitTestMode() || PluginManagerCore.isRunningFromSources();
    if (shouldLogError || LOG.isDebugEnabled()) {
      JSType lType = thisTypeId.getOwnerType();
      JSType rType = elementTypeId.getOwnerType();

      String message = "Too deep type comparing: " + lType.getTypeText(JSType.TypeTextFormat.PRESENTABLE) +
                       ", " + rType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      if (shouldLogError) {
        LOG.error(message);
      } else {
        LOG.debug(message);
      }
    }
    return false;
  }

  interface CheckAssignable {
    boolean check(@NotNull JSType element, @NotNull ProcessingContext context);
  }

  public static boolean computeWithRecursiveTypes(
    @NotNull JSResolvedTypeId id1,
    @NotNull JSResolvedTypeId id2,
    @NotNull Key<Map<JSResolvedTypeId,Set<JSResolvedTypeId>>> key,
    @NotNull JSType rType,
    @NotNull ProcessingContext context,
    @NotNull CheckAssignable operation
  ) {
    // A pair already in progress, or an overflow, counts as success, so a recursive check assumes
    // the result instead of looping.
    if (!JSRecursiveTypeUtil.startRecursiveTypesComparison(id1, id2, key, context)) {
      return true;
    }
    try {
      return operation.check(rType, context);
    }
    finally {
      JSRecursiveTypeUtil.endRecursiveTypesComparison(id1, id2, key, context);
    }
  }

  public static void endRecursiveTypesComparison(
      @NotNull JSResolvedTypeId thisTypeId,
      @NotNull JSResolvedTypeId elementTypeId,
      @NotNull Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> key,
      @NotNull ProcessingContext processingContext) {
    Map<JSResolvedTypeId, Set<JSResolvedTypeId>> alreadyComparedTypes = processingContext.get(key);
    if (alreadyComparedTypes != null) {
      Set<JSResolvedTypeId> keys = alreadyComparedTypes.get(thisTypeId);
      if (keys != null) {
        keys.remove(elementTypeId);
        // Empty sets are dropped, so the map size checked against the limit counts only left ids
        // that still have pairs in progress.
        if (keys.isEmpty()) {
          alreadyComparedTypes.remove(thisTypeId);
        }
      }
    }
  }
}
