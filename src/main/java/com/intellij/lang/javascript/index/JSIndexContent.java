/*
 * Holds one file's indexing results: implicit elements by key, custom single entries, and
 * additional data by key. createFromFile builds them by running the file's dialect-specific custom
 * indexer over its PSI. It visits children through acceptChildren, then passes JS files to
 * processJsFile. Results are cached at two levels. indexFile stores them on the FileContent, and
 * get stores them on the PsiFile through CachedValuesManager.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.Key;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.indexing.FileContent;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIndexContent {
  public static final String REQUIRE_DATA_MAIN_KEY = "js.require.data.main";

  private static final Key<JSIndexContent> ourJSIndexContent = Key.create("js.index.content");

  /**
   * These maps are the builder's own instances, assigned without copying.
   */
  @NotNull
  public final Map<String, Collection<JSImplicitElementsIndex.JSElementProxy>> myImplicitElements;
  @NotNull
  public final Map<String, String> myCustomSingleEntries;
  @NotNull
  private final Map<Key, Object> myAdditionalData;

  public JSIndexContent(@NotNull JSIndexContentBuilder builder) {
    myImplicitElements = builder.myImplicitElements;
    myCustomSingleEntries = builder.myCustomSingleEntries;
    myAdditionalData = builder.myAdditionalData;
  }

  @NotNull
  public Map<String, Collection<JSImplicitElementsIndex.JSElementProxy>> getImplicitElements() {
    return myImplicitElements;
  }

  @NotNull
  public static JSIndexContent indexFile(final FileContent content) {
    // The unlocked read is the fast path; the second read inside the lock keeps two threads from
    // building content twice for the same FileContent.
    JSIndexContent indexContent = content.getUserData(ourJSIndexContent);
    if (indexContent != null) {
      return indexContent;
    }
    synchronized (content) {
      indexContent = content.getUserData(ourJSIndexContent);
      if (indexContent != null) {
        return indexContent;
      }
      // Goes through get, so a PsiFile that already has cached content reuses it instead of
      // indexing again.
      indexContent = get(getPsiFileForIndexing(content));
      content.putUserData(ourJSIndexContent, indexContent);
      return indexContent;
    }
  }

  @NotNull
  private static PsiFile getPsiFileForIndexing(FileContent content) {
    return content.getPsiFile();
  }

  @NotNull
  private static JSIndexContent createFromFile(@NotNull PsiFile file) {

    final JSIndexContentBuilder indexBuilder = new JSIndexContentBuilder();

    final JSCustomIndexer visitor = JSDialectSpecificHandlersFactory
      .forElement(file)
      .createCustomIndexer(file, indexBuilder);

    acceptChildren(file, visitor);

    // acceptChildren deliberately skips JS files, so their whole content comes from this
    // processJsFile call.
    if (file instanceof JSFile) {
      visitor.processJsFile((JSFile)file);
    }
    return new JSIndexContent(indexBuilder);
  }

  public static void acceptChildren(PsiFile file, PsiElementVisitor visitor) {
    if (file instanceof JSFile) {
      // JS files are processed separately by the indexer
    } else if (file instanceof XmlFile) {
      file.acceptChildren(visitor);
    } else {
      final FileViewProvider viewProvider = file.getViewProvider();
      // A file type outside the index's list has only its HTML tree visited, and only if the view
      // provider has one; listed types have every PSI root of the view provider visited.
      if (!JSImplicitElementsIndex.Holder.containFileType(file.getFileType())) {
        final PsiFile htmlFile = viewProvider.getPsi(HTMLLanguage.INSTANCE);
        if (htmlFile != null) {
          htmlFile.acceptChildren(visitor);
        }
      } else {
        for (PsiFile f : viewProvider.getAllFiles()) {
          f.acceptChildren(visitor);
        }
      }
    }
  }

  /**
   * Reads the value stored under the key in the additional-data map, returning null when the
   * indexer stored nothing there.
   */
  @Nullable
  public <T> T getAdditionalData(@NotNull Key<T> key) {
    //noinspection unchecked
    return (T)key.get(myAdditionalData);
  }

  @NotNull
  public static JSIndexContent get(@NotNull final PsiFile file) {
    // The cached result depends on the file itself, so it is recomputed after the file changes.
    return CachedValuesManager.getCachedValue(file, () -> new CachedValueProvider.Result<>(createFromFile(file), file));
  }
}
