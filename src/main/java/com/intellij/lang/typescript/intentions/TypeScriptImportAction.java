/*
 * Supplies the TypeScript-specific steps of an ES6 import action: which candidates may be imported
 * and how the chosen one is inserted. additionalProcessCandidates first appends at most one
 * external module declaration whose unquoted name matches the requested name. It then keeps only
 * candidates that are reachable from the import place and are not function overload signatures.
 * runAction either hands the element to an expression code fragment or writes an import statement.
 * The instance methods assert that the inherited context is non-null, so the constructor's
 * nullable context must be supplied before they run.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportAction extends ES6ImportAction {

  public TypeScriptImportAction(@Nullable Editor editor,
                                @Nullable PsiElement context,
                                @Nullable String name,
                                @NotNull ImportElementFilter filter) {
    super(editor, context, name, filter);
  }

  @Override
  @NotNull
  protected List<JSElement> additionalProcessCandidates(@NotNull JSImportPlaceInfo info, @NotNull List<JSElement> candidates) {
    assert myContext != null;
    // The passed-in list is mutated here, and the break means only the first matching module is
    // added. For example, an external name of "fs" with quotes unquotes to fs and matches a
    // requested name of FS, because the comparison ignores case.
    for (final TypeScriptModule module : TypeScriptUtil.getAllRegularExternalModules(myContext.getProject(), myContext)) {
      String moduleName = module.getExternalModuleText();
      // Modules without external name text are skipped rather than compared.
      if (null != moduleName && StringUtil.unquoteString(moduleName).equalsIgnoreCase(myName)) {
        candidates.add(module);
        break;
      }
    }

    // Filtering runs after the append, so the module just added must also pass the accessibility
    // and overload checks.
    return ContainerUtil.filter(candidates, candidate -> isAccessibleModule(info, candidate) && !isOverloadDeclaration(candidate));
  }

  private boolean isAccessibleModule(@NotNull JSImportPlaceInfo info, @NotNull JSElement el) {
    assert myContext != null;
    // The check uses the parent returned for the element, not the element itself.
    PsiElement parent = TypeScriptPsiUtil.getParentOverDefaultAssignable(el);
    // A file-level external module is accepted at once; a declared TypeScriptModule falls through
    // to the file checks below.
    if (ES6PsiUtil.isExternalModule(parent) && !(parent instanceof TypeScriptModule)) {
      // file-level external module
      return true;
    }

    PsiFile file = el.getContainingFile();
    // A null or non-JS containing file fails this instanceof test and makes the candidate
    // inaccessible.
    if (!(file instanceof JSFile)) {
      return false;
    }

    // Module files are accepted without consulting tsconfig; other files must be visible from
    // the importing file under the project's TypeScript configuration.
    return ((JSFile)file).isCommonJSModule() ||
           TypeScriptConfigService.Provider.isAccessible(myContext.getProject(), info.getFile(), file.getVirtualFile());
  }

  /**
   * Overload signatures are excluded, so only non-overload function declarations remain as import
   * targets.
   */
  private static boolean isOverloadDeclaration(@NotNull JSElement element) {
    return element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isOverloadDeclaration();
  }

  @Override
  protected void runAction(@Nullable Editor editor, @NotNull String name, @NotNull JSElement elementToImport, @NotNull PsiElement place) {
    assert myContext != null;
    PsiFile containingFile = myContext.getContainingFile();
    // Inside an expression code fragment the element is registered with the fragment instead of an
    // import statement being written, and the editor and place arguments go unused on that path.
    if (containingFile instanceof JSExpressionCodeFragment) {
      ((JSExpressionCodeFragment) containingFile).importElement(elementToImport);
    } else {
      TypeScriptAutoImportUtil.addImportStatement(editor, name, elementToImport, place);
    }
  }
}
