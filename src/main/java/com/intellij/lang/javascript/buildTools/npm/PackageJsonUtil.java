package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.PackageJsonDependency;
import com.intellij.json.JsonFileType;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for finding, parsing and creating package.json files. A file counts as package.json by
 * its name alone.
 */
public final class PackageJsonUtil {
  private static final String FILE_NAME = "package.json";
  private static final Key<CachedData> DATA_KEY = Key.create("PackageJsonUtil.data");

  private PackageJsonUtil() {
  }

  public static boolean isPackageJsonFile(@NotNull VirtualFile file) {
    // A directory named package.json does not count.
    return !file.isDirectory() && FILE_NAME.equals(file.getName());
  }

  public static boolean isPackageJsonFile(@NotNull PsiFile file) {
    // Needs JSON PSI as well as the name, so a package.json open under another file type gives
    // false.
    return file instanceof JsonFile && FILE_NAME.equals(file.getName());
  }

  @Nullable
  public static VirtualFile findChildPackageJsonFile(@Nullable VirtualFile dir) {
    // A missing, invalid or non-directory argument gives null rather than failing.
    if (dir == null || !dir.isValid() || !dir.isDirectory()) {
      return null;
    }
    VirtualFile child = dir.findChild(FILE_NAME);
    // A child directory named package.json is skipped, so callers can treat the result as a file.
    return child != null && child.isValid() && !child.isDirectory() ? child : null;
  }

  /**
   * @return the nearest package.json in the given directory (or the directory of the given file) and above
   */
  @Nullable
  public static VirtualFile findUpPackageJson(@Nullable VirtualFile fileOrDir) {
    // A file starts the search at its parent. A directory starts with itself, so its own
    // package.json is found first.
    VirtualFile dir = fileOrDir != null && !fileOrDir.isDirectory() ? fileOrDir.getParent() : fileOrDir;
    while (dir != null) {
      VirtualFile packageJson = findChildPackageJsonFile(dir);
      if (packageJson != null) {
        return packageJson;
      }
      dir = dir.getParent();
    }
    return null;
  }

