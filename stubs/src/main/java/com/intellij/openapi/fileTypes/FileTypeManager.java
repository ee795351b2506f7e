// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import com.intellij.json.JsonFileType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.impl.FileTypeBean;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The file types of the plug-ins, with the file names they match. They are read, on first use, from
 * the {@code fileType} registrations and from the {@code fileTypeFactory} factories; plain text and JSON are
 * the host's own.
 */
public class FileTypeManager extends FileTypeRegistry {
  /**
   * Rebuilds the name-to-type table whenever the number of fileType and fileTypeFactory extensions
   * changes, seeding plain text and JSON first; every lookup then scans the matchers of each type.
   * Unlike the platform, patterns other than *.suffix are dropped and there are no user-defined
   * associations.
   */
  private static final ExtensionPointName<Object> FILE_TYPE_EP = ExtensionPointName.create("com.intellij.fileType");
  private static final ExtensionPointName<FileTypeFactory> FILE_TYPE_FACTORY_EP = ExtensionPointName.create("com.intellij.fileTypeFactory");
  private static final FileTypeManager ourInstance = new FileTypeManager();

  private final Map<FileType, List<FileNameMatcher>> myAssociations = new LinkedHashMap<>();
  private int myLoadedRegistrations = -1;

  protected FileTypeManager() {
  }

  @NotNull
  public static FileTypeManager getInstance() {
    return ourInstance;
  }

  /** Reads the registrations again whenever their number has changed since the last reading. */
  private synchronized Map<FileType, List<FileNameMatcher>> associations() {
    List<Object> fileTypes = FILE_TYPE_EP.getExtensionList();
    List<FileTypeFactory> factories = FILE_TYPE_FACTORY_EP.getExtensionList();
    int registrations = fileTypes.size() + factories.size();
    if (registrations != myLoadedRegistrations) {
      myLoadedRegistrations = registrations;
      myAssociations.clear();
      register(PlainTextFileType.INSTANCE, new ExtensionFileNameMatcher("txt"));
      register(JsonFileType.INSTANCE, new ExtensionFileNameMatcher(JsonFileType.DEFAULT_EXTENSION));
      for (Object extension : fileTypes) {
        if (extension instanceof FileTypeBean) {
          FileTypeBean bean = (FileTypeBean)extension;
          FileType fileType = bean.getInstance();
          register(fileType);
          if (bean.extensions != null) registerExtensions(fileType, bean.extensions);
          if (bean.fileNames != null) {
            for (String name : bean.fileNames.split(";")) {
              if (!name.isEmpty()) register(fileType, new ExactFileNameMatcher(name));
            }
          }
          if (bean.patterns != null) {
            // the patterns that descriptors give here are all of the form *.suffix
            for (String pattern : bean.patterns.split(";")) {
              if (pattern.startsWith("*.")) register(fileType, new ExtensionFileNameMatcher(pattern.substring(2)));
            }
          }
        }
        else if (extension instanceof FileType) {
          FileType fileType = (FileType)extension;
          register(fileType, new ExtensionFileNameMatcher(fileType.getDefaultExtension()));
        }
      }
      FileTypeConsumer consumer = new FileTypeConsumer() {
        @Override
        public void consume(@NotNull FileType fileType) {
          register(fileType, new ExtensionFileNameMatcher(fileType.getDefaultExtension()));
        }

        @Override
        public void consume(@NotNull FileType fileType, String extensions) {
          register(fileType);
          registerExtensions(fileType, extensions);
        }

        @Override
        public void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers) {
          register(fileType, matchers);
        }
      };
      for (FileTypeFactory factory : factories) {
        factory.createFileTypes(consumer);
      }
    }
    return myAssociations;
  }

  private void registerExtensions(@NotNull FileType fileType, @NotNull String extensions) {
    for (String extension : extensions.split(";")) {
      if (!extension.isEmpty()) register(fileType, new ExtensionFileNameMatcher(extension));
    }
  }

  private void register(@NotNull FileType fileType, FileNameMatcher... matchers) {
    List<FileNameMatcher> list = myAssociations.computeIfAbsent(fileType, t -> new ArrayList<>());
    for (FileNameMatcher matcher : matchers) {
      if (!list.contains(matcher)) list.add(matcher);
    }
  }

  @Override
  @NotNull
  public FileType[] getRegisteredFileTypes() {
    return associations().keySet().toArray(FileType.EMPTY_ARRAY);
  }

  @Override
  @NotNull
  public FileType getFileTypeByFileName(@NotNull CharSequence fileName) {
    FileType best = null;
    int bestLength = -1;
    for (Map.Entry<FileType, List<FileNameMatcher>> entry : associations().entrySet()) {
      for (FileNameMatcher matcher : entry.getValue()) {
        if (!matcher.acceptsCharSequence(fileName)) continue;
        // An exact name beats any extension, and a longer suffix beats a shorter one: for a.d.ts,
        // *.d.ts scores 6 and *.ts scores 4; on a tie, the type registered first is kept.
        int length = matcher instanceof ExactFileNameMatcher ? Integer.MAX_VALUE : matcher.getPresentableString().length();
        if (length > bestLength) {
          best = entry.getKey();
          bestLength = length;
        }
      }
    }
    return best != null ? best : UnknownFileType.INSTANCE;
  }

  @Override
  @NotNull
  public FileType getFileTypeByExtension(@NotNull String extension) {
    String lower = extension.toLowerCase(Locale.ROOT);
    for (Map.Entry<FileType, List<FileNameMatcher>> entry : associations().entrySet()) {
      for (FileNameMatcher matcher : entry.getValue()) {
        // Only extension matchers are checked, so a type registered just by exact file names is
        // never found by its extension.
        if (matcher instanceof ExtensionFileNameMatcher && ((ExtensionFileNameMatcher)matcher).getExtension().equals(lower)) {
          return entry.getKey();
        }
      }
    }
    return UnknownFileType.INSTANCE;
  }

  @NotNull
  public List<FileNameMatcher> getAssociations(@NotNull FileType type) {
    List<FileNameMatcher> matchers = associations().get(type);
    return matchers == null ? new ArrayList<>() : new ArrayList<>(matchers);
  }

  @Override
  public String toString() {
    return "FileTypeManager";
  }
}
