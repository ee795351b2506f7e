// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiReference;
import com.intellij.util.PairProcessor;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

/**
 * A query to run as part of another search; each result goes to the processor with the collector.
 */
public class QuerySearchRequest {
  public final Query<PsiReference> query;
  public final SearchRequestCollector collector;
  public final Processor<? super PsiReference> processor;

  public <T> QuerySearchRequest(@NotNull Query<T> query,
                                @NotNull SearchRequestCollector collector,
                                boolean inReadAction,
                                @NotNull PairProcessor<? super T, ? super SearchRequestCollector> processor) {
    //noinspection unchecked
    this.query = (Query<PsiReference>)query;
    // The inReadAction flag is ignored here, whereas the host runs the processor in a read action
    // when it is true.
    this.collector = collector;
    this.processor = ref -> processor.process((T)ref, collector);
  }
}
