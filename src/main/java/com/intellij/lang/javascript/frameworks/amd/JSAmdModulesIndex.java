/*
 * Records AMD module function expressions in a stub index keyed by module name, and looks them up
 * again. Indexing normalizes an explicit module name with CommonJSUtil.unifyModuleNameShortened,
 * and lookups by name apply the same normalization, so both sides agree on the key. A module with
 * no explicit name goes under a shared default key, so it can only be told apart by restricting
 * the search to its own file.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAmdModulesIndex extends StringStubIndexExtension<JSFunctionExpression>{
  // key under which modules without an explicit name are indexed
  private static final String DEFAULT_FILE_MODULE_KEY = "";

  /**
   * The stub index registered as "js.amd.modules", mapping a module name to the function
   * expressions indexed under it.
   */
  public static final StubIndexKey<String, JSFunctionExpression> KEY = StubIndexKey.createIndexKey("js.amd.modules");

  @Override
  @NotNull
  public StubIndexKey<String, JSFunctionExpression> getKey() {
    return KEY;
  }

  @Nullable
  public static JSFunctionExpression findDefaultAmdModule(@NotNull final JSFile file) {
    // Searches only the given file for entries under the default key, because unnamed modules from
    // every file share that key; if several are found, the first is returned.
    final Collection<JSFunctionExpression> elements = StubIndex.getElements(KEY, DEFAULT_FILE_MODULE_KEY, file.getProject(),
                                                                     GlobalSearchScope.fileScope(file), JSFunctionExpression.class);
    return ContainerUtil.getFirstItem(elements);
  }

  @NotNull
  public static Collection<JSFunctionExpression> findNamedAmdModules(@NotNull final PsiElement context, @NotNull final String name,
                                                                     @NotNull final GlobalSearchScope scope) {
    // Normalizes the requested name the way indexAmdModule normalizes indexed names, so that
    // differently written forms of one name find the same entry.
    final String amdModuleName = CommonJSUtil.unifyModuleNameShortened(name);
    return StubIndex.getElements(KEY, amdModuleName,
                                 context.getProject(), scope, JSFunctionExpression.class);
  }

  public static void indexAmdModule(final IndexSink sink, @Nullable final JSLiteralExpressionStub explicitName) {
    // A missing name literal and a literal with no significant value both leave literalText null,
    // so both cases end up under the default key.
    String literalText = explicitName != null ? explicitName.getSignificantValue() : null;
    if (literalText != null) {
      literalText = CommonJSUtil.unifyModuleNameShortened(literalText);
    }
    // Writes one index entry for the module being indexed, under the normalized explicit name or,
    // if there is none, the default key.
    sink.occurrence(KEY, ObjectUtils.notNull(literalText, DEFAULT_FILE_MODULE_KEY));
  }
}
