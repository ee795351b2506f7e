/*
 * Rebuilds the TypeScript import statements (imports that name an internal or external module
 * reference) in a file and in each TypeScript module nested inside it. getModulesInfo walks the
 * file and its modules breadth-first. For each container that has such imports, it finds the
 * unused ones, sorts the rest and renders them as text with their comments, then wraps the result
 * in an UnusedModuleInfo. External modules also get the ES6 import analysis from
 * ES6ImportOptimizer, in addition to this analysis.
 */
package com.intellij.lang.typescript.imports;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.imports.ES6ImportOptimizer;
import com.intellij.lang.javascript.imports.JSModuleImportOptimizerBase;
import com.intellij.lang.javascript.imports.JSOptimizeImportUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportOptimizer extends JSModuleImportOptimizerBase {
  /**
   * Element-type filter that getImports uses to pick import statements out of a module's direct
   * children.
   */
  public static final TokenSet TYPESCRIPT_IMPORT = TokenSet.create(TypeScriptElementTypes.IMPORT_STATEMENT);

  @Override
  public boolean supports(PsiFile file) {
    // Both checks are needed: the file must be a JSFile, because getAllModules casts to it, and
    // its dialect must be TypeScript.
    return file instanceof JSFile && DialectDetector.isTypeScript(file);
  }

  @NotNull
  @Override
  public Collection<UnusedModuleInfo> getModulesInfo(@NotNull PsiFile file) {
    Collection<UnusedModuleInfo> result = ContainerUtil.newSmartList();

    ES6ImportOptimizer es6Optimizer = new ES6ImportOptimizer();
    Collection<PsiElement> modules = getAllModules(file);
    for (PsiElement module : modules) {
      // An external module can produce two entries: ES6 info from the delegated optimizer, and the
      // TypeScript import info added below.
      if (ES6PsiUtil.isExternalModule(module)) {
        result.addAll(es6Optimizer.getModulesInfo(module));
      }

      // Null means the module has no TypeScript import statements, so nothing is reported for it.
      UnusedModuleInfo info = getInfo(file, module);
      if (info == null) {
        continue;
      }
      result.add(info);
    }
    return result;
  }

  @NotNull
  private static Collection<PsiElement> getAllModules(@NotNull PsiFile file) {
    ArrayList<PsiElement> result = new ArrayList<>();
    // The file itself is always the first container, ahead of any modules found below it.
    result.add(file);
    Deque<JSElement> toProcess = new ArrayDeque<>();
    toProcess.add((JSFile)file);
    while (!toProcess.isEmpty()) {
      // pop removes from the head while add appends to the tail, so the deque works as a FIFO
      // queue. Modules are therefore listed breadth-first.
      JSElement current = toProcess.pop();
      for (PsiElement module : getDirectChildModules(current)) {
        // Children matched by the MODULES token set that are not TypeScriptModule instances are
        // neither reported nor searched further.
        if (module instanceof TypeScriptModule) {
          result.add(module);
          toProcess.add((JSElement)module);
        }
      }
    }
    return result;
  }

  private static PsiElement[] getDirectChildModules(@NotNull JSElement context) {
    // Returns only immediate children; deeper nesting is reached through the queue loop in
    // getAllModules.
    return JSStubBasedPsiTreeUtil.getChildrenByType(context, JSExtendedLanguagesTokenSetProvider.MODULES);
  }

  @Nullable
  private static UnusedModuleInfo getInfo(@NotNull PsiFile file, @NotNull final PsiElement module) {
    final List<TypeScriptImportStatement> imports = getImports((JSElement)module);
    // A container with no imports yields no info, so its text is left untouched.
    if (imports.isEmpty()) return null;

    final Set<TypeScriptImportStatement> unusedImports = getUnusedImports(imports);
    final List<String> texts = getNewImportTexts(file, imports, unusedImports);
    return new UnusedModuleInfo() {
      @NotNull
      @Override
      public List<String> getImportTexts() {
        return texts;
      }

      @Override
      public @Nullable PsiElement getAnchor() {
        // The anchor is the first import in source order, not in sorted order, because sorting
        // works on a copy.
        return ContainerUtil.getFirstItem(imports);
      }

      @NotNull
      @Override
      public List<PsiElement> getOldImports() {
        // Each call returns a fresh list, so callers can change it without affecting the captured
        // imports list.
        return new ArrayList<>(imports);
      }
    };
  }

  private static List<String> getNewImportTexts(
    @NotNull PsiFile file,
    @NotNull List<TypeScriptImportStatement> imports,
    @NotNull Set<TypeScriptImportStatement> unusedImports
  ) {
    List<String> importsResult = new ArrayList<>();
    // Sorting a copy keeps imports in source order for getAnchor and getOldImports.
    ArrayList<TypeScriptImportStatement> importsForProcessing = new ArrayList<>(imports);
    sortImports(file, importsForProcessing);

    String semicolon = JSCodeStyleSettings.getSemicolon(file);
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    for (TypeScriptImportStatement statement : importsForProcessing) {
      // An import is kept if it is used, or if it is unused but suppressed; only unsuppressed
      // unused imports are dropped.
      if (!unusedImports.contains(statement) || ES6UnusedImportsHelper.isTypeScriptSuppressedUnused(statement)) {
        // Preceding comments are emitted just before their statement, so they move with it when
        // sorting changes its position.
        List<PsiElement> prevComments = JSOptimizeImportUtil.getPrevComments(document, statement);

        List<String> current = ContainerUtil.newSmartList();
        current.addAll(JSOptimizeImportUtil.getPrevCommentsAsStrings(prevComments));
        current.add(getImportText(document, statement, semicolon));

        JSOptimizeImportUtil.fillImportsWithNewLines(importsResult, statement, current);
      }
    }

    return importsResult;
  }

  private static String getImportText(@Nullable Document document, @NotNull TypeScriptImportStatement statement, @NotNull String semicolon) {
    StringBuilder builder = new StringBuilder();

    // Example: the statement text "import a = b.c;" is trimmed and loses its trailing semicolon,
    // giving "import a = b.c". The semicolon from the code style settings is then appended, so the
    // output follows the style whatever the source had.
    builder.append(StringUtil.trimEnd(StringUtil.trim(statement.getText()), ";"));
    builder.append(semicolon);

    JSOptimizeImportUtil.addSameLineComments(document, statement, builder);

    return builder.toString();
  }


  private static void sortImports(@NotNull PsiFile file, @NotNull List<TypeScriptImportStatement> imports) {
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(file);
    final Comparator<String> comparator = ES6ImportPsiUtil.getStringImportFromComparator();
    final Comparator<String> memberComparator = ES6ImportPsiUtil.getStringImportMemberComparator(file);

    // Order: two external-reference imports compare by unquoted module name. Two
    // internal-reference imports compare by entity name, with ties broken by import name. When
    // exactly one side has an internal reference, that side sorts after the other.
    ContainerUtil.sort(imports, (importStatement, otherImportStatement) -> {

      TypeScriptEntityName thisReference = importStatement.getInternalModuleReference();
      TypeScriptEntityName otherReference = otherImportStatement.getInternalModuleReference();
      TypeScriptExternalModuleReference thisExternalReference = importStatement.getExternalModuleReference();
      TypeScriptExternalModuleReference otherExternalReference = otherImportStatement.getExternalModuleReference();

      if (thisExternalReference != null && otherExternalReference != null) {
        // With module-name sorting off, two external imports compare as equal, so their names do
        // not decide their order.
        if (!settings.IMPORT_SORT_MODULE_NAME) {
          return 0;
        }

        String thisText = getExternalModuleReferenceText(thisExternalReference);
        String otherText = getExternalModuleReferenceText(otherExternalReference);

        return comparator.compare(thisText, otherText);
      }

      if (thisReference != null && otherReference != null) {
        String thisText = StringUtil.trim(StringUtil.notNullize(thisReference.getText()));
        String otherText = StringUtil.trim(StringUtil.notNullize(otherReference.getText()));

        // Example: "import B = ns.X" and "import A = ns.X" share "ns.X", so the member comparator
        // orders them by alias, A before B. This happens even when module-name sorting is off.
        if (thisText.equals(otherText)) {
          return memberComparator.compare(importStatement.getName(), otherImportStatement.getName());
        }
        if (!settings.IMPORT_SORT_MODULE_NAME) {
          return 0;
        }

        return comparator.compare(thisText, otherText);
      }
      else if (thisReference == null) {
        return -1;
      }
      else {
        return 1;
      }
    });
  }

  @NotNull
  private static String getExternalModuleReferenceText(@Nullable TypeScriptExternalModuleReference externalModuleReference) {
    // A null reference or null text becomes an empty string, and quotes are removed so that 'a'
    // and "a" compare as the same name.
    return externalModuleReference == null ? "" : StringUtil.unquoteString(StringUtil.notNullize(externalModuleReference.getReferenceText()));
  }

  private static List<TypeScriptImportStatement> getImports(@NotNull JSElement module) {
    // Only children that really are TypeScriptImportStatement are kept, even though the token set
    // already selects import elements.
    return Arrays.stream(JSStubBasedPsiTreeUtil.getChildrenByType(module, TYPESCRIPT_IMPORT))
      .filter(el -> el instanceof TypeScriptImportStatement)
      .map(el -> (TypeScriptImportStatement)el)
      .collect(Collectors.toList());
  }


  /**
   * Returns a set because getNewImportTexts looks up each statement in it once.
   */
  private static Set<TypeScriptImportStatement> getUnusedImports(@NotNull Collection<TypeScriptImportStatement> imports) {
    Set<TypeScriptImportStatement> result = new HashSet<>();
    for (PsiElement currentImport : imports) {
      if (currentImport instanceof TypeScriptImportStatement && ES6UnusedImportsHelper.isUnusedTypeScriptImport((TypeScriptImportStatement)currentImport)) {
        result.add((TypeScriptImportStatement)currentImport);
      }
    }
    return result;
  }
}
