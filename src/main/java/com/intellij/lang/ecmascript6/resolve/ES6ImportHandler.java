package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers whether a declaration is exported from its module, and how: with the export modifier,
 * by an export specifier of the module ({@code export {a, b as default}}), as the default export
 * ({@code export default a}) or by a TypeScript export assignment ({@code export = a}). The
 * export statements of each module are read once and cached until the PSI changes.
 */
public final class ES6ImportHandler {
  private ES6ImportHandler() {
  }

  /**
   * What the export statements of one module (file, TypeScript module or embedded module) say
   * about its local declarations.
   */
  public static final class ES6ExportCache {
    private final boolean myHasExportStatements;
    @NotNull private final Set<String> myExportedLocalNames;
    @NotNull private final Set<String> myDefaultExportedNames;
    @NotNull private final Set<String> myAssignedNames;

    ES6ExportCache(boolean hasExportStatements,
                   @NotNull Set<String> exportedLocalNames,
                   @NotNull Set<String> defaultExportedNames,
                   @NotNull Set<String> assignedNames) {
      myHasExportStatements = hasExportStatements;
      myExportedLocalNames = exportedLocalNames;
      myDefaultExportedNames = defaultExportedNames;
      myAssignedNames = assignedNames;
    }

    /**
     * Whether the module has any export: an export declaration or assignment, or a declaration
     * with the export modifier.
     */
    public boolean hasExportStatements() {
      return myHasExportStatements;
    }

    /**
     * Whether a local declaration of the name is exported under its own name by a specifier without a
     * from clause.
     */
    public boolean isExportedLocally(@NotNull String name) {
      return myExportedLocalNames.contains(name);
    }

    /**
     * Whether the local declaration of the name is the default export.
     */
    public boolean isExportedAsDefault(@NotNull String name) {
      return myDefaultExportedNames.contains(name);
    }

    /**
     * Whether the local declaration of the name is what {@code export =} exports.
     */
    public boolean isExportedByAssignment(@NotNull String name) {
      return myAssignedNames.contains(name);
    }
  }

  @Nullable
  public static ES6ExportCache getExportedCacheForModule(@Nullable PsiElement moduleOrFile) {
    // A null or invalid module gives null, which callers treat as having no export information.
    if (moduleOrFile == null || !moduleOrFile.isValid()) return null;
    // The cache lives on the module element and is dropped on any PSI change, since any edit in
    // the module can add or remove an export.
    return CachedValuesManager.getCachedValue(moduleOrFile, () ->
      CachedValueProvider.Result.create(computeCache(moduleOrFile), PsiModificationTracker.MODIFICATION_COUNT));
  }

  /**
   * Exported with a name or as the default one: {@code export class A}, {@code export default
   * class A}, {@code export {A}}, {@code export default A}.
   */
  public static boolean isExportedWithNameOrDefault(@Nullable PsiElement element) {
    // Export modifiers are read from the element itself, without building the module cache.
    if (element instanceof JSElementBase && (((JSElementBase)element).isExported() || ((JSElementBase)element).isExportedWithDefault())) {
      return true;
    }
    ES6ExportCache cache = getCacheForElement(element);
    String name = getName(element);
    // An element without a name cannot be matched by a specifier, so for it only the modifiers
    // count.
    return cache != null && name != null && (cache.isExportedLocally(name) || cache.isExportedAsDefault(name));
  }

  public static boolean isExportedWithNameOrDefaultOrAssignment(@Nullable PsiElement element) {
    if (isExportedWithNameOrDefault(element)) return true;
    ES6ExportCache cache = getCacheForElement(element);
    String name = getName(element);
    return cache != null && name != null && cache.isExportedByAssignment(name);
  }

  public static boolean isExportedWithDefault(@Nullable PsiElement element) {
    if (element instanceof JSElementBase && ((JSElementBase)element).isExportedWithDefault()) return true;
    // An element written directly as the expression of an export assignment is what that
    // assignment exports.
    if (element != null && element.getParent() instanceof JSExportAssignment) return true;
    ES6ExportCache cache = getCacheForElement(element);
    String name = getName(element);
    return cache != null && name != null && cache.isExportedAsDefault(name);
  }

