// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies its filters in turn and gathers all their links.
 */
public class CompositeFilter implements Filter {
  private final Project myProject;
  private final List<Filter> myFilters = new ArrayList<>();

  public CompositeFilter(@NotNull Project project) {
    myProject = project;
  }

  public CompositeFilter(@NotNull Project project, @NotNull List<? extends Filter> filters) {
    myProject = project;
    myFilters.addAll(filters);
  }

  public void addFilter(@NotNull Filter filter) {
    myFilters.add(filter);
  }

  @NotNull
  public List<Filter> getFilters() {
    return myFilters;
  }

  public boolean isEmpty() {
    return myFilters.isEmpty();
  }

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    List<ResultItem> items = new ArrayList<>();
    for (Filter filter : myFilters) {
      // Unlike the IDE's composite, this stub runs every filter even during indexing and lets a
      // filter's exception propagate.
      Result result = filter.applyFilter(line, entireLength);
      if (result != null) {
        items.addAll(result.getResultItems());
      }
    }
    return items.isEmpty() ? null : new Result(items);
  }
}
