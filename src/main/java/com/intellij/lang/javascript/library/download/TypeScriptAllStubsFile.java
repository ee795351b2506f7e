/*
 * Fetches the recursive tree listing of the DefinitelyTyped repository into a JSON cache file
 * under the config directory. It parses the direct subfolders of types/ into one lazy description
 * per type package and keeps that list behind a soft reference. Downloads are serialized by one
 * lock, and every download attempt, successful or not, drops the soft reference so the next lookup
 * parses the file again. A lookup made before any list is parsed starts a background download and
 * still returns a lazy description. Each description fetches its own folder listing only when its
 * files are first asked for, turning .d.ts and .d.tsx entries into download descriptions.
 */
package com.intellij.lang.javascript.library.download;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.reference.SoftReference;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.impl.DownloadableFileDescriptionImpl;
import com.intellij.util.io.HttpRequests;
import com.intellij.webcore.libraries.LangScriptingContextProvider;
import com.intellij.webcore.libraries.ui.download.DownloadableFileSetDescriptionWithUrl;
import com.intellij.webcore.util.JsonUtil;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAllStubsFile {
  private static final Logger LOG = Logger.getInstance(TypeScriptAllStubsFile.class);
  /**
   * The shared instance; the lock and the soft-referenced list only coordinate callers that go
   * through this object.
   */
  public static final TypeScriptAllStubsFile INSTANCE = new TypeScriptAllStubsFile();

  private static final String URL_ALL = "https://api.github.com/repos/DefinitelyTyped/DefinitelyTyped/git/trees/master?recursive=1";
  private static final String TYPES_DIR = "types/";
  private static final String FILE_URL =
    "https://github.com/DefinitelyTyped/DefinitelyTyped/raw/master/types/";
  private static final String URL_ITEM =
    "https://api.github.com/repos/DefinitelyTyped/DefinitelyTyped/contents/types/";
  private static final String D_TS_FILE = "d.ts";
  private static final String D_TSX_FILE = "d.tsx";

  private final ReentrantLock myLock = new ReentrantLock();
  /**
   * Parsed list from the cache file; the memory manager may clear it and every download sets it to
   * null, so readers fall back to parsing the file again.
   */
  private volatile SoftReference<List<DownloadableFileSetDescriptionWithUrl>> myListSoftReference;

  @NotNull
  static File getAllTsStubDescriptionsCacheFile() {
    // The path is rebuilt on each call but resolves to the same file under the config directory's
    // javascript folder, which both the downloader and the parsers use.
    return new File(PathManager.getConfigPath() + File.separatorChar + "javascript" + File.separatorChar + "all-ts-stub-descriptions-cache.json");
  }

  public void downloadTsStubDescriptionsCacheFile(boolean wait) throws
                                                                                                                       IOException {
    final File file = TypeScriptAllStubsFile.getAllTsStubDescriptionsCacheFile();
    // A failed tryLock means another thread is downloading. With wait set, taking and at once
    // releasing the lock blocks until that download ends, then returns without downloading a
    // second time; without wait the call returns at once.
    if (!myLock.tryLock()) {
      if (!wait) {
        return;
      }
      myLock.lock();
      myLock.unlock();
      return;
    }
    try {
      HttpRequests.request(URL_ALL).connect(request -> {
        try {
          return request.saveToFile(file, null);
        }
        catch (IOException e) {
          // The partial file is deleted so lookups and the freshness check do not parse a
          // truncated listing; the rethrown exception carries the request details.
          FileUtil.delete(file);
          throw new IOException(HttpRequests.createErrorMessage(e, request, true), e);
        }
      });
    }
    finally {
      myLock.unlock();
      // Cleared after every attempt, so the next getCachedUrls reads the newly written file
      // instead of the older parsed list.
      myListSoftReference = null;
    }
  }

  public DownloadableFileSetDescriptionWithUrl getDownloadableFileSetDescription(@NotNull String name) {
    final List<DownloadableFileSetDescriptionWithUrl> urls = getCachedUrls();
    if (urls != null) {
      for (DownloadableFileSetDescriptionWithUrl url : urls) {
        if (name.equals(url.getName())) {
          return url;
        }
      }
      // A parsed list exists but has no entry with this name, so null is returned and no download
      // is started.
      return null;
    }

    // No list yet: a download starts on a pooled thread without waiting and its errors are only
    // logged, while the caller still gets a usable lazy description for the name.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        downloadTsStubDescriptionsCacheFile(false);
      }
      catch (IOException e) {
        LOG.warn(e.getMessage(), e);
      }
    });
    return new LazyDefinitelyTypedFileSetDescription(name);
  }

  @Nullable
  private List<DownloadableFileSetDescriptionWithUrl> getCachedUrls() {
    // Lookup order: the soft-referenced list, then the cache file parsed again, then null when the
    // file is missing or fails to parse.
    final List<DownloadableFileSetDescriptionWithUrl> cachedData = SoftReference.deref(myListSoftReference);
    if (cachedData != null) {
      return cachedData;
    }

    final File cachedFile = TypeScriptAllStubsFile.getAllTsStubDescriptionsCacheFile();

    if (cachedFile.exists()) {
      try {
        return parseDescriptions(cachedFile);
      }
      catch (IOException e) {
        LOG.warn(e.getMessage(), e);
      }
    }
    return null;
  }

  @NotNull
  List<DownloadableFileSetDescriptionWithUrl> parseDescriptions(@NotNull File tsStubDescriptionsJsonFile) throws IOException {
    try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(tsStubDescriptionsJsonFile), StandardCharsets.UTF_8))) {
      final List<DownloadableFileSetDescriptionWithUrl> urls = parseTypes(reader);
      // The parse result is stored, so later lookups skip the file until the reference is cleared.
      myListSoftReference = new SoftReference<>(urls);
      return urls;
    }
  }

  @NotNull
  private static List<DownloadableFileSetDescriptionWithUrl> parseTypes(@NotNull JsonReader reader) throws IOException {
    // Streams the root object and reads only its tree array, skipping every other key; each array
    // entry naming a direct folder under types/ becomes one lazy description.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      throw new IOException("Unable to parse types: root element is not an object");
    }
    final List<DownloadableFileSetDescriptionWithUrl> versions = new ArrayList<>();
    reader.beginObject();
    while (reader.hasNext()) {
      final String name = reader.nextName();

      if ("tree".equals(name)) {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
          throw new IOException("Unable to parse types: tree child is not an array");
        }
        reader.beginArray();

        while (reader.hasNext()) {
          String typeName = parseTypeName(reader);
          if (typeName != null) {
            versions.add(new LazyDefinitelyTypedFileSetDescription(typeName));
          }
        }

        reader.endArray();
      }
      else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return versions;
  }

  @Nullable
  private static String parseTypeName(@NotNull JsonReader reader) throws IOException {
    final Map<String, String> map =
      JsonUtil.getTopLevelStringValues(reader, ContainerUtil.newHashSet("path", "type"));
    final String path = map.get("path");
    final String type = map.get("type");
    // Example: path types/jquery with type tree yields jquery, while types/jquery/v2, or an entry
    // whose type is not tree, yields null.
    if (path != null && "tree".equals(type) && path.startsWith(TYPES_DIR)) {
      String subPath = path.substring(TYPES_DIR.length());
      // only direct children of the types folder
      if (!subPath.contains("/")) {
        return subPath;
      }
    }
    return null;
  }

  @Nullable
  private static String getDefinitionFileExtension(@Nullable String name) {
    if (name == null) {
      return null;
    }
    // Example: index.d.ts gives d.ts, index.d.tsx gives d.tsx, and index.ts or a null name gives
    // null.
    if (name.endsWith("." + D_TS_FILE)) {
      return D_TS_FILE;
    }
    else if (name.endsWith("." + D_TSX_FILE)) {
      return D_TSX_FILE;
    }
    return null;
  }

  private static boolean isFile(@Nullable String type) {
    return "file".equals(type);
  }

  private static class LazyDefinitelyTypedFileSetDescription implements DownloadableFileSetDescriptionWithUrl {
    @NotNull
    private final String myName;
    /**
     * Swapped by getFiles after a failed listing, hence volatile; myListingFailed is set by
     * downloadUrlList and read and reset by getFiles.
     */
    private volatile AtomicNotNullLazyValue<List<DownloadableFileDescription>> myDescriptions;
    private volatile boolean myListingFailed;

    LazyDefinitelyTypedFileSetDescription(@NotNull String name) {
      // The file listing is fetched on the first getFiles call and the result is reused after that;
      // a listing that failed is fetched again on the next call.
      myDescriptions = AtomicNotNullLazyValue.createValue(this::downloadDescriptions);
      myName = name;
    }

    public void downloadLibrary(@NotNull Project project,
                                @NotNull LangScriptingContextProvider provider,
                                @Nullable Component notificationAreaComponent,
                                @Nullable Runnable onLibraryCreated) {
      // Library creation is delegated to the roots provider, which is handed this description
      // itself.
      TypeScriptDefinitionFilesRootsProvider.LibraryCreator.downloadTypesLibrary(project, this, notificationAreaComponent, onLibraryCreated);
    }

    @NotNull
    public String getUrl() {
      // Base folder URL for raw file downloads; for the name jquery it ends in types/jquery/.
      return FILE_URL + myName + "/";
    }

    @Override
    @NotNull
    public String getName() {
      return myName;
    }

    @Override
    @NotNull
    public String getVersionString() {
      return "@types";
    }

    @NotNull
    private List<DownloadableFileDescription> downloadDescriptions() {
      final Collection<String> files = filterDuplicateFilesWithVersion(downloadUrlList());
      return ContainerUtil.map(files, name -> {
        final String fileName = getFileNameWithoutExtension(name);
        final String ext = getDefinitionFileExtension(name);
        // Holds because downloadUrlList keeps only names with a d.ts or d.tsx ending. Example:
        // index.d.ts becomes a description with URL base plus index.d.ts, name index and extension
        // d.ts.
        assert ext != null;
        return new DownloadableFileDescriptionImpl(getUrl() + name, fileName, ext);
      });
    }

    @NotNull
    @Override
    public List<? extends DownloadableFileDescription> getFiles() {
      final List<DownloadableFileDescription> files = myDescriptions.getValue();
      // The empty list from the failed fetch is still returned to this caller; only the lazy value
      // is swapped.
      if (myListingFailed) {
        myListingFailed = false;
        myDescriptions = AtomicNotNullLazyValue.createValue(this::downloadDescriptions);
      }
      return files;
    }

    @NotNull
    private static Collection<String> filterDuplicateFilesWithVersion(Collection<String> names) {
      // let's filter out files with version suffixes, something like name-1.2.3.d.ts

      final Map<String, String> fileNamesWithoutExtensionsToFullNames = new LinkedHashMap<>();

      for (String name : names) {
        final String fileNameWithoutExtension = getFileNameWithoutExtension(name);

        if (StringUtil.isEmpty(fileNameWithoutExtension)) {
          continue;
        }

        // Keyed by base name in first-seen order; a later name with the same base, such as
        // index.d.tsx after index.d.ts, replaces the earlier full name.
        fileNamesWithoutExtensionsToFullNames.put(fileNameWithoutExtension, name);
      }


      final Set<String> fileNamesWithoutExtensions = fileNamesWithoutExtensionsToFullNames.keySet();

      final Collection<String> results = new ArrayList<>();

      for (Map.Entry<String, String> entry : fileNamesWithoutExtensionsToFullNames.entrySet()) {
        final String nameWithoutExtension = entry.getKey();
        String normalizedName = getNormalizedName(nameWithoutExtension);
        // Example: with foo.d.ts and foo-1.2.3.d.ts, the base foo-1.2.3 normalizes to foo, which
        // is present, so only foo.d.ts is kept; foo-1.2.3.d.ts on its own would be kept.
        if (!nameWithoutExtension.equals(normalizedName) && fileNamesWithoutExtensions.contains(normalizedName)) {
          continue;
        }
        results.add(entry.getValue());
      }

      return results;
    }

    private static String getNormalizedName(@NotNull String name) {
      int index = name.indexOf("-");
      // Cuts at the first hyphen followed by a digit, so react-dom-16 gives react-dom. A hyphen at
      // index 0 ends the search, and a trailing hyphen or no such hyphen returns the name
      // unchanged.
      while (index > 0) {
        int nextIndex = index + 1;
        if (nextIndex >= name.length()) {
          break;
        }

        final char ch = name.charAt(nextIndex);
        if (StringUtil.isDecimalDigit(ch)) {
          return name.substring(0, index);
        }

        index = name.indexOf("-", nextIndex);
      }
      return name;
    }

    /**
     * Strips the last two extensions, so index.d.ts becomes index and foo-1.2.3.d.ts becomes
     * foo-1.2.3.
     */
    private static String getFileNameWithoutExtension(String full) {
      //skip d.ts or d.tsx
      return FileUtilRt.getNameWithoutExtension(FileUtilRt.getNameWithoutExtension(full));
    }

    @NotNull
    private Collection<String> downloadUrlList() {
      final Collection<String> files = new ArrayList<>();

      try {
      // Requests the contents listing of this type's folder and keeps only entries whose type is
      // file and whose name ends in .d.ts or .d.tsx; a response that is not an array leaves the
      // list empty.
      HttpRequests.request(URL_ITEM + myName).connect(
        new HttpRequests.RequestProcessor<Object>() {
          @Override
          public Object process(@NotNull HttpRequests.Request request) throws IOException {
            final JsonElement rootElement = new JsonParser().parse(request.getReader());
            if (rootElement instanceof JsonArray) {
              for (JsonElement element : ((JsonArray)rootElement)) {
                if (element.isJsonObject()) {
                  final JsonObject object = element.getAsJsonObject();
                  final String name = JsonUtil.getChildAsString(object, "name");
                  final String type = JsonUtil.getChildAsString(object, "type");
                  String ext = getDefinitionFileExtension(name);
                  if (isFile(type) && ext != null) {
                    files.add(name);
                  }
                }
              }
            }
            return null;
          }
        }
        );
      }
      catch (IOException e) {
        LOG.warn(e.getMessage(), e);
        // Names gathered before the failure are dropped, so a failed listing yields an empty list
        // and sets the flag that getFiles checks.
        files.clear();
        myListingFailed = true;
      }
      return files;
    }
  }
}
