package com.intellij.lang.typescript.psi;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Imports of TypeScript that the auto import adds: the checks of what may be imported to a place and
 * the statements of the forms that only TypeScript has.
 */
public final class TypeScriptAutoImportUtil {
  private TypeScriptAutoImportUtil() {
  }

  /**
   * Adds an import of the element under the name to the file of the place.
   */
  public static void addImportStatement(@Nullable Editor editor, @NotNull String name, @NotNull JSElement elementToImport, @NotNull PsiElement place) {
    // The executor does the work, including choosing the form of the import.
    new TypeScriptAddImportExecutor(name, editor, place).execute(elementToImport);
  }

  /**
   * Tells the user that the element could not be imported.
   */
  public static void showError(@NotNull Project project, @Nullable Editor editor) {
    CommonRefactoringUtil.showErrorHint(project, editor, JSBundle.message("typescript.auto.import.cannot.import"),
                                        JSBundle.message("ts.add.import.statement.family.name"), null);
  }

  /**
   * Builds import name = require("module"); or, for a namespace, import name = A.B;
   * The module name comes quoted, the namespace name as it is written.
   */
  @Nullable
  public static PsiElement createTypeScriptImport(@NotNull PsiElement place,
                                                 @NotNull ES6ImportPsiUtil.CreateImportExportInfo info,
                                                 @NotNull String moduleOrNamespaceName) {
    final String importedName = info.getImportedName();
    // No imported name, no statement: returns null.
    if (importedName == null) return null;
    // For example, import foo = require("./foo"); for a module, or import B = A.B; for a
    // namespace.
    final String reference = info.getImportType() == ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE
                             ? moduleOrNamespaceName
                             : "require(" + moduleOrNamespaceName + ")";
    // The semicolon follows the code style of the file.
    final String text = "import " + importedName + " = " + reference + JSCodeStyleSettings.getSemicolon(place.getContainingFile());
    return JSPsiElementFactory.createJSSourceElement(text, place, TypeScriptImportStatement.class);
  }

  /**
   * Whether the declarations of the augmentation can be imported by name: it augments a module, not
   * the global scope, and it stands in a module of its own.
   */
  public static boolean isSelfExportedAugmentationModule(@NotNull TypeScriptModule<?> module) {
    // All three must hold; a global augmentation, or one not inside an external module, does not
    // count.
    return module.isAugmentation() && !module.isGlobalScopeAugmentation() && ES6PsiUtil.isExternalModule(module.getParent());
  }

  /**
   * The export = or export default of the module or file, if it has one.
   */
  @Nullable
  public static JSExportAssignment getExportAssignment(@NotNull PsiElement container) {
    final List<JSExportAssignment> assignments = PsiTreeUtil.getStubChildrenOfTypeAsList(container, JSExportAssignment.class);
    // Only the first is taken when there are several; null when there are none.
    return ContainerUtil.getFirstItem(assignments);
  }

  /**
   * Whether the candidate fits the place: only what stands for a type fits where a type must stand,
   * and what exists at compile time only does not fit where a value stands.
   */
  public static boolean isContextAcceptable(@NotNull PsiElement candidate, @NotNull JSImportPlaceInfo info) {
    // In a strict type context, only the kinds listed here fit.
    if (info.isStrictTypeContext()) {
      return candidate instanceof JSClass || candidate instanceof TypeScriptModule || candidate instanceof TypeScriptImportStatement ||
             candidate instanceof ES6ExportSpecifier || candidate instanceof ES6ImportExportSpecifierAlias;
    }
    // Outside a strict type context, everything but compile-time-only types fits.
    return !(candidate instanceof TypeScriptCompileTimeType);
  }

  /**
   * Whether the candidate can be imported from its module into the file of the place: it is exported,
   * by a keyword, by a specifier or as a member of a module exported with export =, and it lives in
   * another file.
   */
  public static boolean isExportedElement(@NotNull PsiElement candidate, @NotNull JSImportPlaceInfo info) {
    final PsiFile file = candidate.getContainingFile();
    // An element in the same file needs no import. getOriginalFile lets a copy compare as the file
    // on the disk.
    if (file != null && info.getFile().equals(file.getOriginalFile().getVirtualFile())) return false;
    // Export specifiers and whole external modules count as exported.
    if (candidate instanceof ES6ExportSpecifier || ES6PsiUtil.isExternalModule(candidate)) return true;
    if (candidate instanceof JSElementBase &&
        (((JSElementBase)candidate).isExported() || ((JSElementBase)candidate).isExportedWithDefault())) {
      return true;
    }
    // Otherwise it counts only if its export scope has an export = assignment; an export default
    // does not count here.
    final PsiElement scope = ES6PsiUtil.getExportScope(candidate);
    return scope != null && getExportAssignment(scope) instanceof TypeScriptExportAssignment;
  }
}
