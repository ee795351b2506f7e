/*
 * Resolves an AMD module name that is not a file path to the script files it stands for, using the
 * alias maps stored by the require path index and the named AMD modules index. multiResolve goes
 * through ResolveCache with a static resolver that calls resolveInner, so repeated lookups reuse
 * the result. resolveInner first collects one serialized alias map per indexed file. Among the
 * maps that contain the name, it prefers the one closest to the host file. For each HTML page that
 * is, or includes, that file, it looks up the aliased ".js" file relative to the page's data-main
 * script directory, or else the page's own directory.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.index.JSCustomSingleEntriesIndex;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.include.FileIncludeManager;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.CommonProcessors;
import com.intellij.util.SmartList;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class JSNonFileAmdModuleReference extends PsiPolyVariantReferenceBase<PsiElement> implements JSModuleBaseReference {
  /**
   * Static so that every instance hands the cache the same resolver; incompleteCode is ignored
   * because the lookup does not depend on it.
   */
  private static final ResolveCache.PolyVariantResolver<JSNonFileAmdModuleReference> MY_RESOLVER =
    (ref, incompleteCode) -> ref.resolveInner();

  @NotNull
  private final String myName;

  public JSNonFileAmdModuleReference(@NotNull PsiElement host, @NotNull String name) {
    // Passing true makes the reference soft, so a name that resolves to nothing is not reported as
    // an error.
    super(host, true);
    myName = name;
  }

  @NotNull
  @Override
  public final ResolveResult[] multiResolve(boolean incompleteCode) {
    // The cache keeps the result until PSI changes and guards against recursion; resolution always
    // runs as complete code, whatever the argument says.
    return ResolveCache.getInstance(getElement().getProject())
      .resolveWithCaching(JSNonFileAmdModuleReference.this, MY_RESOLVER, true, false);
  }

  private ResolveResult[] resolveInner() {
    PsiElement host = getElement();
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(host);
    // Keyed by the provider's file, so a later alias element in the same file overwrites an
    // earlier one and each file contributes one map.
    Map<VirtualFile, String> map = new THashMap<>();
    StubIndex.getInstance().processElements(
      JSAmdRequirePathIndex.KEY, "jsRequirePathAliases", host.getProject(), scope, JSImplicitElementProvider.class,
      CommonProcessors.processAll(provider -> {
        JSElementIndexingData indexingData = provider.getIndexingData();
        Collection<JSImplicitElement> implicitElements = indexingData != null ? indexingData.getImplicitElements() : null;
        if (implicitElements != null) {
          for (JSImplicitElement jsImplicitElement : implicitElements) {
            // The index key alone is not enough; both the element name and the "arp" user string
            // must match before a map is taken.
            if ("jsRequirePathAliases".equals(jsImplicitElement.getName()) && "arp".equals(jsImplicitElement.getUserString())) {
              map.put(provider.getContainingFile().getVirtualFile(), jsImplicitElement.getTypeString());
            }
          }
        }
      })
    );
    // myName may carry quotes, so 'jquery' becomes jquery for the lookups below.
    String unquoted = StringUtil.unquoteString(myName);
    VirtualFile contextVirtualFile = host.getContainingFile().getViewProvider().getVirtualFile();
    PsiManager psiManager = host.getManager();
    VirtualFile matchingFile = null;
    List<PsiElement> matchingElements = new SmartList<>();
    for (Map.Entry<VirtualFile, String> entry : map.entrySet()) {
      String typeString = entry.getValue();
      // Cheap substring test before deserializing; false hits such as a longer alias containing
      // the name are dropped by the exact lookup at 98.
      if (!typeString.contains(unquoted)) continue;
      VirtualFile key = entry.getKey();

      // a config closer to the context replaces earlier matches, a farther one is skipped
      boolean putFirst = false;
      if (matchingFile != null) {
        // A negative result means this config is closer than the last matched file, so its results
        // replace the earlier ones. A positive result skips it, and ties add to the list.
        int compare = JSAmdUtil.compareClosenessesToContext(key, matchingFile, contextVirtualFile);
        if (compare < 0) {
          putFirst = true;
        }
        else if (compare > 0) {
          continue;
        }
      }
      Map<String, String> amdMap = JSAmdIndexingHandler.deserializeMap(typeString);
      String match = amdMap.get(unquoted);
      if (match == null) continue;
      // The alias target has no extension, so for example lib/jquery is looked up as
      // lib/jquery.js.
      String matchToUse = match + ".js";


      // The config file itself comes first, followed by the pages that include it.
      final VirtualFile[] includingFiles = FileIncludeManager.getManager(host.getProject()).getIncludingFiles(key, false);
      List<VirtualFile> allCandidates = new ArrayList<>(includingFiles.length + 1);
      allCandidates.add(key);
      allCandidates.addAll(Arrays.asList(includingFiles));

      for (VirtualFile candidate : allCandidates) {
        // Only HTML pages can provide a base directory, so a non-HTML config file counts only
        // through the pages that include it.
        if (candidate.getFileType() != HtmlFileType.INSTANCE) {
          continue;
        }
        final Ref<String> dataMainContents = Ref.create(null);
        // The processor returns false after the first value, so only the first data-main entry
        // found for the page is used.
        FileBasedIndex.getInstance().processValues(
          JSCustomSingleEntriesIndex.INDEX_ID, "js.require.data.main", candidate, (file, value) -> {
            dataMainContents.set(value);
            return false;
          }, scope);


        // paths are resolved relative to the data-main script's directory when it is present
        VirtualFile baseDir = candidate.getParent();
        if (!dataMainContents.isNull()) {
          // For example, a data-main value of js/main points to js/main.js beside the page, and if
          // that file exists, paths resolve from js/.
          String dataMainPath = dataMainContents.get() + ".js";

          final VirtualFile dataMainFile = candidate.getParent().findFileByRelativePath(dataMainPath);
          if (dataMainFile != null) {
            baseDir = dataMainFile.getParent();
          }
        }
        // A page with no parent directory, such as one at a file-system root, cannot anchor a
        // relative path.
        if (baseDir == null) continue;

        VirtualFile candidateVirtualFile = baseDir.findFileByRelativePath(matchToUse);
        final PsiFile psiFile;
        if (candidateVirtualFile != null && (psiFile = psiManager.findFile(candidateVirtualFile)) != null) {
          matchingFile = candidateVirtualFile;
          // Earlier matches are cleared only once this closer config actually yields a file; if
          // the file is not found, the old results stay.
          if (putFirst) {
            matchingElements.clear();
          }
          matchingElements.add(psiFile);
        }
      }
    }

    // Alias matches come first, then modules declared by name, which are looked up with the name
    // still quoted.
    PsiElement[] results = Stream.concat(matchingElements.stream(), JSAmdModulesIndex.findNamedAmdModules(host, myName, scope).stream())
      .toArray(PsiElement[]::new);

    return PsiElementResolveResult.createResults(results);
  }
}
