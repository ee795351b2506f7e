/*
 * Reads npm package metadata JSON from a Gson `JsonReader` into two collections: dist-tag
 * name/version pairs, and per-version info (tarball URL, deprecation) keyed by `SemVer`. All
 * parsing happens in the private constructor, which reads only the top-level "dist-tags" and
 * "versions" members and skips the rest. Sections of the wrong JSON type and versions that do not
 * parse are skipped instead of failing, and a document that is not an object yields an empty
 * instance. The getters then hand out copies or unmodifiable views, and the tag/version lookups
 * scan the dist-tag list linearly.
 */
package com.intellij.javascript.nodejs.npm;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvailablePackageVersions {

  /**
   * Name of npm's default dist-tag.
   */
  public static final String LATEST_DIST_TAG = "latest";

  private static final Logger LOG = Logger.getInstance(AvailablePackageVersions.class);

  /**
   * Kept in document order, so repeated tag names are all retained and lookups by name return the
   * first one.
   */
  private final List<Pair<String, SemVer>> myDistTags;
  /**
   * Ordered highest version first, e.g. 2.0.0, 1.10.0, 1.9.0; if a version key repeats, the later
   * entry replaces the earlier one.
   */
  private final SortedMap<SemVer, VersionInfo> myVersions;

  @NotNull
  public static AvailablePackageVersions parseFromPackageMetadata(@NotNull JsonReader reader) throws IOException {
    return new AvailablePackageVersions(reader);
  }

  /**
   * Used by createEmpty; both collections are immutable empties.
   */
  private AvailablePackageVersions() {
    myDistTags = Collections.emptyList();
    myVersions = Collections.emptySortedMap();
  }

  private AvailablePackageVersions(@NotNull JsonReader reader) throws IOException {
    // For a non-object token such as null or an array, the token is left unconsumed and the
    // instance stays empty.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      myDistTags = Collections.emptyList();
      myVersions = Collections.emptySortedMap();
    }
    else {
      myDistTags = new ArrayList<>();
      myVersions = new TreeMap<>(Comparator.reverseOrder());

      readPackageMetadata(reader);
    }
  }

  @NotNull
  public List<SemVer> getVersions() {
    // A fresh copy in descending version order, so callers may modify it.
    return new ArrayList<>(myVersions.keySet());
  }

  @NotNull
  public List<Pair<String, SemVer>> getDistTags() {
    return Collections.unmodifiableList(myDistTags);
  }

  @NotNull
  public SortedMap<SemVer, VersionInfo> getVersionsInfo() {
    return Collections.unmodifiableSortedMap(myVersions);
  }

  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2019.3")
  @NotNull
  public SortedMap<SemVer, String> getVersionUrlMap() {
    // Versions without a tarball URL are dropped; the result is a new map that is also sorted
    // highest first.
    return EntryStream.of(myVersions)
      .mapValues(VersionInfo::getUrl)
      .nonNullValues()
      .into(new TreeMap<>(Comparator.reverseOrder()));
  }

  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2019.3")
  @NotNull
  public SortedMap<SemVer, String> getDeprecationMap() {
    // Keeps only deprecated versions, each mapped to the string "true".
    return EntryStream.of(myVersions)
      .mapValues(info -> info.isDeprecated() ? "true" : null)
      .nonNullValues()
      .into(new TreeMap<>(Comparator.reverseOrder()));
  }

  @Nullable
  public SemVer findVersionByDistTag(@NotNull String distTagName) {
    for (Pair<String, SemVer> pair : myDistTags) {
      if (distTagName.equals(pair.getFirst())) {
        return pair.getSecond();
      }
    }
    return null;
  }

  @Nullable
  public String findDistTagByVersion(@NotNull final SemVer version) {
    // Compares raw version text rather than SemVer equality and returns the first matching tag in
    // document order.
    return myDistTags.stream()
                     .filter(pair -> version.getRawVersion().equals(pair.getSecond().getRawVersion()))
                     .map(pair -> pair.getFirst())
                     .findFirst()
                     .orElse(null);
  }

  private void readPackageMetadata(@NotNull JsonReader jsonReader) throws IOException {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("dist-tags".equals(name)) {
        readDistTags(jsonReader);
      }
      else if ("versions".equals(name)) {
        readVersions(jsonReader);
      }
      else {
        jsonReader.skipValue();
      }
    }
    // endObject succeeds only after every member has been consumed or skipped in the loop above.
    jsonReader.endObject();
  }

  private void readDistTags(@NotNull JsonReader reader) throws IOException {
    JsonToken jsonToken = reader.peek();
    if (jsonToken != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return;
    }
    reader.beginObject();
    while (reader.hasNext()) {
      String distTagName = reader.nextName();
      String rawVersion = JsonUtil.nextStringOrSkip(reader);
      SemVer semVer = SemVer.parseFromText(rawVersion);
      // A tag whose version does not parse is logged and left out, so findVersionByDistTag returns
      // null for it.
      if (semVer == null) {
        LOG.info("Cannot parse dist-tag version from " + rawVersion);
      }
      else {
        myDistTags.add(Pair.create(distTagName, semVer));
      }
    }
    reader.endObject();
  }

  private void readVersions(@NotNull JsonReader reader) throws IOException {
    JsonToken jsonToken = reader.peek();
    if (jsonToken != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return;
    }
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      // Keys that are not valid SemVer are skipped together with their value, so such versions
      // never appear in any getter.
      SemVer version = SemVer.parseFromText(name);
      if (version == null) {
        reader.skipValue();
      }
      else {
        readVersionInfo(reader, version);
      }
    }
    reader.endObject();
  }

  private void readVersionInfo(@NotNull JsonReader reader, @NotNull SemVer version) throws IOException {
    JsonToken jsonToken = reader.peek();
    if (jsonToken != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return;
    }
    // Defaults used when "dist", "tarball" or "deprecated" is missing or of an unexpected type.
    String tarball = null;
    boolean deprecated = false;
    String name;
    reader.beginObject();
    while (reader.hasNext()) {
      name = reader.nextName();
      if (name.equals("dist")) {
        jsonToken = reader.peek();
        if (jsonToken == JsonToken.BEGIN_OBJECT) {
          reader.beginObject();
          while (reader.hasNext()) {
            name = reader.nextName();
            jsonToken = reader.peek();
            // Only a string tarball is taken; any other type is skipped and the URL stays null.
            if (name.equals("tarball")) {
              if (jsonToken == JsonToken.STRING) {
                tarball = reader.nextString();
              }
              else {
                reader.skipValue();
              }
            }
            else {
              reader.skipValue();
            }
          }
          reader.endObject();
        }
        else {
          reader.skipValue();
        }
      }
      else if (name.equals("deprecated")) {
        jsonToken = reader.peek();
        // A string value (npm's deprecation message) counts as deprecated, and the message itself
        // is discarded; a boolean is used as given.
        if (jsonToken == JsonToken.STRING) {
          reader.skipValue();
          deprecated = true;
        }
        else if (jsonToken == JsonToken.BOOLEAN) {
          deprecated = reader.nextBoolean();
        }
        else {
          reader.skipValue();
        }
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    // Stored even when neither field was present, e.g. an empty object gives (null, false);
    // non-object values returned earlier and are not stored.
    myVersions.put(version, new VersionInfo(tarball, deprecated));
  }

  @NotNull
  public static AvailablePackageVersions createEmpty() {
    return new AvailablePackageVersions();
  }

  public static class VersionInfo {
    private final boolean myDeprecated;
    private final String myUrl;

    public VersionInfo(@Nullable String url, boolean deprecated) {
      myUrl = url;
      myDeprecated = deprecated;
    }

    public boolean isDeprecated() {
      return myDeprecated;
    }

    @Nullable
    public String getUrl() {
      return myUrl;
    }
  }
}
