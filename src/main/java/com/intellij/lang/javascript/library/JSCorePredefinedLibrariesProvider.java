/*
 * Supplies the predefined JavaScript library files (DOM and browser typings, ES5 and ES6-level
 * TypeScript lib files, Flow typings and React typings) as sets of VirtualFiles, and answers
 * whether a file name, file or PSI element belongs to them. Each set is built once, on first
 * access, by a lazy value. Named files are resolved in the TypeScript external folder through a
 * shared concurrent cache that evicts entries whose file became invalid. The table rows feed both
 * the library models offered to a project and the membership sets. Files needed for resolve depend
 * on the project's language level.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexingDataKeys;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for predefined ECMAScript library files
 *
 * <p/>It is used in two modes - for creating initial libraries configuration and for checking library files type.
 */
public class JSCorePredefinedLibrariesProvider extends JSPredefinedLibraryProvider {
  private static final String ON = "On";
  public static final String LIB_HTML = "HTML";
  public static final String LIB_NASHORN = "Nashorn";
  public static final String LIB_NODE = "Node.js Core";

  public static final String ECMASCRIPT5_JS = "lib.es5.d.ts";
  public static final String BROWSER_D_TS = "browser.d.ts";

  public static final String FLOW_UTILITIES_D_TS = "flow.utilities.d.ts";

  public static final String ES2019_DECORATORS_D_TS = "es2019decorators.d.ts";

  /**
   * Each row holds the library name, then its activation flag, then file names from index 2 on.
   * getFiles and isWebLibraryFileName depend on this layout, and the asserts require at least one
   * file per row.
   */
  private static final String[][] ourPredefinedLibraries = {
    {LIB_HTML, ON,
      "lib.dom.d.ts", "lib.dom.iterable.d.ts", "lib.scripthost.d.ts", "lib.webworker.d.ts", "lib.webworker.importscripts.d.ts",
      BROWSER_D_TS, "xpath.d.ts", "websql.d.ts",
      "lib.esnext.bigint.d.ts",
      ES2019_DECORATORS_D_TS}
  };

  private static final String[] ES5_LIB_FILES = {ECMASCRIPT5_JS};

