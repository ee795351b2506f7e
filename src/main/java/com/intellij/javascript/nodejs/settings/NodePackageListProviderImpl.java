/*
 * Serves the list of all npm package names from a JSON cache file in the IDE system directory, and
 * refreshes that cache from the network when needed. A read first parses the cache. If it is
 * missing or cannot be parsed, the caller waits on the update lock and downloads synchronously. If
 * it parses but is not valid, it is returned at once and a pooled-thread refresh is started. An
 * update tries a gzipped prebuilt list first, then falls back to the full npm registry listing and
 * takes each entry's "name" field. JSON_FILE_LOCK serializes cache reads and writes across
 * instances, while myUpdateLock keeps one instance's updates from overlapping.
 */
package com.intellij.javascript.nodejs.settings;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.platform.templates.github.DownloadUtil;
import com.intellij.util.TimeoutUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageListProviderImpl implements NodePackageListProvider {
  private static final Logger LOG = Logger.getInstance(NodePackageListProviderImpl.class);

  /**
   * The same pattern writes "_updated" in writePackageNamesWithLock and parses it in
   * doReadPackages, so changing it in one place breaks reading of existing cache files.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss Z";
  private static final String ALL_NODE_PACKAGE_NAMES_URL = "http://download.jetbrains.com/idea/nodejs/all-node-package-names-json.gzip";
  private static final String NPM_REGISTRY_ALL_URL = "http://registry.npmjs.org/-/all";
  /**
   * Static, so it guards the single cache file for every instance; reads and writes both hold it,
   * so a reader never parses a file that is half written.
   */
  private static final Object JSON_FILE_LOCK = new Object();

  /**
   * Per-instance lock held for the whole of a synchronous or background update, so this provider
   * runs at most one download at a time.
   */
  private final ReentrantLock myUpdateLock = new ReentrantLock();

  private NodePackageListProviderImpl() {
  }

  @NotNull
  @Override
  public List<String> listAllRemotePackageNames() throws IOException {
    NodePackageNames packageNames = getAllNodePackageNames();
    // Callers get a read-only view and cannot alter the names held by the NodePackageNames object.
    return Collections.unmodifiableList(packageNames.getNames());
  }

  @NotNull
  private NodePackageNames getAllNodePackageNames() throws IOException {
    File allPackageNamesFile = getAllPackageNamesJsonFile();
    NodePackageNames packageNames = readPackageNamesFileWithLock(allPackageNamesFile);
    if (packageNames == null) {
      // Taken before waiting on the lock: if another thread rewrote the file during the wait, the
      // modification time differs and the file is reread instead of being downloaded again.
      long beforeLastModified = allPackageNamesFile.lastModified();
      myUpdateLock.lock();
      try {
        if (beforeLastModified != allPackageNamesFile.lastModified()) {
          packageNames = readPackageNamesFileWithLock(allPackageNamesFile);
        }
        // Still null when the file did not change or the reread failed, so the download runs under
        // the lock and blocks the caller.
        if (packageNames == null) {
          try {
            packageNames = updateSync();
          }
          catch (IOException e) {
            LOG.warn("Cannot update all node packages synchronously", e);
            // Rethrown because this branch has no stale names to fall back on.
            throw e;
          }
        }
      }
      finally {
        myUpdateLock.unlock();
      }
      return packageNames;
    }
    else if (!packageNames.isValid()) {
      logOutdated(packageNames);
      updateAsync();
    }
    return packageNames;
  }

  @Nullable
  private static NodePackageNames readPackageNamesFileWithLock(@NotNull File allPackageNamesJsonFile) {
    synchronized (JSON_FILE_LOCK) {
      // A missing file gives null, which getAllNodePackageNames treats as a reason for a
      // synchronous update.
      if (allPackageNamesJsonFile.isFile()) {
        try {
          long startNanoTime = System.nanoTime();
          NodePackageNames packageNames = readPackageNamesFile(allPackageNamesJsonFile, false);
          // Age in fractional days; a file generated 36 hours ago gives 129600000 / 86400000 =
          // 1.50.
          double pastDays = (System.currentTimeMillis() - packageNames.getGenerationTimeMillis()) / (1.0 * TimeUnit.DAYS.toMillis(1));
          LOG.info(String.format("%d node packages has been read in %d ms, updated %.2f days ago: %s",
                                 packageNames.getNames().size(),
                                 TimeoutUtil.getDurationMillis(startNanoTime),
                                 pastDays, allPackageNamesJsonFile.getAbsolutePath()));
          return packageNames;
        }
        catch (IOException e) {
          // Every parse failure, including an empty name list, becomes null here, so a corrupt
          // cache leads to a fresh download instead of an error.
          LOG.warn("Cannot parse " + allPackageNamesJsonFile.getAbsolutePath(), e);
        }
      }
    }
    return null;
  }

  @NotNull
  private static File getAllPackageNamesJsonFile() {
    // The cache lives at extLibs/nodejs/all-node-package-names.json under the IDE system path.
    return new File(PathManager.getSystemPath(), "extLibs" + File.separator + "nodejs" + File.separator + "all-node-package-names.json");
  }

  private void updateAsync() {
    // Scheduling is skipped while any update holds the lock; the pooled task still takes the lock
    // itself, so it waits if an update starts after this check.
    if (!myUpdateLock.isLocked()) {
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        LOG.info("Updating all node package names asynchronously ...");
        myUpdateLock.lock();
        try {
          updateSync();
        } catch (Exception e) {
          // Only logged, as there is no caller to report to; the names already returned stay in
          // use.
          LOG.warn("Cannot update all node packages", e);
        }
        finally {
          myUpdateLock.unlock();
        }
      });
    } else {
      LOG.info("Async update was skipped, because another update is in progress");
    }
  }

  @NotNull
  private static NodePackageNames readPackageNamesFile(@NotNull File allPackageNamesFile, boolean gzipped) throws IOException {
    // The finally block closes the reader whether parsing succeeds or throws, and closing it also
    // closes the underlying file stream.
    JsonReader reader = newJsonReader(allPackageNamesFile, gzipped);
    try {
      return doReadPackages(reader, allPackageNamesFile);
    }
    finally {
      closeSilently(reader);
    }
  }

  @NotNull
  private static JsonReader newJsonReader(@NotNull File allPackagesJsonFile, boolean gzipped) throws IOException {
    InputStream inputStream = new BufferedInputStream(new FileInputStream(allPackagesJsonFile), 128 * 1024);
    if (gzipped) {
      try {
        // GZIPInputStream reads the gzip header in its constructor, so a file that is not gzip
        // fails here; the buffered stream is closed before the error is rethrown.
        inputStream = new GZIPInputStream(inputStream);
      }
      catch (IOException e) {
        closeSilently(inputStream);
        throw e;
      }
    }
    return new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
  }

  @NotNull
  private static NodePackageNames doReadPackages(@NotNull JsonReader reader,
                                                 @NotNull File jsonFile) throws IOException {
    reader.beginObject();
    // The file's modification time is the fallback generation time when "_updated" is absent or
    // cannot be parsed.
    long generationTimeMillis = jsonFile.lastModified();
    List<String> names = null;
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("_updated".equals(key)) {
        String generatedDateStr = reader.nextString();
        // Created per use because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        try {
          Date date = format.parse(generatedDateStr);
          generationTimeMillis = date.getTime();
        }
        catch (ParseException e) {
          LOG.warn(String.format("Cannot parse generation date '%s' as '%s'", generatedDateStr, DATE_FORMAT), e);
        }
      } else if ("_total_package_count".equals(key)) {
        // The count is only checked to be non-negative; it is never compared with the number of
        // names actually read.
        int totalPackageCount = reader.nextInt();
        if (totalPackageCount < 0) {
          throw new IOException("Invalid package count " + totalPackageCount + " inside " + jsonFile.getAbsolutePath());
        }
        names = new ArrayList<>();
      } else if ("package_names".equals(key)) {
        // When no count key came earlier, the list is created here so the names are still
        // collected.
        if (names == null) {
          LOG.warn("Package count not specified");
          names = new ArrayList<>();
        }
        reader.beginArray();
        while (reader.hasNext()) {
          names.add(reader.nextString());
        }
        reader.endArray();
      } else {
        // Unknown keys are skipped, so extra fields do not break parsing.
        reader.skipValue();
      }
    }
    reader.endObject();
    // An absent or empty array is an error, so such a file counts as unusable:
    // readPackageNamesFileWithLock turns it into null and updateSync moves on to the registry.
    if (names == null || names.size() == 0) {
      throw new IOException("No packages found inside " + jsonFile.getAbsolutePath());
    }
    return new NodePackageNames(generationTimeMillis, names);
  }

  private static void closeSilently(@NotNull Closeable closeable) {
    try {
      closeable.close();
    }
    catch (IOException ioe) {
      LOG.warn("Cannot close stream", ioe);
    }
  }

  public static void logOutdated(@NotNull NodePackageNames names) throws IOException {
    // Age is computed the same way as in readPackageNamesFileWithLock.
    double pastDays = (System.currentTimeMillis() - names.getGenerationTimeMillis()) / (1.0 * TimeUnit.DAYS.toMillis(1));
    LOG.warn(String.format("Node package names were generated %.2f days ago", pastDays));
  }

  @NotNull
  private static NodePackageNames updateSync() throws IOException {
    try {
      File gzippedJson = FileUtil.createTempFile("intellij-all-node-package-names-json", ".gzip");
      downloadAndLog(ALL_NODE_PACKAGE_NAMES_URL, gzippedJson);
      // The prebuilt list uses the same layout as the cache, so the cache parser reads it, with
      // gzip turned on.
      NodePackageNames packageNames = readPackageNamesFile(gzippedJson, true);
      FileUtil.delete(gzippedJson);
      // Only a valid download replaces the cache; an outdated one is logged and the registry
      // fallback runs.
      if (packageNames.isValid()) {
        writePackageNamesWithLock(packageNames);
        return packageNames;
      }
      else {
        logOutdated(packageNames);
      }
    }
    catch (IOException e) {
      // A download or parse failure of the first source falls through to the registry; failures in
      // the fallback are not caught here and reach the caller.
      LOG.warn("Cannot update all package names", e);
    }

    // Fall back to extracting the names from the full npm registry listing
    File allNpmRegistryFile = FileUtil.createTempFile("intellij-all-npm-registry", ".json");
    downloadAndLog(NPM_REGISTRY_ALL_URL, allNpmRegistryFile);
    // Each top-level key other than "_updated" is treated as one package entry.
    List<String> names = extractNames(allNpmRegistryFile);
    FileUtil.delete(allNpmRegistryFile);
    // Stamped with the current time because the listing carries no generation date of its own.
    NodePackageNames registryNames = new NodePackageNames(System.currentTimeMillis(), names);
    writePackageNamesWithLock(registryNames);
    return registryNames;
  }

  private static void downloadAndLog(@NotNull String url, @NotNull File file) throws IOException {
    LOG.info("Downloading " + url + " to " + file.getAbsolutePath() + " ...");
    // Wall-clock milliseconds, used only for the timing log line.
    long startTimeMillis = System.currentTimeMillis();
    DownloadUtil.downloadAtomically(null, url, file);
    LOG.info(String.format("%s downloaded in %d ms", url, System.currentTimeMillis() - startTimeMillis));
  }

  private static List<String> extractNames(@NotNull File jsonFile) throws IOException {
    long startTimeMillis = System.currentTimeMillis();
    List<String> names = new ArrayList<>();
    try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile), StandardCharsets.UTF_8), 64 * 1024))) {
      reader.beginObject();
      while (reader.hasNext()) {
        String key = reader.nextName();
        // Matched case-insensitively here, while doReadPackages compares "_updated" exactly.
        if ("_updated".equalsIgnoreCase(key)) {
          reader.skipValue();
        } else {
          // The name comes from the entry's "name" field, not from its key; entries without that
          // field are logged and left out.
          String name = readPackageName(reader);
          if (name == null) {
            LOG.warn("Cannot parse info for node package '" + key + "'");
          }
          else {
            names.add(name);
          }
        }
      }
      reader.endObject();
      LOG.info(String.format("%d package names extracted in %d ms", names.size(), System.currentTimeMillis() - startTimeMillis));
    }
    return names;
  }

  @Nullable
  private static String readPackageName(@NotNull JsonReader reader) throws IOException {
    // Each entry value must be an object; any other value makes beginObject throw and aborts the
    // whole extraction.
    reader.beginObject();
    String name = null;
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("name".equals(key)) {
        // If "name" appears more than once, the last value wins.
        name = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return name;
  }

  private static void writePackageNamesWithLock(@NotNull NodePackageNames packageNames) throws IOException {
    // Holds the same lock as readers, because the cache file is overwritten in place.
    synchronized (JSON_FILE_LOCK) {
      File allPackageNamesJsonFile = getAllPackageNamesJsonFile();
      FileUtil.createParentDirs(allPackageNamesJsonFile);
      try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(allPackageNamesJsonFile), StandardCharsets.UTF_8))) {
        // A one-space indent only affects readability; the parser does not depend on it.
        writer.setIndent(" ");
        writer.beginObject();
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        // Writes the three keys doReadPackages understands, with the count before the array so the
        // reader creates its list without the missing-count warning.
        writer.name("_updated").value(df.format(new Date(packageNames.getGenerationTimeMillis())));
        writer.name("_total_package_count").value(packageNames.getNames().size());
        writer.name("package_names");
        writer.beginArray();
        for (String name : packageNames.getNames()) {
          writer.value(name);
        }
        writer.endArray();
        writer.endObject();
      }
    }
  }
}
