/*
 * Creates paged queries for the npms.io search service, which takes the text and a boost-exact
 * modifier together in one "q" parameter. Replies are parsed with
 * NpmjsComSearchService.readPackage. Unlike the registry search, empty text or text containing
 * whitespace gets no query, so callers must handle null.
 */
package com.intellij.javascript.nodejs.npm.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo;
import com.intellij.javascript.nodejs.packageJson.NpmRegistryService;
import com.intellij.util.io.URLUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches packages with the search service of npms.io ({@code https://api.npms.io/v2/search}).
 */
public final class NpmsIoService {
  private static final String SEARCH_URL = "https://api.npms.io/v2/search";
  private static final int MAX_BATCH_SIZE = 250;

  private NpmsIoService() {
  }

  /**
   * @param boostExact whether a package named exactly as the text comes first
   * @return the query, or null if npms.io cannot search for the text
   */
  @Nullable
  public static NpmRegistryService.SearchQuery createSearchQuery(@NotNull String text, boolean boostExact) {
    String trimmed = text.trim();
    // For example "  lodash " becomes "lodash", while "react router" or blank text gives null.
    if (trimmed.isEmpty() || trimmed.chars().anyMatch(Character::isWhitespace)) {
      return null;
    }
    return new NpmsIoSearchQuery(trimmed, boostExact);
  }

  private static final class NpmsIoSearchQuery extends NpmRegistryService.SearchQuery {
    private final boolean myBoostExact;

    private NpmsIoSearchQuery(@NotNull String text, boolean boostExact) {
      super(text);
      myBoostExact = boostExact;
    }

    @NotNull
    @Override
    public String getQueryUrl(int offset, int batchSize) {
      // The modifier is always added, as true or false: "lodash" with boostExact gives
      // q=lodash%20boost-exact%3Atrue.
      String query = myText + (myBoostExact ? " boost-exact:true" : " boost-exact:false");
      return SEARCH_URL + "?q=" + URLUtil.encodeURIComponent(query) + "&from=" + offset + "&size=" + batchSize;
    }

    @Override
    protected int getMaxQueryBatchSize() {
      return MAX_BATCH_SIZE;
    }

    /**
     * Reads {@code {"total": n, "results": [{"package": {"name": ..., "description": ...}}, ...]}}.
     */
    @NotNull
    @Override
    protected List<NodePackageBasicInfo> parseContent(@NotNull String content) throws IOException {
      try {
        JsonObject root = new JsonParser().parse(content).getAsJsonObject();
        // An absent "results" gives an empty list; a non-array value throws and is wrapped below.
        JsonArray results = root.getAsJsonArray("results");
        List<NodePackageBasicInfo> infos = new ArrayList<>();
        if (results != null) {
          for (JsonElement result : results) {
            // Entries have the same "package" shape as the registry search, so the same reader
            // skips malformed ones.
            NodePackageBasicInfo info = NpmjsComSearchService.readPackage(result);
            if (info != null) {
              infos.add(info);
            }
          }
        }
        return infos;
      }
      catch (RuntimeException e) {
        // Wrapped as in the registry search, with this service named in the message.
        throw new IOException("Cannot parse npms.io search results: " + e.getMessage(), e);
      }
    }

    @Override
    public String toString() {
      return '\'' + myText + "' (npms.io)";
    }
  }
}
