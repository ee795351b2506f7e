/*
 * Abstract entry point for npm registry work: searching packages, getting a package's available
 * versions from a cache or by fetching, and fetching the package.json of one version. getInstance
 * looks the implementation up as a service. Searches are described by SearchQuery objects, which
 * build the request URL for each page and parse each response into package infos. The static
 * factories choose which query implementation a search uses.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.gson.JsonObject;
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions;
import com.intellij.javascript.nodejs.npm.registry.NpmjsComSearchService;
import com.intellij.javascript.nodejs.npm.registry.NpmsIoService;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Condition;
import com.intellij.util.Consumer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public abstract class NpmRegistryService {

  public static @NotNull SearchQuery fullTextSearch(@NotNull String text) {
    return new NpmRegistryServiceImpl.FullTextSearchQuery(text);
  }

  public static @NotNull SearchQuery namePrefixSearch(@NotNull String prefix) {
    // The npms.io query is preferred; when its factory returns null, the search falls back to the
    // npmjs.com query.
    SearchQuery npmsIoQuery = NpmsIoService.createSearchQuery(prefix, true);
    if (npmsIoQuery != null) {
      return npmsIoQuery;
    }
    else {
      return NpmjsComSearchService.createSearchQuery(prefix);
    }
  }

  public abstract void findPackages(@Nullable ProgressIndicator indicator,
                                    @NotNull SearchQuery searchQuery,
                                    final int fetchMoreThreshold,
                                    final @NotNull Condition<NodePackageBasicInfo> addOnlyMatching,
                                    @NotNull Consumer<NodePackageBasicInfo> nodePackageConsumer)
    throws IOException, ProcessCanceledException;

  /**
   * Unlike getCachedOrFetchPackageVersions, this may return null, so callers must handle the
   * absent case.
   */
  public abstract @Nullable AvailablePackageVersions getCachedPackageVersions(@NotNull String packageName);

  public abstract @NotNull AvailablePackageVersions getCachedOrFetchPackageVersions(
    @Nullable ProgressIndicator indicator,
    @NotNull String packageName);

  public abstract @NotNull Promise<AvailablePackageVersions> asyncUpdateAndGetPackageVersions(@NotNull String packageName);

  /**
   * @see #asyncUpdateAndGetPackageVersions
   */
  public abstract @NotNull Future<AvailablePackageVersions> getCachedOrFetchPackageVersionsFuture(@NotNull String packageName);

  public abstract @Nullable JsonObject fetchPackageJson(@NotNull String packageName,
                                                        @NotNull String version,
                                                        @Nullable ProgressIndicator indicator);

  /**
   * Subclasses supply the URL for one page of results, the largest batch they accept, and parsing
   * of a response body into package infos. myText holds the text the query was created with.
   */
  public abstract static class SearchQuery {

    protected final String myText;

    protected SearchQuery(@NotNull String text) {
      myText = text;
    }

    /**
     * Taking both offset and batch size lets one query object produce successive pages of results.
     */
    public abstract @NotNull String getQueryUrl(int offset, int batchSize);

    protected abstract int getMaxQueryBatchSize();

    /**
     * A response that cannot be parsed is reported as an IOException.
     */
    protected abstract @NotNull List<NodePackageBasicInfo> parseContent(@NotNull String content) throws IOException;
  }

  public static @NotNull NpmRegistryService getInstance() {
    return ServiceManager.getService(NpmRegistryService.class);
  }
}