  private static final String[] ourJSXLibraries = {"react.d.ts"};

  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourJSXPredefLibFiles = newAtomicNotNullLazyValue(ourJSXLibraries);

  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourJSCorePredefLibFiles =
    newAtomicNotNullLazyValue(ES5_LIB_FILES);

  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourFlowJSCorePredefLibFiles =
    newAtomicNotNullLazyValue(new String[]{FLOW_UTILITIES_D_TS});

  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourFlowJSPredefLibFiles =
    new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        HashSet<VirtualFile> files = new HashSet<>();
        // Reads the whole "flow" subfolder of the TypeScript compiler folder. listFiles gives null
        // when the folder is missing or unreadable, which yields an empty set.
        final File dirFile = new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "flow");
        File[] flowFiles = dirFile.listFiles();

        if (flowFiles != null) {
          for(File each: flowFiles) {
            // Files that cannot be found as VirtualFiles are skipped rather than stored as null.
            ContainerUtil.addIfNotNull(files, JSLibraryUtil.findFileByIO(each, false));
          }
        }

        return files;
      }
  };

  /**
   * Union of the table's files, the ES5 lib, the Flow utilities and the ES6-level TypeScript lib
   * files; isECMAScriptLibraryFileName checks names against it.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourJSPredefLibFiles =
    new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        final Set<VirtualFile> result = new HashSet<>();

        for (String[] lib : ourPredefinedLibraries) {
          assert lib.length >= 3;
          result.addAll(getFiles(lib));
        }
        result.addAll(getJavaScriptCorePredefinedLibraryFiles());
        result.addAll(getFlowJSCorePredefinedLibraryFiles());
        // ES6_LIB_CONDITION is declared below this field, but it is read only when compute runs on
        // the first getValue, after static initialization has finished.
        result.addAll(TypeScriptUtil.getLibFiles(ES6_LIB_CONDITION, false));

        return result;
      }
    };

  private static final Condition<String> ES6_LIB_CONDITION = name -> isES6Lib(name);

  /**
   * Broader than ourJSPredefLibFiles: it takes every TypeScript lib file without the ES6 filter
   * and also adds the React typings.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> ourAllJSPredefLibFiles =
    new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        Set<VirtualFile> result = new HashSet<>(getJavaScriptPredefinedLibraryFiles());

        for (String[] lib : ourPredefinedLibraries) {
          assert lib.length >= 3;
          result.addAll(getFiles(lib));
        }

        result.addAll(TypeScriptUtil.getLibFiles(Conditions.<String>alwaysTrue(), false));
        addFiles(result, ourJSXLibraries);

        return result;
      }
    };

  /**
   * getPredefinedLibFile returns ref.get() whenever a Ref exists, so an entry whose Ref holds null
   * stands for a lookup that found nothing.
   */
  private static final Map<String, Ref<VirtualFile>> ourLibFileCache = ContainerUtil.newConcurrentMap();

  public static boolean isECMAScriptLibraryFileName(String fileName) {
    // Matches by name only, so a file elsewhere with the same name as a predefined file also
    // counts.
    for (VirtualFile file : ourJSPredefLibFiles.getValue()) {
      if (fileName.equals(file.getName())) return true;
    }
    return false;
  }

  public static boolean isWebLibraryFileName(String fileName) {
    // An index of at least 2 means a file name in the HTML row. The row name at 0, the flag "On"
    // at 1 and an absent name (-1) all give false; for example, "lib.dom.d.ts" sits at 2 and gives
    // true.
    return ArrayUtil.indexOf(ourPredefinedLibraries[0], fileName) >= 2;
  }

  public static boolean isCoreLibraryFile(@NotNull VirtualFile libFile) {
    // React typings are in the full set but are excluded here, so they are not treated as core
    // files.
    return getAllJSPredefinedLibraryFiles().contains(libFile) && !(getJSXPredefinedLibraryFiles().contains(libFile));
  }

  public static boolean isLibraryElement(@Nullable PsiElement element) {
    // Goes to the original file so that copies of a PSI file map back to the library file they
    // came from.
    PsiFile psiFile = element != null ? element.getContainingFile() : null;
    psiFile = psiFile != null ? psiFile.getOriginalFile() : null;
    VirtualFile vFile = psiFile != null ? psiFile.getVirtualFile() : null;

    // When the PSI file has no VirtualFile, it tries the file kept by indexing and then the view
    // provider's file.
    if (vFile == null) vFile = psiFile != null ? IndexingDataKeys.VIRTUAL_FILE.get(psiFile) : null;
    if (vFile == null && psiFile != null) vFile = psiFile.getViewProvider().getVirtualFile();
    // A LightVirtualFile is replaced by its original; if that is null, the result is false.
    if(vFile instanceof  LightVirtualFile) vFile = ((LightVirtualFile)vFile).getOriginalFile();

    return vFile != null && isCoreLibraryFile(vFile);
  }

  @NotNull
  public static Set<VirtualFile> getJavaScriptPredefinedLibraryFiles() {
    return ourJSPredefLibFiles.getValue();
  }

  @NotNull
  public static Set<VirtualFile> getJSXPredefinedLibraryFiles() {
    return ourJSXPredefLibFiles.getValue();
  }

  @NotNull
  public static VirtualFile getReactLibraryFile() {
    // The set is empty when react.d.ts was not found, and next() then throws
    // NoSuchElementException.
    return getJSXPredefinedLibraryFiles().iterator().next();
  }

  @NotNull
  public static Set<VirtualFile> getJavaScriptCorePredefinedLibraryFiles() {
    return ourJSCorePredefLibFiles.getValue();
  }

  @NotNull
  public static Set<VirtualFile> getFlowJSCorePredefinedLibraryFiles() {
    return ourFlowJSCorePredefLibFiles.getValue();
  }

  public static Set<VirtualFile> getFlowJSPredefinedLibraryFiles() {
    return ourFlowJSPredefLibFiles.getValue();
  }

  @Override
  @NotNull
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull final Project project) {
    List<ScriptingLibraryModel> libs = new ArrayList<>();
    for (String[] lib : ourPredefinedLibraries) {
      assert lib.length >= 3;

      String name = lib[0];
      String activation = lib[1];

      Set<VirtualFile> files = getFiles(lib);

      libs.add(
        ScriptingLibraryModel.createPredefinedLibrary(
          name, VfsUtilCore.toVirtualFileArray(files), ON.equals(activation)));
    }

    return libs.toArray(ScriptingLibraryModel.EMPTY_ARRAY);
  }

  @Override
  @NotNull
  public Set<VirtualFile> getRequiredLibraryFilesToIndex() {
    // Copies into a new set because the JSX set is unmodifiable.
    HashSet<VirtualFile> result = new HashSet<>(getJSXPredefinedLibraryFiles());
    result.addAll(getFlowJSPredefinedLibraryFiles());
    return result;
  }

  @Override
  @NotNull
  public Set<VirtualFile> getRequiredLibraryFilesForResolve(@NotNull final Project project) {
    Set<VirtualFile> result = new HashSet<>();
    JSLanguageLevel languageLevel = JSRootConfiguration.getInstance(project).getLanguageLevel();

    // ES6-level lib files are added only for ES6-compatible language levels; the ES5 lib and the
    // Flow utilities are added at every level.
    if (languageLevel.isES6Compatible()) {
      result.addAll(TypeScriptUtil.getLibFiles(ES6_LIB_CONDITION, false));
    }

    result.addAll(JSCorePredefinedLibrariesProvider.getJavaScriptCorePredefinedLibraryFiles());
    result.addAll(JSCorePredefinedLibrariesProvider.getFlowJSCorePredefinedLibraryFiles());

    return result;
  }

  @NotNull
  public static Set<VirtualFile> getAllJSPredefinedLibraryFiles() {
    return ourAllJSPredefLibFiles.getValue();
  }

  @NotNull
  private static Set<VirtualFile> getFiles(String[] lib) {
    assert lib.length >= 3;
    Set<VirtualFile> files = new HashSet<>();
    // Starts at index 2 to skip the name and the activation flag; files that are not found are
    // left out.
    for (int i = 2; i < lib.length; i++) {
      String fileName = lib[i];
      VirtualFile vFile = getPredefinedLibFile(fileName);

      if (vFile != null) {
        files.add(vFile);
      }
    }
    return files;
  }

  @Nullable
  private static VirtualFile getPredefinedLibFile(@NotNull String libFileName) {
    // Looks in the cache first; on a miss it resolves the file on disk and stores the result via
    // cacheFile.
    Ref<VirtualFile> ref = getCachedFileRef(libFileName);
    if (ref != null) return ref.get();
    VirtualFile file = findFileByURL(libFileName);
    return cacheFile(libFileName, file);
  }

  private static boolean isES6Lib(@NotNull String fileName) {
    // The ES5 lib counts as part of the ES6 set, while any ".full.d.ts" file is excluded.
    if (ArrayUtil.contains(fileName, ES5_LIB_FILES)) return true;
    if (StringUtil.endsWith(fileName, ".full.d.ts")) return false;

    String libName = TypeScriptUtil.getLibraryName(fileName);
    // Only a library name longer than four characters is passed to isES6LibName; shorter or empty
    // names give false.
    if (!StringUtil.isEmpty(libName) && libName.length() > 4) {
      return TypeScriptUtil.isES6LibName(libName);
    }
    return false;
  }

  @Nullable
  private static VirtualFile findFileByURL(@NotNull String libFileName) {
    File file = new File(TypeScriptUtil.getTypeScriptExternalFolderFile(), libFileName);
    return JSLibraryUtil.findFileByIO(file, false);
  }

  @Nullable
  private static Ref<VirtualFile> getCachedFileRef(@NotNull final String libFileName) {
    Ref<VirtualFile> ref = ourLibFileCache.get(libFileName);
    VirtualFile file = ref != null ? ref.get() : null;
    // A cached file that is no longer valid evicts its entry, so the next lookup resolves the file
    // again. A Ref holding null is kept as it is.
    if (file != null && !file.isValid()) {
      ourLibFileCache.remove(libFileName);
      ref = null;
    }
    return ref;
  }

  @Contract("_, null -> null")
  @Nullable
  private static VirtualFile cacheFile(@NotNull String libFileName, @Nullable VirtualFile file) {
    return JSLibraryUtil.cacheFile(libFileName, file, ourLibFileCache);
  }

  private static void addFiles(@NotNull Set<VirtualFile> files, @NotNull String... fileNames) {
    for (String jsxLibraryFileName : fileNames) {
      VirtualFile file = getPredefinedLibFile(jsxLibraryFileName);
      if (file != null) {
        files.add(file);
      }
    }
  }

  @NotNull
  private static AtomicNotNullLazyValue<Set<VirtualFile>> newAtomicNotNullLazyValue(@NotNull final String[] predefinedFileNames) {
    return new AtomicNotNullLazyValue<Set<VirtualFile>>() {
      @NotNull
      @Override
      protected Set<VirtualFile> compute() {
        // Sized to the number of names; the set is wrapped as unmodifiable so callers of the
        // shared lazy value cannot change it.
        Set<VirtualFile> files = new HashSet<>(predefinedFileNames.length);

        addFiles(files, predefinedFileNames);

        return Collections.unmodifiableSet(files);
      }
    };
  }
}
