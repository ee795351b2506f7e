package com.intellij.javascript.testing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The projects of an Angular CLI workspace (angular.json, or .angular-cli.json of the older CLI) and the directories
 * they live in.
 */
public final class AngularCliConfig {
  private static final Logger LOG = Logger.getInstance(AngularCliConfig.class);
  /**
   * The order matters: in one directory angular.json is taken over .angular-cli.json.
   */
  private static final String[] CONFIG_FILE_NAMES = {"angular.json", ".angular-cli.json"};

  @NotNull private final File myConfigFile;
  /**
   * The names of the projects and their root directories, absolute and system-independent.
   */
  @NotNull private final Map<String, String> myProjectRoots;

  private AngularCliConfig(@NotNull File configFile, @NotNull Map<String, String> projectRoots) {
    myConfigFile = configFile;
    myProjectRoots = projectRoots;
  }

  @NotNull
  public File getConfigFile() {
    return myConfigFile;
  }

  /**
   * The config of the workspace the directory is in: the nearest config file in it or above it.
   */
  @Nullable
  public static AngularCliConfig findProjectConfig(@NotNull File dir) {
    // Walks up to the file system root. The first directory with a config file decides, even when
    // that file cannot be read.
    for (File current = dir; current != null; current = current.getParentFile()) {
      for (String name : CONFIG_FILE_NAMES) {
        File configFile = new File(current, name);
        if (configFile.isFile()) {
          return parse(configFile);
        }
      }
    }
    return null;
  }

  @Nullable
  private static AngularCliConfig parse(@NotNull File configFile) {
    // Unreadable files and malformed JSON (a RuntimeException from Gson) are logged and give null.
    try (Reader reader = Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8)) {
      JsonElement root = JsonParser.parseReader(reader);
      Map<String, String> roots = new LinkedHashMap<>();
      // A root that is not an object gives a config with no projects.
      if (root.isJsonObject()) {
        // Relative project roots are resolved against the directory of the config file.
        String workspaceDir = FileUtil.toSystemIndependentName(configFile.getAbsoluteFile().getParent());
        JsonElement projects = root.getAsJsonObject().get("projects");
        if (projects != null && projects.isJsonObject()) {
          for (Map.Entry<String, JsonElement> entry : projects.getAsJsonObject().entrySet()) {
            // A project without a string "root" maps to the workspace itself, e.g. "/w";
            // "projects/app" maps to "/w/projects/app".
            String projectRoot = entry.getValue().isJsonObject() ? getString(entry.getValue().getAsJsonObject(), "root") : null;
            roots.put(entry.getKey(), resolve(workspaceDir, StringUtil.notNullize(projectRoot)));
          }
        }
      }
      return new AngularCliConfig(configFile, roots);
    }
    catch (IOException | RuntimeException e) {
      LOG.info("Cannot read " + configFile.getPath(), e);
      return null;
    }
  }

  @Nullable
  private static String getString(@NotNull JsonObject object, @NotNull String name) {
    JsonElement element = object.get(name);
    return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
  }

  @NotNull
  private static String resolve(@NotNull String workspaceDir, @NotNull String root) {
    String path = FileUtil.isAbsolute(root) ? root : workspaceDir + "/" + root;
    // Dot segments are resolved and the trailing slash is dropped, e.g. "/w/./app/" gives
    // "/w/app", so root lengths compare fairly.
    return StringUtil.trimEnd(FileUtil.toCanonicalPath(FileUtil.toSystemIndependentName(path), '/'), "/");
  }

  /**
   * The name of the project whose root holds the file; of the nested ones the innermost; null when no project does.
   */
  @Nullable
  public String getProjectContainingFile(@NotNull VirtualFile file) {
    String path = file.getPath();
    String result = null;
    // The longest matching root is the innermost. With "/w" and "/w/projects/lib" both holding a
    // file, the lib project wins; on equal lengths the first one in the config stays.
    int resultLength = -1;
    for (Map.Entry<String, String> entry : myProjectRoots.entrySet()) {
      String root = entry.getValue();
      // A path equal to the root counts as inside it.
      if (FileUtil.isAncestor(root, path, false) && root.length() > resultLength) {
        result = entry.getKey();
        resultLength = root.length();
      }
    }
    return result;
  }
}