  /**
   * Visible from outside its module: exported in any way, or declared where every declaration is
   * exported implicitly (an ambient module or declaration file without export statements).
   */
  public static boolean isExported(@Nullable PsiElement element) {
    if (element == null) return false;
    // the alias of an export specifier (b in export {a as b}) is itself a name the module exports
    if (element instanceof ES6ExportSpecifierAlias || isExportedWithNameOrDefaultOrAssignment(element)) return true;
    // Failing all explicit exports, the element is visible only when its scope exports every
    // declaration implicitly.
    return TypeScriptPsiUtil.hasImplicitExportForDeclarations(ES6PsiUtil.getExportScope(element));
  }

  /**
   * Exported from an external module (a file or an ambient module with a name in quotes), which is
   * what imports by module name can reach; exports of internal namespaces do not count.
   */
  public static boolean isExternalModuleExport(@Nullable PsiElement element) {
    // Both conditions are needed: an export from an internal namespace passes isExported but fails
    // the external module check.
    return element != null && isExported(element) && ES6PsiUtil.isExternalModule(ES6PsiUtil.getExportScope(element));
  }

  @Nullable
  private static ES6ExportCache getCacheForElement(@Nullable PsiElement element) {
    if (element == null || !element.isValid()) return null;
    return getExportedCacheForModule(ES6PsiUtil.getExportScope(element));
  }

  @Nullable
  private static String getName(@Nullable PsiElement element) {
    return element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
  }

  @NotNull
  private static ES6ExportCache computeCache(@NotNull PsiElement scope) {
    boolean hasExports = false;
    Set<String> exportedLocals = new HashSet<>();
    Set<String> defaults = new HashSet<>();
    Set<String> assigned = new HashSet<>();
    // Only the direct stub children of the scope are read. Exports inside nested modules belong to
    // those modules and get their own cache.
    for (JSElement child : PsiTreeUtil.getStubChildrenOfTypeAsList(scope, JSElement.class)) {
      if (child instanceof ES6ExportDeclaration) {
        // Any export declaration marks the module as exporting, even a re-export with a from
        // clause.
        hasExports = true;
        ES6ExportDeclaration declaration = (ES6ExportDeclaration)child;
        // A re-export names symbols of another module, not local declarations, so its specifiers
        // are not recorded.
        if (declaration.getFromClause() != null) continue;
        for (ES6ExportSpecifier specifier : declaration.getExportSpecifiers()) {
          String localName = specifier.getReferenceName();
          // A specifier without a referenced name cannot match a declaration and is skipped.
          if (localName == null) continue;
          ES6ExportSpecifierAlias alias = specifier.getAlias();
          // under an alias only the alias is exported: plus, not add, in export {add as plus}
          if (alias == null) exportedLocals.add(localName);
          // Both "export {default}" and "export {a as default}" make the local name the default
          // export. Example: "export {a as default}" puts a into defaults but not into
          // exportedLocals.
          if (specifier.isExportDefault() || alias != null && ES6PsiUtil.DEFAULT_NAME.equals(alias.getName())) {
            defaults.add(localName);
          }
        }
      }
      else if (child instanceof ES6ExportDefaultAssignment) {
        hasExports = true;
        String reference = ((ES6ExportDefaultAssignment)child).getInitializerReference();
        // Only a plain reference names a local declaration. "export default 1 + 2" marks the
        // module as exporting but records no name.
        if (reference != null) defaults.add(reference);
      }
      else if (child instanceof TypeScriptExportAssignment) {
        hasExports = true;
        String reference = ((TypeScriptExportAssignment)child).getInitializerReference();
        // As with a default export, only a plain reference to a local declaration is recorded for
        // "export =".
        if (reference != null) assigned.add(reference);
      }
      else if (child instanceof JSElementBase && ((JSElementBase)child).isExported()) {
        hasExports = true;
      }
      else if (child instanceof JSVarStatement) {
        // The export modifier of a var statement is read through its variables. One exported
        // variable is enough.
        for (JSVariable variable : ((JSVarStatement)child).getVariables()) {
          if (variable.isExported()) {
            hasExports = true;
            break;
          }
        }
      }
    }
    // Empty results share the empty set, so a module without exports of a kind keeps no set of its
    // own for it.
    return new ES6ExportCache(hasExports,
                              exportedLocals.isEmpty() ? Collections.emptySet() : exportedLocals,
                              defaults.isEmpty() ? Collections.emptySet() : defaults,
                              assigned.isEmpty() ? Collections.emptySet() : assigned);
  }
}
