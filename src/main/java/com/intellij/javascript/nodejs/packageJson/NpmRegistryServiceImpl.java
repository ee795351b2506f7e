/*
 * Talks to the npm registry to search packages, fetch a package.json for a version, range or
 * dist-tag, and list a package's published versions. Searches page through a SearchQuery
 * (full-text or name-prefix) whose URL building and response parsing are supplied by the query
 * object, with streaming JsonReader helpers turning responses into NodePackageBasicInfo. Version
 * lists are fetched on a small bounded pool, shared between concurrent callers through a map of
 * running futures, and kept in a soft cache that is fresh for ten minutes. In unit-test mode every
 * HTTP fetch is replaced by reading a local file registered through the test URL mappings.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Consumer;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.FixedFuture;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.URLUtil;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.JsonUtil;
import com.vdurmont.semver4j.Requirement;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public class NpmRegistryServiceImpl extends NpmRegistryService {

  private static final String USER_AGENT = "JetBrains IDE";

  private static final Logger LOG = Logger.getInstance(NpmRegistryServiceImpl.class);

  /**
   * Exists only in unit-test mode and is null otherwise, so the test-mapping helpers and the test
   * branch of fetchUrl can only be used there; it maps a requested URL to a local file path.
   */
  private static final Map<String, String> ourTestUrlMappings
    = ApplicationManager.getApplication().isUnitTestMode() ? ContainerUtil.newConcurrentMap() : null;

  /**
   * Package name to last fetched versions, read back by getCachedPackageVersions only while
   * younger than ten minutes; soft values may be dropped under memory pressure, which just forces
   * a refetch.
   */
  private final ConcurrentMap<String, TimestampedVersions> myVersionsCache = ContainerUtil.createConcurrentSoftMap();
  /**
   * One in-flight fetch per package name, so concurrent requests for the same package share a
   * single HTTP call instead of each starting one.
   */
  private final ConcurrentMap<String, Future<AvailablePackageVersions>> myRunningFutures = ContainerUtil.newConcurrentMap();
  /**
   * At most two version fetches run at the same time; further submitted tasks wait in the pool's
   * queue.
   */
  private final ExecutorService myExecutorService
    = AppExecutorUtil.createBoundedApplicationPoolExecutor("Npm Registry Pool", 2);

  @Override
  public void findPackages(@Nullable ProgressIndicator indicator,
                           @NotNull SearchQuery searchQuery,
                           int limit,
                           @NotNull Condition<NodePackageBasicInfo> filter,
                           @NotNull Consumer<NodePackageBasicInfo> consumer) throws IOException, ProcessCanceledException {
    // Pages through search results, calling the consumer for each new name that passes the filter
    // until limit is reached, the server runs out of results, or too many duplicate names have
    // been seen.
    final int MAX_DUP_COUNT = 50;
    // Asks for slightly more than is still needed so a few duplicates or filtered-out entries
    // don't force an extra round trip; for limit 100 the margin is 2, so the first full-text
    // request asks for min(250, 100 + 2) = 102.
    final int limitMargin = 1 + limit / 100;
    int queryLimit = searchQuery.getMaxQueryBatchSize();
    Set<String> all = new HashSet<>();
    int found = 0;
    int skip = 0;
    int dupCount = 0;
    while (found < limit) {
      if (indicator != null) {
        indicator.checkCanceled();
      }
      int localLimit = Math.min(queryLimit, limit - found + limitMargin);
      List<NodePackageBasicInfo> results = findPackagesOrWaitForIt(indicator, searchQuery, skip, localLimit);
      // The offset advances by the raw result count, including duplicates and filtered entries,
      // because that is how far into the server's list the next page must start.
      skip += results.size();
      for (final NodePackageBasicInfo info : results) {
        // Names already seen in an earlier page are skipped and counted; the count is only checked
        // once per page, after the whole page is processed.
        if (!all.add(info.getName())) {
          dupCount++;
          continue;
        }

        if (!filter.value(info)) {
          continue;
        }

        consumer.consume(info);

        found++;

        if (found >= limit) {
          break;
        }
      }

      // A short page means the server has nothing further, so asking again would return nothing
      // new.
      if (results.size() < localLimit) {
        // No more packages found
        break;
      }

      if (dupCount > MAX_DUP_COUNT) {
        // Unexpected duplications
        LOG.warn("Found over " + MAX_DUP_COUNT + " duplicated packages with query: " + searchQuery + ". Stopping to preserve infinite loop.");
        break;
      }
    }
  }

  @NotNull
  private static List<NodePackageBasicInfo> findPackagesOrWaitForIt(@Nullable ProgressIndicator indicator,
                                                                       @NotNull SearchQuery searchQuery,
                                                                       int skip,
                                                                       int limit) throws IOException {
    // Under read access the fetch is handed to runWithCheckCanceled, which lets the indicator
    // cancel the wait; a ProcessCanceledException passes through as is and any other failure is
    // wrapped so callers only see IOException.
    if (ApplicationManager.getApplication().isReadAccessAllowed()) {
      try {
        return ApplicationUtil.runWithCheckCanceled(
          () -> doFetchPackages(indicator, searchQuery, skip, limit), EmptyProgressIndicator.notNullize(indicator)
        );
      }
      catch (ProcessCanceledException e) {
        throw e;
      }
      catch (Exception e) {
        throw new IOException(e);
      }
    }
    else {
      return doFetchPackages(indicator, searchQuery, skip, limit);
    }
  }

  @NotNull
  private static List<NodePackageBasicInfo> doFetchPackages(@Nullable ProgressIndicator indicator,
                                                            @NotNull SearchQuery searchQuery,
                                                            int skip,
                                                            int limit) throws IOException {
    List<NodePackageBasicInfo> infos;
    // The query object decides both the URL for this page and how its body is parsed.
    String url = searchQuery.getQueryUrl(skip, limit);
    try {
      long startNano = System.nanoTime();
      String content = fetchUrl(url, null, indicator);
      infos = searchQuery.parseContent(content);

      // Counted only for the log line: how many returned names actually start with the search
      // text.
      long equalLength = infos.stream()
        .filter(info -> info.getName().startsWith(searchQuery.myText))
        .count();
      LOG.info("Found " + infos.size() + " packages (" + equalLength + " with '" + searchQuery.myText + "' prefix) in " +
               +TimeoutUtil.getDurationMillis(startNano) + "ms (" + url + ")");
    }
    catch (IOException e) {
      // Rewraps with the query in the message so the caller's error names what was being searched.
      throw new IOException("Failed to fetch packages for " + searchQuery + ": " + e.getMessage(), e);
    }
    //noinspection ConstantConditions
    return infos;
  }

  @Override
  @Nullable
  public JsonObject fetchPackageJson(@NotNull String packageName, @NotNull String versionOrRange, @Nullable ProgressIndicator indicator) {
    // An empty spec means any version; the spec is then classified as an exact version, an npm
    // range that semver4j accepts, or neither, and a failed range build leaves req null.
    if (versionOrRange.isEmpty()) {
      versionOrRange = "*";
    }
    SemVer version = SemVer.parseFromText(versionOrRange);
    Requirement req = null;
    if (version == null) {
      try {
        req = Requirement.buildNPM(versionOrRange);
      }
      catch (Exception ignored) {}
    }

    boolean distTag = false;
    String versionSuffix = null;
    String packagePath;
    // Scoped packages get '@' kept and the rest encoded, e.g. "@types/node" becomes
    // "@types%2Fnode"; an exact version is requested with an "=" prefix, while "latest" or an
    // unparseable spec is resolved locally as a dist-tag from the full document.
    if (packageName.startsWith("@")) {
      if (version != null) {
        versionSuffix = "=" + versionOrRange;
      }
      else if ("latest".equals(versionOrRange) || req == null) {
        distTag = true;
      }
      else {
        versionSuffix = versionOrRange;
      }
      packagePath = '@' + URLUtil.encodeURIComponent(packageName.substring(1));
    }
    else {
      // For unscoped packages an exact version, "latest" or an unparseable spec is appended to the
      // URL as is; a valid range leaves the suffix null so the full document is fetched and the
      // range resolved here.
      if (version != null) {
        versionSuffix = versionOrRange;
      }
      else if ("latest".equals(versionOrRange) || req == null) {
        versionSuffix = versionOrRange;
      }
      packagePath = URLUtil.encodeURIComponent(packageName);
    }

    // With no suffix the whole package document is downloaded and the right entry picked out of
    // its "versions" object; otherwise the registry answers with that single version's
    // package.json.
    boolean fetchList = versionSuffix == null;
    String url = "https://registry.npmjs.org/" + packagePath + (!fetchList ? '/' + versionSuffix : "");

    long startNano = System.nanoTime();
    try {
      String content = fetchUrl(url, null, null);
      JsonObject result;
      if (fetchList) {
        if (distTag) {
          // Resolved version may be null when the tag or range matches nothing, and then no
          // package.json is returned.
          version = findDistTag(content, versionOrRange);
        }
        else {
          version = findHighestPackageVersion(content, versionOrRange);
        }
        if (version == null) {
          return null;
        }
        try (JsonReader reader = new JsonReader(new StringReader(content))) {
          // The document is parsed a second time because the version lookup above consumed its own
          // reader.
          result = loadPackageJson(reader, version.getRawVersion());
        }
      }
      else {
        result = (JsonObject)new JsonParser().parse(content);
      }
      LOG.info("Loaded package.json for " + packageName + " in " + TimeoutUtil.getDurationMillis(startNano) + "ms");
      return result;
    }
    catch (Exception e) {
      // Any failure (network, parse, a non-object response) is logged and turned into a null
      // result rather than thrown.
      LOG.info("Failed to fetch package.json from " + url, e);
    }
    return null;
  }

  @Nullable
  private static SemVer findDistTag(@NotNull String content, @NotNull String distTag) throws IOException {
    try (JsonReader reader = new JsonReader(new StringReader(content))) {
      AvailablePackageVersions versions = AvailablePackageVersions.parseFromPackageMetadata(reader);
      return versions.findVersionByDistTag(distTag);
    }
  }

  @Nullable
  private static SemVer findHighestPackageVersion(@NotNull String content, @NotNull String range) throws IOException {
    Requirement req = Requirement.buildNPM(range);
    Semver highest = null;
    try (JsonReader reader = new JsonReader(new StringReader(content))) {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("versions")) {
          reader.beginObject();
          while (reader.hasNext()) {
            try {
              // Keys that semver4j cannot parse are skipped by the empty catch, and skipValue runs
              // either way so the reader stays in step with the object.
              Semver v = new Semver(reader.nextName(), Semver.SemverType.NPM);
              if (req.isSatisfiedBy(v) && (highest == null || v.isGreaterThan(highest))) {
                highest = v;
              }
            }
            catch (Exception ignored) {}
            reader.skipValue();
          }
          // Everything after "versions" is irrelevant, so reading stops; the reader is closed by
          // try-with-resources.
          break;
        }
        else {
          reader.skipValue();
        }
      }
    }
    if (highest == null) {
      return null;
    }
    // Converts back to the IDE's SemVer from the original text so getRawVersion matches the key
    // used later by loadPackageJson.
    return SemVer.parseFromText(highest.getOriginalValue());
  }

  @Nullable
  private static JsonObject loadPackageJson(@NotNull JsonReader reader, @NotNull String version) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (!name.equals("versions")) {
        reader.skipValue();
        continue;
      }
      reader.beginObject();
      while (reader.hasNext()) {
        String v = reader.nextName();
        if (version.equals(v)) {
          // The reader is positioned on the value for this key, so JsonParser consumes only that
          // one version object.
          return (JsonObject)new JsonParser().parse(reader);
        }
        reader.skipValue();
      }
      break;
    }
    return null;
  }

  @Override
  @Nullable
  public AvailablePackageVersions getCachedPackageVersions(@NotNull String packageName) {
    TimestampedVersions cache = myVersionsCache.get(packageName);
    // A hit counts only if created less than ten minutes ago; a stored null (from a failed fetch)
    // also yields null, so the caller refetches.
    if (cache != null && cache.getCreateTimeNano() + TimeUnit.MINUTES.toNanos(10) > System.nanoTime()) {
      return cache.getVersions();
    }
    else {
      return null;
    }
  }

  @Override
  @NotNull
  public Promise<AvailablePackageVersions> asyncUpdateAndGetPackageVersions(@NotNull String packageName) {
    AsyncPromise<AvailablePackageVersions> promise = new AsyncPromise<>();
    // The blocking wait on the shared future runs on a pooled thread so the caller gets a promise
    // at once; the cache is not consulted, so this always joins a running fetch or starts a new
    // one.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Future<AvailablePackageVersions> future = getOrCreateVersionsFetchFuture(packageName);
      try {
        promise.setResult(future.get());
      }
      catch (Exception e) {
        promise.setError(e);
      }
    });
    return promise;
  }

  @Override
  @NotNull
  public AvailablePackageVersions getCachedOrFetchPackageVersions(@Nullable ProgressIndicator indicator, @NotNull String packageName) {
    AvailablePackageVersions cache = getCachedPackageVersions(packageName);
    if (cache != null) {
      return cache;
    }

    Future<AvailablePackageVersions> future = getOrCreateVersionsFetchFuture(packageName);

    AvailablePackageVersions versions = null;
    // With an indicator the future is polled every 100 ms so cancellation is noticed promptly,
    // returning an empty result without cancelling the shared fetch.
    if (indicator != null) {
      while (true) {
        try {
          versions = future.get(100, TimeUnit.MILLISECONDS);
          break;
        }
        catch (TimeoutException e) {
          if (indicator.isCanceled()) {
            return AvailablePackageVersions.createEmpty();
          }
        }
        catch (Exception e) {
          // Any failure other than a timeout ends the wait and falls through to the empty result.
          break;
        }
      }
    }
    else {
      try {
        versions = future.get();
      }
      catch (Exception ignored) {}
    }

    // Null arises from a failed fetch or wait; callers always get a non-null, possibly empty,
    // list.
    return versions != null ? versions : AvailablePackageVersions.createEmpty();
  }

  @Override
  @NotNull
  public Future<AvailablePackageVersions> getCachedOrFetchPackageVersionsFuture(@NotNull String packageName) {
    AvailablePackageVersions cache = getCachedPackageVersions(packageName);
    if (cache != null) {
      // Cached values are wrapped in an already-completed future so callers handle both paths the
      // same way.
      return new FixedFuture<>(cache);
    }
    return getOrCreateVersionsFetchFuture(packageName);
  }

  public static void addTestUrlMapping(@NotNull String url, @NotNull String localFile, @NotNull Disposable parentDisposable) {
    // Registering the same URL twice is rejected, and each mapping is removed when its parent
    // disposable is disposed so tests don't leak mappings into each other.
    if (ourTestUrlMappings.put(url, localFile) != null) {
      throw new IllegalStateException("Existent mapping for " + url);
    }
    Disposer.register(parentDisposable, () -> ourTestUrlMappings.remove(url));
  }

  public static void addTestUrlMappings(@NotNull Map<String, String> mappings, @NotNull Disposable parentDisposable) {
    for (Map.Entry<String, String> m : mappings.entrySet()) {
      addTestUrlMapping(m.getKey(), m.getValue(), parentDisposable);
    }
  }

  @NotNull
  private Future<AvailablePackageVersions> getOrCreateVersionsFetchFuture(@NotNull String packageName) {
    // The task is built before knowing whether it will run; if another fetch for the name is
    // already registered, this one is discarded unsubmitted.
    FutureTask<AvailablePackageVersions> newFuture = new FutureTask<>(() -> {
      AvailablePackageVersions versions = fetchPackageVersions(packageName);
      myVersionsCache.put(packageName, new TimestampedVersions(versions));
      // Remove the running future only when AvailablePackageVersions is saved to cache, otherwise there is an interval of time when
      // neither running future nor ready AvailablePackageVersions saved to cache.
      myRunningFutures.remove(packageName);
      return versions;
    });

    // putIfAbsent makes registration atomic: only the thread whose task got into the map submits
    // it, all others return the existing future.
    Future<AvailablePackageVersions> running = myRunningFutures.putIfAbsent(packageName, newFuture);
    if (running != null) {
      return running;
    }

    myExecutorService.submit(newFuture);
    return newFuture;
  }

  @Nullable
  private static AvailablePackageVersions fetchPackageVersions(@NotNull String packageName) {
    // Same scoped-name encoding as fetchPackageJson, so "@scope/name" keeps its '@' and has its
    // slash encoded.
    String packagePath = packageName.startsWith("@")
      ? '@' + URLUtil.encodeURIComponent(packageName.substring(1))
      : URLUtil.encodeURIComponent(packageName);
    String url = "https://registry.npmjs.org/" + packagePath;
    long startNano = System.nanoTime();
    try {
      // The Accept header prefers npm's abbreviated install metadata, which is smaller than the
      // full document but still carries versions and dist-tags.
      String content = fetchUrl(url, "application/vnd.npm.install-v1+json; q=1.0, application/json; q=0.8, */*", null);
      JsonReader reader = new JsonReader(new StringReader(content));
      AvailablePackageVersions versions = AvailablePackageVersions.parseFromPackageMetadata(reader);
      reader.close();

      List<Pair<String, SemVer>> distTags = versions.getDistTags();
      LOG.info("Found " + distTags.size() + " dist-tags, " + versions.getVersions().size() + " versions for " + packageName
               + " in " + TimeoutUtil.getDurationMillis(startNano) + "ms");

      return versions;
    }
    catch (Exception e) {
      // Failures are logged as errors in unit-test mode and as info otherwise; either way null is
      // returned and later cached as a null entry.
      String message = "Failed to fetch '" + packageName + "' package versions from " + url;
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.error(message, e);
      }
      else {
        LOG.info(message, e);
      }
    }
    return null;
  }

  @NotNull
  private static String fetchUrl(@NotNull String url, @Nullable String mimeType, @Nullable ProgressIndicator indicator) throws IOException {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // computeIfAbsent is used as a lookup that throws for an unmapped URL, so a test that hits
      // an unregistered URL fails instead of going to the network.
      String mappedUrl = ourTestUrlMappings.computeIfAbsent(url, u -> {
        throw new IllegalStateException("URL " + u + " is not mapped to local resource.");
      });
      return FileUtil.loadFile(new File(mappedUrl), StandardCharsets.UTF_8);
    }

    // Real requests send a fixed user agent, accept gzip, and the optional Accept type; the
    // indicator, when given, lets the download be cancelled.
    return HttpRequests.request(url)
      .userAgent(USER_AGENT)
      .accept(mimeType)
      .gzip(true)
      .readString(indicator);
  }

  @Nullable
  public static NodePackageBasicInfo readPackageInfo(@NotNull JsonReader reader) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return null;
    }
    reader.beginObject();
    String name = null;
    String description = null;
    while (reader.hasNext()) {
      String propName = reader.nextName();
      if (propName.equals("name")) {
        name = JsonUtil.nextStringOrSkip(reader);
      }
      else if (propName.equals("description")) {
        description = JsonUtil.nextStringOrSkip(reader);
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return name != null ? new NodePackageBasicInfo(name, description) : null;
  }

  /**
   * Pairs a possibly null versions result with the nanoTime of its creation so
   * getCachedPackageVersions can judge its age.
   */
  private static class TimestampedVersions {
    private final long myCreateTimeNano;
    private final AvailablePackageVersions myVersions;

    private TimestampedVersions(@Nullable AvailablePackageVersions versions) {
      myVersions = versions;
      myCreateTimeNano = System.nanoTime();
    }

    public long getCreateTimeNano() {
      return myCreateTimeNano;
    }

    @Nullable
    public AvailablePackageVersions getVersions() {
      return myVersions;
    }
  }

  static class FullTextSearchQuery extends SearchQuery {
    FullTextSearchQuery(@NotNull String text) {
      super(text);
    }

    @NotNull
    @Override
    public String getQueryUrl(int from, int limit) {
      // The search text is wrapped in double quotes before encoding; for "lodash" from 0 with
      // limit 102 the query ends with text=%22lodash%22&from=0&size=102.
      return "https://registry.npmjs.org/-/v1/search?&text=" + URLUtil.encodeURIComponent('"' + myText + '"') + "&from=" + from + "&size=" + limit;
    }

    @Override
    public int getMaxQueryBatchSize() {
      // Upper bound on a single page request; findPackages never asks for more than this at once.
      return 250;
    }

    @NotNull
    @Override
    public List<NodePackageBasicInfo> parseContent(@NotNull String content) throws IOException {
      List<NodePackageBasicInfo> infos;
      try (JsonReader reader = new JsonReader(new StringReader(content))) {
        return infos = new FullTextPackageListJsonReader(reader).read();
      }
    }

    @Override
    public String toString() {
      return '\'' + myText + "' (Full Text)";
    }
  }

  static class NamePrefixSearchQuery extends SearchQuery {
    private final String myBaseUrl;
    private final String myStartKey;
    private final String myEndKey;

    NamePrefixSearchQuery(@NotNull String prefix) {
      super(prefix);

      // Scoped prefixes are queried on a different host than unscoped ones.
      myBaseUrl = prefix.startsWith("@") ? "https://replicate.npmjs.com" : "https://skimdb.npmjs.com";
      // The key range starts at the prefix itself and ends at the prefix followed by "z", e.g.
      // ["react"] to ["reactz",{}], so only names starting with the prefix are expected in
      // between.
      myStartKey = URLUtil.encodeURIComponent("[\"" + prefix + "\"]");
      // lexicographically maximum key for package name 'prefix'
      myEndKey = URLUtil.encodeURIComponent("[\""+ prefix + "z\",{}]");
    }

    @NotNull
    @Override
    public String getQueryUrl(int from, int limit) {
      return myBaseUrl + "/registry/_design/app/_view/browseAll" +
             "?group_level=2" +
             "&skip=" + from +
             "&limit=" + limit +
             "&start_key=" + myStartKey +
             "&end_key=" + myEndKey;
    }

    @Override
    public int getMaxQueryBatchSize() {
      // Much larger than the full-text page size, so a prefix search usually completes in a single
      // request.
      return 10000;
    }

    @NotNull
    @Override
    public List<NodePackageBasicInfo> parseContent(@NotNull String content) throws IOException {
      List<NodePackageBasicInfo> infos;
      try (JsonReader reader = new JsonReader(new StringReader(content))) {
        return infos = new PrefixPackageListJsonReader(reader).read();
      }
    }

    @Override
    public String toString() {
      return '\'' + myText + "*' (Prefix)";
    }
  }

  private static class FullTextPackageListJsonReader {
    private final JsonReader myReader;
    private final List<NodePackageBasicInfo> myResult = new ArrayList<>();

    FullTextPackageListJsonReader(@NotNull JsonReader reader) {
      myReader = reader;
    }

    @NotNull
    public List<NodePackageBasicInfo> read() throws IOException {
      // Tolerates a non-object body by skipping it and returning an empty list rather than
      // failing.
      if (myReader.peek() != JsonToken.BEGIN_OBJECT) {
        myReader.skipValue();
        return Collections.emptyList();
      }
      myReader.beginObject();
      while (myReader.hasNext()) {
        String name = myReader.nextName();
        // Results are collected only from the "objects" array; every other top-level key is
        // skipped.
        if (name.equals("objects")) {
          readObjects();
        }
        else {
          myReader.skipValue();
        }
      }
      myReader.endObject();
      return myResult;
    }

    private void readObjects() throws IOException {
      if (myReader.peek() != JsonToken.BEGIN_ARRAY) {
        myReader.skipValue();
        return;
      }
      myReader.beginArray();
      while (myReader.hasNext()) {
        readObject();
      }
      myReader.endArray();
    }

    private void readObject() throws IOException {
      if (myReader.peek() != JsonToken.BEGIN_OBJECT) {
        myReader.skipValue();
        return;
      }
      myReader.beginObject();
      while (myReader.hasNext()) {
        String name = myReader.nextName();
        if (name.equals("package")) {
          // readPackageInfo returns null for entries without a name, and addIfNotNull drops those.
          ContainerUtil.addIfNotNull(myResult, readPackageInfo(myReader));
        }
        else {
          myReader.skipValue();
        }
      }
      myReader.endObject();
    }
  }

  private static class PrefixPackageListJsonReader {
    private final JsonReader myReader;
    private final List<NodePackageBasicInfo> myResult = new ArrayList<>();

    PrefixPackageListJsonReader(@NotNull JsonReader reader) {
      myReader = reader;
    }

    @NotNull
    public List<NodePackageBasicInfo> read() throws IOException {
      if (myReader.peek() != JsonToken.BEGIN_OBJECT) {
        myReader.skipValue();
        return Collections.emptyList();
      }
      myReader.beginObject();
      while (myReader.hasNext()) {
        final String name = myReader.nextName();
        // Only the "rows" array is read; the loop stops right after it.
        if ("rows".equals(name)) {
          readPackagesInsideRows();
          break;
        } else {
          myReader.skipValue();
        }
      }
      myReader.endObject();
      return myResult;
    }

    private void readPackagesInsideRows() throws IOException {
      if (myReader.peek() != JsonToken.BEGIN_ARRAY) {
        myReader.skipValue();
        return;
      }
      myReader.beginArray();
      while (myReader.hasNext()) {
        final NodePackageBasicInfo info = readSinglePackage(myReader);
        if (info != null) {
          myResult.add(info);
        }
      }
      myReader.endArray();
    }

    @Nullable
    private static NodePackageBasicInfo readSinglePackage(@NotNull JsonReader reader) throws IOException {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) {
        reader.skipValue();
        return null;
      }
      reader.beginObject();
      NodePackageBasicInfo info = null;
      while (reader.hasNext()) {
        final String name = reader.nextName();
        // Each row's "key" array carries the package data; other row fields are ignored.
        if ("key".equals(name)) {
          info = readArrayInsideKey(reader);
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return info;
    }

    @Nullable
    private static NodePackageBasicInfo readArrayInsideKey(@NotNull JsonReader reader) throws IOException {
      if (reader.peek() != JsonToken.BEGIN_ARRAY) {
        reader.skipValue();
        return null;
      }
      reader.beginArray();
      String name = null;
      String description = null;

      int i = 0;
      while (reader.hasNext()) {
        // Only the first two array slots are read, and only when they are strings: slot 0 is the
        // name, slot 1 the description, everything else is skipped, and a row without a string
        // name yields null.
        if (i<2 && reader.peek() == JsonToken.STRING) {
          final String str = reader.nextString();
          if (0 == i) {
            name = str;
          } else {
            description = str;
          }
        } else {
          reader.skipValue();
        }
        ++i;
      }

      reader.endArray();

      return name != null ? new NodePackageBasicInfo(name, description) : null;
    }
  }
}
