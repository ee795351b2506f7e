/*
 * Command-line tool that builds the popular-package list in the nested-array format
 * PopularNodePackagesProvider reads. main downloads each page of npm's most-depended-upon listing
 * into a temporary directory as "<page>.html", then parses those files back in page order and caps
 * the result at MAX_PACKAGE_COUNT. It then appends any EXPLICITLY_REQUIRED_PACKAGES missing from
 * the scraped list, each with a description fetched from the npm registry, and writes the JSON
 * file to the working directory. parsedInfos extracts one page's packages and is used both while
 * downloading, to decide whether to retry, and when parsing the saved files.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight.popularPackages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;
import com.intellij.webcore.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PopularPackageListGenerator {

  /**
   * Names appended after the scraped ones when the listing does not already contain them.
   */
  private static final String[] EXPLICITLY_REQUIRED_PACKAGES = new String[] {
    "svelte",
    "@angular/core",
    "@angular/material",
    "react",
    "@material-ui/core",
    "react-bootstrap",
    "ionic",
    "cordova",
    "vue",
    "vuetify",
    "bootstrap-vue",
    "quasar",
    "ember-cli",
    "react-native",
    "electron",
    "express",
    "gatsby",
    "next",
    "graphql",
    "graphql-relay",
    "apollo-client",
    "jest",
    "enzyme",
    "mocha",
    "karma",
    "protractor",
    "cucumber",
    "ava",
    "eslint",
    "tslint",
    "flow-bin",
    "prettier",
  };
  private static final String MOST_DEPENDED_UPON_PACKAGES_DIR = "most-depended-upon-packages";
  /**
   * Has to match the number of packages npm shows on one page, since parsedInfos rejects any page
   * with a different count.
   */
  private static final int PACKAGES_PER_PAGE = 36;
  /**
   * With 36 per page this needs (1000 + 35) / 36 = 28 pages, which is 1008 packages, trimmed to
   * 1000 in parseAll.
   */
  private static final int MAX_PACKAGE_COUNT = 1000;

  public static void main(String[] args) throws IOException {
    File downloadRoot = download();
    List<NodePackageBasicInfo> infos = parseAll(downloadRoot);
    infos = ensureRequiredPackages(infos);
    writePackages(infos, new File("popular-node-packages.json"));
  }

  @NotNull
  private static List<NodePackageBasicInfo> ensureRequiredPackages(@NotNull List<NodePackageBasicInfo> infos) {
    // Removing each scraped name leaves only the required names not found; a name occurs once in
    // the array, so one removal clears it.
    List<String> missingPackages = ContainerUtil.newArrayList(EXPLICITLY_REQUIRED_PACKAGES);
    for (NodePackageBasicInfo info : infos) {
      missingPackages.remove(info.getName());
    }
    if (missingPackages.isEmpty()) {
      return infos;
    }
    // The input list is copied, not changed, and the missing packages follow it in the array's
    // order.
    List<NodePackageBasicInfo> newInfos = new ArrayList<>(infos);
    newInfos.addAll(ContainerUtil.map(missingPackages, name -> createInfo(name)));
    return newInfos;
  }

  @NotNull
  private static NodePackageBasicInfo createInfo(String name) {
    // Filled inside the request lambda; it stays null if the request fails or the registry
    // document has no top-level description.
    Ref<String> description = new Ref<>();
    String url = "https://registry.npmjs.org/" + name;
    RequestBuilder requestBuilder = HttpRequests.request(url);
    requestBuilder.connectTimeout(10000);
    requestBuilder.readTimeout(10000);
    try {
      // Reads the top-level object's properties one by one, skipping each value until
      // "description" is found, then stops reading.
      requestBuilder.connect(request -> {
        JsonReader reader = new JsonReader(request.getReader());
        reader.beginObject();
        while (reader.hasNext()) {
          String propertyName = reader.nextName();
          if ("description".equals(propertyName)) {
            description.set(reader.nextString());
            return true;
          }
          reader.skipValue();
        }
        return false;
      });
    }
    catch (Exception e) {
      // The package is still added, just without a description.
      log("failed to fetch description for " + name);
    }
    return new NodePackageBasicInfo(name, description.get());
  }

  private static File download() throws IOException {
    // The third argument keeps the directory after the JVM exits, so the saved pages stay
    // available.
    File baseDir = FileUtil.createTempDirectory("popular-node-packages-data", null, false);
    if (!baseDir.isDirectory()) {
      throw new RuntimeException("Not a directory: " + baseDir.getAbsolutePath());
    }
    download("https://www.npmjs.com/browse/depended?offset=%d", new File(baseDir, MOST_DEPENDED_UPON_PACKAGES_DIR));
    return baseDir;
  }

  private static void download(@NotNull String urlPrefix, @NotNull File dir) throws IOException {
    log("\n=== Downloading to " + dir.getAbsolutePath() + " ===");

    // The page count is the ceiling of MAX_PACKAGE_COUNT / PACKAGES_PER_PAGE, so the last page may
    // overshoot the cap.
    for (int page = 0; page < (MAX_PACKAGE_COUNT + PACKAGES_PER_PAGE - 1) / PACKAGES_PER_PAGE; page++) {
      // An effectively final copy for the lambda; it also names the saved file, which parse later
      // orders by this number.
      int index = page;
      // The listing is addressed by package offset, not page number, so page 2 asks for offset 72.
      String url = String.format(urlPrefix, page * PACKAGES_PER_PAGE);
      long startNano = System.nanoTime();
      RequestBuilder requestBuilder = HttpRequests.request(url);
      requestBuilder.connectTimeout(10000);
      requestBuilder.readTimeout(10000);

      // The tuner sets the same Cookie header on every request made for this page.
      requestBuilder.tuner(new HttpRequests.ConnectionTuner() {
        @Override
        public void tune(@NotNull URLConnection connection) {
          connection.setRequestProperty("Cookie", "<NPMJS_SESSION_COOKIE>");
        }
      });

      int attempts = 0;
      boolean downloaded = false;

      // Retry until the page yields packages or the attempts run out
      while (!downloaded && attempts < 10) {
        int attemptNumber = attempts;
        // connect returns the lambda's Boolean, and Boolean.TRUE.equals also treats a null result
        // as a failed attempt.
        downloaded = Boolean.TRUE.equals(requestBuilder.connect(request -> {
          String content = request.readString(null);
          HttpURLConnection hc = ObjectUtils.tryCast(request.getConnection(), HttpURLConnection.class);
          // requireNonNull fails if the connection is not HTTP, because the status code is needed
          // for the log line.
          int responseCode = Objects.requireNonNull(hc).getResponseCode();
          File file = new File(dir, index + ".html");
          log("Downloaded in %d ms, content: %s, %s, response: %d, attempts: %d, file: %s, ",
              TimeoutUtil.getDurationMillis(startNano), content.length(), url, responseCode, attemptNumber, file.getName());
          // The page is saved before parsing, so the raw HTML is on disk even if parsing throws,
          // and each retry overwrites the previous attempt's file.
          FileUtil.writeToFile(file, content);
          // The one-second pause spaces out requests to the listing.
          TimeoutUtil.sleep(1000);
          List<NodePackageBasicInfo> infos = parsedInfos(content);
          return infos.size() > 0;
        }));
        attempts++;
      }
    }
  }

  private static void log(String format, Object... args) {
    // The text is used as a printf format with a newline added.
    System.out.printf(format + "\n", args);
  }

  @NotNull
  public static List<NodePackageBasicInfo> parseAll(@NotNull File downloadRoot) throws IOException {
    List<NodePackageBasicInfo> mostDependedUponInfos = parse(new File(downloadRoot, MOST_DEPENDED_UPON_PACKAGES_DIR));
    log("");
    log("Most depended upon: " + mostDependedUponInfos.size());
    // Trims the 1008 downloaded entries to MAX_PACKAGE_COUNT while keeping their rank order.
    return mostDependedUponInfos.stream().limit(MAX_PACKAGE_COUNT).collect(Collectors.toList());
  }

  @NotNull
  private static List<NodePackageBasicInfo> parse(@NotNull File dir) throws IOException {
    if (!dir.isDirectory()) {
      throw new RuntimeException();
    }
    File[] files = ObjectUtils.notNull(dir.listFiles(), ArrayUtilRt.EMPTY_FILE_ARRAY);
    // Numeric ordering puts "10.html" after "9.html" rather than after "1.html"; a file name that
    // is not a number throws NumberFormatException.
    Arrays.sort(files, (o1, o2) -> {
      String name1 = o1.getName();
      String name2 = o2.getName();
      int fileIndex1 = Integer.parseInt(FileUtilRt.getNameWithoutExtension(name1));
      int fileIndex2 = Integer.parseInt(FileUtilRt.getNameWithoutExtension(name2));
      return fileIndex1 - fileIndex2;
    });
    final List<NodePackageBasicInfo> infos = new ArrayList<>();
    Set<String> names = new HashSet<>();
    for (File file : files) {
      log("Parsing " + file.getAbsolutePath());
      String content = FileUtil.loadFile(file);
      List<NodePackageBasicInfo> parsedInfos = parsedInfos(content);
      for (NodePackageBasicInfo info : parsedInfos) {
        // A name seen on two pages, as happens when the listing shifts between fetches, aborts the
        // run instead of counting the package twice.
        if (!names.add(info.getName())) {
          throw new RuntimeException("Duplicated name " + info.getName());
        }
        infos.add(info);
      }
    }
    return infos;
  }

  @NotNull
  private static List<NodePackageBasicInfo> parsedInfos(@NotNull String content) {
    // The page data is embedded as a JSON object inside a script tag
    Matcher matcher = Pattern.compile("<script integrity=\"[^\"]*\">").matcher(content);
    if (!matcher.find()) {
      throw new RuntimeException("Cannot find script content");
    }
    int start = matcher.end();
    int end = content.indexOf("</script>", start);
    if (start == -1 || end == -1) {
      throw new RuntimeException("Cannot find script content");
    }
    String scriptContent = content.substring(start, end);
    // Any text in the script before the first brace is skipped, so only the object itself is
    // parsed.
    int jsonStart = scriptContent.indexOf('{');
    if (jsonStart == -1) {
      throw new RuntimeException("Cannot find script content");
    }
    JsonElement element = new JsonParser().parse(scriptContent.substring(jsonStart));
    // The packages sit at context.packages, and each must have a name.
    JsonArray packagesArray = element.getAsJsonObject().getAsJsonObject("context").getAsJsonArray("packages");
    if (packagesArray == null) {
      throw new RuntimeException("No packages parsed");
    }
    final List<NodePackageBasicInfo> infos = new ArrayList<>();
    for (JsonElement packageElement : packagesArray) {
      JsonObject packageJson = packageElement.getAsJsonObject();
      String name = JsonUtil.getChildAsString(packageJson, "name");
      String description = JsonUtil.getChildAsString(packageJson, "description");
      NodePackageBasicInfo nodePackageBasicInfo = new NodePackageBasicInfo(Objects.requireNonNull(name), normalizeDescription(description));
      infos.add(nodePackageBasicInfo);
    }
    // Each page must yield exactly PACKAGES_PER_PAGE entries, so a short or reshaped page fails
    // here instead of shifting later ranks.
    if (infos.size() != PACKAGES_PER_PAGE) {
      throw new RuntimeException(
        "Unexpected parsed packages count. Actual: " + infos.size() + ", expected: " + PACKAGES_PER_PAGE
      );
    }
    return infos;
  }

  @Nullable
  private static String normalizeDescription(@Nullable String description) {
    if (description == null) {
      return null;
    }

    // XML entities are decoded first so the checks below see plain text.
    description = StringUtil.unescapeXmlEntities(description);
    // A trailing period is dropped only from single-sentence text, so "Fast framework." becomes
    // "Fast framework" while "Does A. Does B." keeps its period.
    if (!description.contains(". ")) {
      description = StringUtil.trimEnd(description, ".");
    }

    // Text starting with a markdown image link holds no usable description and becomes null.
    if (description.startsWith("[![")) {
      return null;
    }
    return description;
  }

  /**
   * Writes an outer array indented by one space, with each entry kept on one line by clearing the
   * indent inside it, and omits a null description, so an entry is [name, description] or [name]
   * as doParse expects.
   */
  private static void writePackages(@NotNull List<NodePackageBasicInfo> names, @NotNull File outputFile) throws IOException {
    try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
      writer.setIndent(" ");
      writer.beginArray();
      for (NodePackageBasicInfo info : names) {
        writer.beginArray();
        writer.setIndent("");
        writer.value(info.getName());
        if (info.getDescription() != null) {
          writer.value(info.getDescription());
        }
        writer.endArray();
        writer.setIndent(" ");
      }
      writer.endArray();
    }
    log(names.size() + " packages are written to " + outputFile.getAbsolutePath());
  }
}
