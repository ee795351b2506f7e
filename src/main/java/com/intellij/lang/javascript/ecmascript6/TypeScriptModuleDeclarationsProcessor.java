/*
 * Resolve processor that gathers every declaration matching a given name within a module scope.
 * Each candidate is first matched by name, then, in strict type context, filtered to named type
 * containers, then kept only if it is exportable or an import-side binding. execute always returns
 * true, so the walk visits every candidate, and getResults reads what was collected afterwards.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleDeclarationsProcessor extends JSResolveProcessorBase {

  /**
   * When set, only elements that define, or import/export specifiers that reference, a named type
   * container pass the filter.
   */
  private final boolean myStrictTypeContext;
  /**
   * Selects which binding kinds count as imports: export-capable specifiers, aliases and default
   * bindings when true, plain import specifiers, aliases and bindings when false.
   */
  private final boolean myAllowExport;
  /**
   * Created lazily on the first match, so a search that finds nothing allocates no list.
   */
  @Nullable private List<PsiElement> myResults;

  public TypeScriptModuleDeclarationsProcessor(@NotNull String name, boolean strictTypeContext, boolean allowExport) {
    super(name);
    myStrictTypeContext = strictTypeContext;
    myAllowExport = allowExport;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull final ResolveState state) {
    // Returning true on a mismatch skips this element but keeps processing going.
    if (!myName.equals(ResolveProcessor.getName(element))) return true;

    // Outside strict type context every name match passes this step.
    final boolean isOk = myStrictTypeContext ? element instanceof ES6ImportExportSpecifier
                                               ? TypeScriptPsiUtil.referencesNamedTypeContainer(((ES6ImportExportSpecifier)element))
                                               : TypeScriptPsiUtil.isNamedTypeContainerDefinition(element)
                         : true;
    if (!isOk) return true;

    // Elements that cannot be exported are still kept when they are the import or binding kind
    // chosen by myAllowExport.
    if (!ES6PsiUtil.isElementCanBeExported(element) && !isImportOrBinding(element, myAllowExport)) return true;

    if (myResults == null) myResults = ContainerUtil.newSmartList();
    myResults.add(element);
    return true;
  }

  private static boolean isImportOrBinding(PsiElement element, boolean allowExport) {
    if (allowExport) {
      return element instanceof ES6ImportExportSpecifierAlias || element instanceof ES6ImportExportSpecifier || element instanceof ES6ImportedExportedDefaultBinding;
    }
    return element instanceof ES6ImportSpecifierAlias || element instanceof ES6ImportSpecifier || element instanceof ES6ImportedBinding;
  }

  @NotNull
  public List<PsiElement> getResults() {
    // Returns an empty list when nothing matched, never null.
    return myResults == null ? ContainerUtil.emptyList() : myResults;
  }
}