  /**
   * Gives the processor the package.json files from the given directory (or the directory of the given file) up to
   * the root, nearest first, until it returns false.
   */
  public static void processUpPackageJsonFiles(@NotNull Project project,
                                               @NotNull VirtualFile fileOrDir,
                                               @NotNull Processor<? super VirtualFile> processor) {
    VirtualFile dir = fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParent();
    // The walk stops once the project is disposed, so the processor is not called for a closed
    // project.
    while (dir != null && !project.isDisposed()) {
      VirtualFile packageJson = findChildPackageJsonFile(dir);
      if (packageJson != null && !processor.process(packageJson)) {
        return;
      }
      dir = dir.getParent();
    }
  }

  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull VirtualFile packageJson) {
    return getOrCreateData(packageJson, false);
  }

  /**
   * The parsed content of the file (of its unsaved document, if there is one), parsed again only when it has
   * changed since it was parsed last or when {@code refresh} is true.
   */
  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull VirtualFile packageJson, boolean refresh) {
    // getCachedDocument does not load the file. When a document is already loaded, its unsaved
    // text is what gets parsed.
    Document document = FileDocumentManager.getInstance().getCachedDocument(packageJson);
    long stamp = document != null ? document.getModificationStamp() : packageJson.getModificationStamp();
    CachedData cached = packageJson.getUserData(DATA_KEY);
    // Document stamps and file stamps are separate counters. The source flag keeps a document
    // stamp from being matched against a file stamp, so a document loaded or dropped since the
    // last parse forces a new one.
    if (!refresh && cached != null && cached.myStamp == stamp && cached.myFromDocument == (document != null)) {
      return cached.myData;
    }
    PackageJsonData data = PackageJsonData.parse(packageJson, document);
    // One cache entry per file, kept in its user data and replaced on every parse.
    packageJson.putUserData(DATA_KEY, new CachedData(data, stamp, document != null));
    return data;
  }

  @Nullable
  public static JsonFile getContainingPackageJsonFile(@Nullable PsiElement element) {
    PsiFile file = element != null ? element.getContainingFile() : null;
    if (file instanceof JsonFile) {
      VirtualFile virtualFile = file.getViewProvider().getVirtualFile();
      // A JSON file with any other name gives null.
      if (FILE_NAME.equals(virtualFile.getName())) {
        return (JsonFile)file;
      }
    }
    return null;
  }

  public static boolean isInsidePackageJsonFile(@NotNull PsiElement element) {
    return getContainingPackageJsonFile(element) != null;
  }

  @Nullable
  public static JsonProperty findContainingProperty(@Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JsonProperty.class, false);
  }

  /**
   * @return the property of the top-level object of package.json that holds the given property (maybe the property
   * itself)
   */
  @Nullable
  public static JsonProperty findContainingTopLevelProperty(@Nullable JsonProperty property) {
    JsonFile file = getContainingPackageJsonFile(property);
    if (file == null) {
      return null;
    }
    JsonValue topLevelValue = file.getTopLevelValue();
    JsonProperty current = property;
    while (current != null) {
      // A property nested in objects or arrays is walked up until the one directly in the
      // top-level value.
      if (current.getParent() == topLevelValue) {
        return current;
      }
      // The strict lookup starts above current, so each step moves up, and the loop ends with null
      // at the file root.
      current = PsiTreeUtil.getParentOfType(current, JsonProperty.class, true);
    }
    return null;
  }

  /**
   * @return true for an entry of "dependencies", "devDependencies" and the other dependency sections
   */
  public static boolean isPackageDependencyProperty(@NotNull JsonProperty property) {
    PsiElement parent = property.getParent();
    if (!(parent instanceof JsonObject)) {
      return false;
    }
    PsiElement section = parent.getParent();
    // The object must be the section's value: in {"dependencies": {"lodash": "^4"}}, "lodash" is a
    // dependency entry.
    if (!(section instanceof JsonProperty) || ((JsonProperty)section).getValue() != parent) {
      return false;
    }
    JsonProperty sectionProperty = (JsonProperty)section;
    // A section with a dependency name that sits deeper than the top level does not count.
    return PackageJsonDependency.findDependencyByName(sectionProperty.getName()) != null &&
           findContainingTopLevelProperty(sectionProperty) == sectionProperty;
  }

  /**
   * Tells whether the lowest version that a version range of package.json allows ("^4.1.0", "~2.0", ">=3", "4.x")
   * has the given major version or a greater one; UNSURE for ranges without a version ("latest", "*", URLs ...).
   */
  @NotNull
  public static ThreeState isVersionGreaterOrEqualMajor(@NotNull String versionRange, int major) {
    String range = versionRange.trim();
    int start = 0;
    // Leading operators, 'v' and spaces are skipped: "^4.1.0" starts the number at index 1, and
    // ">= 3" starts it at index 3.
    while (start < range.length() && "^~>=<v ".indexOf(range.charAt(start)) >= 0) {
      start++;
    }
    int end = start;
    while (end < range.length() && Character.isDigit(range.charAt(end))) {
      end++;
    }
    // No digits gives UNSURE. More than nine digits also gives UNSURE, since ten digits could
    // overflow int in parseInt.
    if (end == start || end - start > 9) {
      return ThreeState.UNSURE;
    }
    int rangeMajor = Integer.parseInt(range.substring(start, end));
    // Only the major part is read. "4.x" and "~4.2" both give 4, so the answer is YES for major 4
    // and NO for major 5.
    return rangeMajor >= major ? ThreeState.YES : ThreeState.NO;
  }

  /**
   * Creates a package.json with the name of the directory and the usual fields in the directory, and opens it in
   * an editor if {@code open} is true.
   */
  @NotNull
  public static PsiFile createPackageJson(@NotNull PsiDirectory directory, boolean open) {
    // The name is lower-cased, and each run of other characters becomes one dash: "My App" gives
    // "my-app".
    String name = StringUtil.toLowerCase(directory.getName()).replaceAll("[^a-z0-9._~-]+", "-");
    String text = "{\n" +
                  "  \"name\": \"" + StringUtil.escapeStringCharacters(name) + "\",\n" +
                  "  \"version\": \"1.0.0\",\n" +
                  "  \"description\": \"\",\n" +
                  "  \"main\": \"index.js\",\n" +
                  "  \"scripts\": {\n" +
                  "    \"test\": \"echo \\\"Error: no test specified\\\" && exit 1\"\n" +
                  "  },\n" +
                  "  \"author\": \"\",\n" +
                  "  \"license\": \"ISC\"\n" +
                  "}\n";
    PsiFile file = PsiFileFactory.getInstance(directory.getProject()).createFileFromText(FILE_NAME, JsonFileType.INSTANCE, text);
    // Adding to a directory needs a write action. The element returned by add is the one in the
    // directory, so that one is opened and returned, not the file built from text.
    PsiFile added = WriteAction.compute(() -> (PsiFile)directory.add(file));
    if (open) {
      added.navigate(true);
    }
    return added;
  }

  /**
   * The parsed data, with the stamp and the source (document or file) it was parsed from.
   */
  private static final class CachedData {
    private final PackageJsonData myData;
    private final long myStamp;
    private final boolean myFromDocument;

    private CachedData(@NotNull PackageJsonData data, long stamp, boolean fromDocument) {
      myData = data;
      myStamp = stamp;
      myFromDocument = fromDocument;
    }
  }
}
