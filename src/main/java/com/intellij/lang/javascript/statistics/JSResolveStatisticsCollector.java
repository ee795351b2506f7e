/*
 * Collects, only while this logger's debug level is on, how many results each kind of resolve
 * produced. When the application is disposed it logs a per-source histogram of those counts.
 * getInstance returns the shared collector in debug mode and a no-op consumer otherwise. Each
 * consume call appends a pair to a synchronized list, which getResultsCountDistribution then
 * buckets by count.
 */
package com.intellij.lang.javascript.statistics;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.PairConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class JSResolveStatisticsCollector implements PairConsumer<JSResolveStatisticsCollector.ResolveSource, Integer>, Disposable {
  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.statistics.JSResolveStatisticsCollector");
  /**
   * Constructing the singleton during class initialization registers it with the application's
   * Disposer, which is what later triggers the histogram in dispose.
   */
  private static final PairConsumer<ResolveSource, Integer> INSTANCE = new JSResolveStatisticsCollector();
  private static final PairConsumer<ResolveSource, Integer> DUMMY_INSTANCE = new PairConsumer<ResolveSource, Integer>() {
    @Override
    public void consume(ResolveSource resolveSource, Integer integer) {
    }
  };

  private final Collection<ResolveSourceAndCount> myResults = Collections.synchronizedList(new ArrayList<ResolveSourceAndCount>());

  private static class ResolveSourceAndCount {
    ResolveSource mySource;
    int myCount;

    ResolveSourceAndCount(ResolveSource source, int count) {
      mySource = source;
      myCount = count;
    }
  }

  private JSResolveStatisticsCollector() {
    Disposer.register(ApplicationManager.getApplication(), this);
  }

  @NotNull
  public static PairConsumer<ResolveSource, Integer> getInstance() {
    return LOG.isDebugEnabled() ? INSTANCE : DUMMY_INSTANCE;
  }

  @Override
  public void consume(ResolveSource resolveSource, Integer count) {
    myResults.add(new ResolveSourceAndCount(resolveSource, count));
  }

  public String getResultsCountDistribution() {
    // Lower bounds of the count buckets; they must stay sorted ascending for binarySearch to work.
    int[] splitTreshold = new int[]{0, 1, 2, 5, 10, 20, 50, 100};
    int[][] distribution = new int[ResolveSource.values().length][splitTreshold.length];

    // Iterating a synchronizedList requires holding its own lock; consume calls made meanwhile
    // wait until the tally is done.
    synchronized (myResults) {
      for (ResolveSourceAndCount result : myResults) {
        int index = Arrays.binarySearch(splitTreshold, result.myCount);
        // For a count not in the table, binarySearch returns -(insertion point) - 1, so -index - 2
        // picks the bucket below it. For example, 7 has insertion point 4 and index -5, which
        // gives bucket 3 (5 - 9). A count of 150 gives -9 and then bucket 7 (100+).
        if (index < 0) index = -index - 2;
        distribution[result.mySource.ordinal()][index]++;
      }
    }

    StringBuilder result = new StringBuilder();
    for (int sourceIndex = 0; sourceIndex < distribution.length; ++sourceIndex) {
      for (int countsRange = 0; countsRange < splitTreshold.length; ++countsRange) {
        result.append(ResolveSource.values()[sourceIndex].name()).append(", ");
        if (countsRange == splitTreshold.length - 1) {
          result.append(splitTreshold[countsRange]).append('+');
        } else {
          int rangeStart = splitTreshold[countsRange];
          int rangeEnd = splitTreshold[countsRange + 1] - 1;
          result.append(rangeStart);
          // Single-value buckets such as 0 and 1 print just the number, while wider ones print a
          // range such as "10 - 19".
          if (rangeEnd > rangeStart) result.append(" - ").append(rangeEnd);
        }
        result.append(" : ").append(distribution[sourceIndex][countsRange]).append('\n');
      }
    }
    return result.toString();
  }

  public void dispose() {
    if (LOG.isDebugEnabled()) {
      Logger.getInstance(JSResolveStatisticsCollector.class).info(getResultsCountDistribution());
    }
  }

  public enum ResolveSource {
    LOCAL,
    QUALIFIED,
    PROCESSED_BY_QNAME,
    PROCESSED_BY_NAME,
    SYMBOL
  }
}
