/*
 * Decides whether a config file with one exact name is parsed as JSON or YAML. It reads up to the
 * first 64 bytes and looks at the first character above a space. The result is cached on the
 * virtual file together with the file's timestamp, so detection runs again only after the
 * timestamp changes. When no language with ID "yaml" is registered, the YAML branch falls back to
 * plain text.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.json.JsonLanguage;
import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.LanguageSubstitutor;
import com.intellij.util.ObjectUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterConfigLangSubstitutor extends LanguageSubstitutor {
  private static final Logger LOG = Logger.getInstance(JSLinterConfigLangSubstitutor.class);
  private final static Key<TimestampedData> CHANGEABLE_CONFIG_TYPE_KEY = Key.create("CHANGEABLE_CONFIG_TYPE_KEY");
  @NotNull private final String myFileName;

  protected JSLinterConfigLangSubstitutor(@NotNull String fileName) {
    myFileName = fileName;
  }

  @Override
  public @Nullable Language getLanguage(@NotNull VirtualFile file, @NotNull Project project) {
    // The name comparison is exact and case-sensitive; for any other file null is returned, so
    // this substitutor does not change that file's language.
    if (StringUtil.equals(myFileName, file.getNameSequence())) {
      if (!file.isValid()) {
        return null;
      }

      TimestampedData data = CHANGEABLE_CONFIG_TYPE_KEY.get(file);
      long fileTimeStamp = file.getTimeStamp();
      // A cached result is reused only when its stored timestamp equals the file's current one;
      // any change of timestamp triggers a fresh read.
      if (data == null || data.getTimestamp() != fileTimeStamp) {
        data = new TimestampedData(fileTimeStamp, isJsonDetected(file));
        CHANGEABLE_CONFIG_TYPE_KEY.set(file, data);
      }

      return data.isJsonDetected() ? JsonLanguage.INSTANCE : YamlLanguageHolder.INSTANCE;
    }
    return null;
  }

  /**
   * Number of leading bytes inspected to tell JSON from YAML.
   */
  private static final int JSON_PREVIEW_MAX = 64;

  private static boolean isJsonDetected(@NotNull VirtualFile file) {
    byte[] bytes;
    try {
      bytes = FileUtil.loadFirstAndClose(file.getInputStream(), JSON_PREVIEW_MAX);
    }
    catch (FileNotFoundException ignored) {
      // A missing file or a failed read is treated as JSON rather than propagating the error.
      return true;
    }
    catch (IOException e) {
      LOG.warn("Failed to read first " + JSON_PREVIEW_MAX + " bytes of " + file.getPath(), e);
      return true;
    }
    // The bytes are decoded with the file's own charset before the characters are inspected.
    String startN = new String(bytes, file.getCharset());

    for (int i = 0; i < startN.length(); i++) {
      char c = startN.charAt(i);
      // trimStart
      if (c > ' ') {
        // Every character at or below the space character, including tabs and newlines, is
        // skipped. For example, "  {" and "// note" count as JSON, while "# note" and "key: 1"
        // count as YAML.
        return c == '[' || c == '{' || c == '/';
      }
    }
    // An empty file, or one whose leading bytes are all whitespace, is treated as JSON.
    return true;
  }

  private static class TimestampedData {
    private final long myTimestamp;
    private final boolean myJsonDetected;

    TimestampedData(long timestamp, boolean jsonDetected) {
      myTimestamp = timestamp;
      myJsonDetected = jsonDetected;
    }

    public long getTimestamp() {
      return myTimestamp;
    }

    public boolean isJsonDetected() {
      return myJsonDetected;
    }
  }

  public static class YamlLanguageHolder {
    /**
     * The lookup runs once, when this holder class is first loaded, so a YAML language registered
     * after that point is not picked up.
     */
    public static final Language INSTANCE = ObjectUtils.notNull(Language.findLanguageByID("yaml"), PlainTextLanguage.INSTANCE);
  }
}
