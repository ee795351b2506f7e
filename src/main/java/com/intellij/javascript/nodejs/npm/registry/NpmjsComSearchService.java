/*
 * Creates paged search queries for the npm registry's search endpoint and parses the JSON replies
 * into name/description pairs. A query builds its URL from any offset and batch size, and caps
 * batches at 250 through getMaxQueryBatchSize. readPackage is package-private because the npms.io
 * query reuses it for entries of the same "package" shape, so malformed entries are skipped the
 * same way in both services.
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
 * Searches packages with the search of the npm registry ({@code https://registry.npmjs.org/-/v1/search}).
 */
public final class NpmjsComSearchService {
  private static final String SEARCH_URL = "https://registry.npmjs.org/-/v1/search";
  private static final int MAX_BATCH_SIZE = 250;

  private NpmjsComSearchService() {
  }

  @NotNull
  public static NpmRegistryService.SearchQuery createSearchQuery(@NotNull String text) {
    // Only trimmed: unlike the npms.io service, empty or multi-word text still makes a query.
    return new NpmjsComSearchQuery(text.trim());
  }

  /**
   * Reads a search result: {@code {"package": {"name": ..., "description": ...}, ...}}.
   */
  @Nullable
  static NodePackageBasicInfo readPackage(@NotNull JsonElement result) {
    // Each shape mismatch returns null, so the caller skips that entry instead of failing the
    // whole page.
    if (!result.isJsonObject()) {
      return null;
    }
    JsonElement pkg = result.getAsJsonObject().get("package");
    if (pkg == null || !pkg.isJsonObject()) {
      return null;
    }
    JsonObject packageObject = pkg.getAsJsonObject();
    JsonElement name = packageObject.get("name");
    if (name == null || !name.isJsonPrimitive()) {
      return null;
    }
    JsonElement description = packageObject.get("description");
    // The description is optional: a missing or non-primitive value gives null, and a number
    // primitive comes back as its text.
    return new NodePackageBasicInfo(name.getAsString(),
                                    description != null && description.isJsonPrimitive() ? description.getAsString() : null);
  }

  private static final class NpmjsComSearchQuery extends NpmRegistryService.SearchQuery {
    private NpmjsComSearchQuery(@NotNull String text) {
      super(text);
    }

    @NotNull
    @Override
    public String getQueryUrl(int offset, int batchSize) {
      // For example "react router" with offset 0 and size 20 gives
      // "?text=react%20router&from=0&size=20".
      return SEARCH_URL + "?text=" + URLUtil.encodeURIComponent(myText) + "&from=" + offset + "&size=" + batchSize;
    }

    @Override
    protected int getMaxQueryBatchSize() {
      return MAX_BATCH_SIZE;
    }

    /**
     * Reads {@code {"objects": [{"package": {"name": ..., "description": ...}}, ...], "total": n}}.
     */
    @NotNull
    @Override
    protected List<NodePackageBasicInfo> parseContent(@NotNull String content) throws IOException {
      try {
        // getAsJsonObject throws when the reply is not an object, and getAsJsonArray throws when
        // "objects" is present but not an array; an absent "objects" gives an empty list.
        JsonObject root = new JsonParser().parse(content).getAsJsonObject();
        JsonArray objects = root.getAsJsonArray("objects");
        List<NodePackageBasicInfo> infos = new ArrayList<>();
        if (objects != null) {
          for (JsonElement object : objects) {
            NodePackageBasicInfo info = readPackage(object);
            if (info != null) {
              infos.add(info);
            }
          }
        }
        return infos;
      }
      catch (RuntimeException e) {
        // Runtime parse failures become the checked IOException that parseContent declares.
        throw new IOException("Cannot parse npm registry search results: " + e.getMessage(), e);
      }
    }

    @Override
    public String toString() {
      return '\'' + myText + "' (npmjs.com)";
    }
  }
}
