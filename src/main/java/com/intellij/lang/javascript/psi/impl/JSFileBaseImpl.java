package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSMinifiedFileUtil;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the files of the JavaScript dialects. What the file says about itself as a whole (module
 * kind, ES6 syntax, referenced paths, test framework) is computed once per version of the file and
 * kept, or read from the stub when the file is not parsed.
 */
public abstract class JSFileBaseImpl extends PsiFileBase implements JSFile {
  /**
   * The stamp and the data are published together in one pair, so a reader never matches data of
   * one version with the stamp of another. The field is volatile so that other threads see the
   * pair.
   */
  private volatile Pair<Long, JSFileCachedData> myCachedData;

  protected JSFileBaseImpl(@NotNull final FileViewProvider viewProvider, @NotNull final Language language) {
    super(viewProvider, language);
  }

  /**
   * The data of the current version of the file, computed when there is none yet.
   */
  @NotNull
  public JSFileCachedData getCachedData() {
    final JSFileCachedData data = tryGetCachedData();
    // Concurrent callers may each compute the data; the pair stored last is the one kept.
    if (data != null) return data;
    final JSFileCachedData computed = computeCachedData();
    // The data is stored under the current modification stamp, so any later edit makes it stale.
    myCachedData = Pair.create(getModificationStamp(), computed);
    return computed;
  }

  /**
   * The data of the current version of the file if it is known already: from the stub or from an
   * earlier computation; null otherwise.
   */
  @Nullable
  public JSFileCachedData tryGetCachedData() {
    // Stub data is preferred because it is available without building the tree.
    final StubElement stub = getGreenStub();
    if (stub instanceof JSFileStubImpl) {
      final JSFileCachedData stubData = ((JSFileStubImpl)stub).getCachedData();
      if (stubData != null) return stubData;
    }
    final Pair<Long, JSFileCachedData> cached = myCachedData;
    // A pair stored under an older stamp counts as missing.
    return cached != null && cached.first == getModificationStamp() ? cached.second : null;
  }

  /**
   * Lets the framework handlers record what they know about the file, then walks the whole tree
   * with the evaluator of the dialect, the way the stub builder does.
   */
  @NotNull
  private JSFileCachedData computeCachedData() {
    final JSFileCachedData data = new JSFileCachedData();
    // The framework handlers run first and write into the same data object that the evaluator then
    // receives.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(this)) {
      handler.processFile(this, data);
    }
    final JSFileCachedDataEvaluator evaluator = JSDialectSpecificHandlersFactory.forLanguage(getLanguage()).newFileCachedDataEvaluator(data);
    walk(this, evaluator);
    return data;
  }

  private static void walk(@NotNull final PsiElement element, @NotNull final JSFileCachedDataEvaluator evaluator) {
    // The evaluator sees each element start before its children and finish after them, so it can
    // track nesting.
    evaluator.startElement(element);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      walk(child, evaluator);
    }
    evaluator.finishElement(element);
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // Any change to the tree drops the data, on top of the stamp check.
    myCachedData = null;
  }

  @Override
  @NotNull
  public JSSourceElement[] getStatements() {
    final JSSourceElement[] statements = PsiTreeUtil.getChildrenOfType(this, JSSourceElement.class);
    // This never returns null; a file without statements gives the empty array.
    return statements != null ? statements : JSSourceElement.EMPTY_ARRAY;
  }

  @Override
  @NotNull
  public ModuleStatus getModuleStatus() {
    return getCachedData().getModuleStatus();
  }

  @Override
  public boolean isCommonJSModule() {
    // A file counts as CommonJS here exactly when its module status is strictly a module.
    return getModuleStatus().isStrictlyModule();
  }

  @Override
  public boolean hasES6Syntax() {
    return getCachedData().hasES6Syntax();
  }

  /**
   * The type of what the file assigns to "module.exports" when the evaluator could tell it.
   */
  @Override
  @Nullable
  public JSType getExportsInnerAlias() {
    final String alias = getCachedData().getExportsInnerAlias();
    // The alias is kept as a serialized string and parsed into a type on every call.
    return alias != null ? JSTypeUtils.parseSerializedType(alias, JSTypeSourceFactory.createTypeSource(this, false)) : null;
  }

  @Override
  public boolean referencesImportInDefaultExport() {
    return getCachedData().referencesImportInDefaultExport();
  }

  @Override
  @NotNull
  public Set<String> getReferencedPaths() {
    return getCachedData().getReferencedPaths();
  }

  @Override
  public boolean isPredefined() {
    return JSCorePredefinedLibrariesProvider.isLibraryElement(this);
  }

  @Override
  public boolean isMinified() {
    final VirtualFile file = getVirtualFile();
    // A file without a virtual file, such as one held only in memory, is never minified.
    return file != null && JSMinifiedFileUtil.isFileMinified(file, getProject());
  }

  @Override
  public boolean isTestFile() {
    return getTestFileType() != null;
  }

  @Override
  @Nullable
  public JSTestFileType getTestFileType() {
    return getCachedData().getTestFileType();
  }

  @Override
  public boolean hasFlowFlag() {
    return getCachedData().hasFlowFlag();
  }

  /**
   * Top-level declarations, and the names that imports bind, are visible in the whole file; the
   * statement the lookup comes from is skipped, it answers for itself.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    for (JSSourceElement statement : getStatements()) {
      // The statement the lookup came from is skipped. Every other statement is asked with a null
      // last parent, because the lookup came from outside it.
      if (statement == lastParent) continue;
      if (!statement.processDeclarations(processor, state, null, place)) return false;
    }
    return true;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFile(this);
    }
    else {
      visitor.visitFile(this);
    }
  }

  @Override
  public PsiElement addBefore(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    // Children are added through the same change utility as for other JavaScript elements.
    return JSChangeUtil.doAddBefore(this, element, anchor);
  }

  @Override
  public PsiElement addAfter(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    return JSChangeUtil.doAddAfter(this, element, anchor);
  }
}
