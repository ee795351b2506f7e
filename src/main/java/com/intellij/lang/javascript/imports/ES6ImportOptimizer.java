/*
 * Rebuilds the ES6 import statements of a JavaScript file so that only used bindings and
 * specifiers remain, optionally merging imports from the same module. getModulesInfo gathers the
 * well-formed import declarations and asks ES6UnusedImportsHelper which parts of each are unused.
 * buildNewImportsText then groups them by module, sorts them if the code style asks for it, and
 * turns each group into new statement text. ImportBuilder assembles one statement at a time from
 * an ImportStyle that copies the quote, semicolon and trailing comma of an existing declaration.
 * Comments above and on the same line as the old imports are carried over into the new text.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.imports.ES6UnusedImportsHelper;
import com.intellij.lang.typescript.imports.ES6UnusedImportsHelper.UnusedInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.LinkedMultiMap;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportOptimizer extends JSModuleImportOptimizerBase {
  @Override
  public final boolean supports(PsiFile file) {
    // Files that are not JSFile are rejected before the dialect check.
    if (!(file instanceof JSFile)) return false;
    return checkDialect(DialectDetector.dialectOfElement(file));
  }

  @Override
  @NotNull
  public Collection<UnusedModuleInfo> getModulesInfo(@NotNull PsiFile rootElement) {
    return getModulesInfo((PsiElement)rootElement);
  }

  @NotNull
  public Collection<UnusedModuleInfo> getModulesInfo(@NotNull PsiElement rootElement) {
    // With no import declarations there is nothing to rewrite, so an empty list is returned and no
    // UnusedModuleInfo is created.
    final Collection<ES6ImportDeclaration> rawDeclarations = ES6ImportPsiUtil.getImportDeclarations(rootElement);
    if (rawDeclarations.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    // Declarations with parse errors are left out entirely, so they are neither rewritten nor
    // listed as old imports to replace.
    List<ES6ImportDeclaration> declarations = ContainerUtil.filter(rawDeclarations, el -> !PsiTreeUtil.hasErrorElements(el));
    final List<UnusedInfo> infos = new ArrayList<>();
    for (ES6ImportDeclaration declaration : declarations) {
      if (PsiTreeUtil.hasErrorElements(declaration)) continue;
      final UnusedInfo info = ES6UnusedImportsHelper.getInfo(declaration);
      // Only side-effect imports and imports with a from clause are handled; any other declaration
      // is skipped and stays untouched.
      if (!info.isSideEffectImport() && ES6ImportPsiUtil.getFromClauseText(declaration) == null) continue;
      infos.add(info);
    }
    final List<String> importTexts = buildNewImportsText(rootElement, infos);
    // The single result bundles the new texts with the declarations they replace, so the caller
    // can swap all old imports for the new block at once.
    final UnusedModuleInfo info = new UnusedModuleInfo() {
      @Override
      @NotNull
      public List<String> getImportTexts() {
        return importTexts;
      }

      @Override
      public PsiElement getAnchor() {
        // The anchor is the first processed declaration; if none qualified, it falls back to the
        // first error-free declaration, which may itself be null.
        final UnusedInfo item = ContainerUtil.getFirstItem(infos);
        return item != null ? item.getDeclaration() : ContainerUtil.getFirstItem(declarations);
      }

      @Override
      @NotNull
      public List<PsiElement> getOldImports() {
        return ContainerUtil.map(infos, el -> el.getDeclaration());
      }
    };
    return ContainerUtil.createMaybeSingletonList(info);
  }

  @NotNull
  private List<String> buildNewImportsText(@NotNull PsiElement module, @NotNull final List<UnusedInfo> infos) {
    // The grouping keeps first-seen order per unquoted module name, so every declaration importing
    // the same module lands in one bucket.
    MultiMap<String, UnusedInfo> result = groupByFromClause(infos);
    boolean merge = JSCodeStyleSettings.isMergeImports(module);
    final List<String> importsResult = new ArrayList<>();
    final Collection<String> visitedImports = new HashSet<>();
    final Collection<String> visitedSideEffectImports = new HashSet<>();
    // The document is used only to look up comments next to each declaration; it may be null.
    final Document document = PsiDocumentManager.getInstance(module.getProject()).getDocument(module.getContainingFile());
    final ArrayList<UnusedInfo> toProcessInfos = new ArrayList<>(infos);
    // Sorting a copy keeps the caller's infos list, which getOldImports exposes, in source order.
    sortByModuleName(module, toProcessInfos);
    for (UnusedInfo info : toProcessInfos) {
      final ES6ImportDeclaration declaration = info.getDeclaration();
      if (info.isSideEffectImport()) {
        // A side-effect import is emitted only the first time its module text is seen, so a
        // repeated import of the same module is dropped.
        if (visitedSideEffectImports.add(declaration.getImportModuleText())) {
          final ArrayList<String> sideEffectImportWithComments = new ArrayList<>();
          final List<String> comments = JSOptimizeImportUtil.getPrevCommentsAsStrings(JSOptimizeImportUtil.getPrevComments(document, declaration));
          addEmptyImport(module, document, sideEffectImportWithComments, info, comments, true);
          JSOptimizeImportUtil.fillImportsWithNewLines(importsResult, declaration, sideEffectImportWithComments);
        }
        continue;
      }
      final String fromText = ES6ImportPsiUtil.getUnquotedFromClauseText(declaration);

      // The first declaration for a module emits the rebuilt imports for the whole group; later
      // declarations from that module are skipped here, which is how same-module imports collapse
      // into one place.
      if (fromText == null || !visitedImports.add(fromText)) continue;
      final Collection<UnusedInfo> importsToMerge = result.get(fromText);
      if (importsToMerge.isEmpty()) continue;

      final List<String> currentImportsAndComments = new ArrayList<>();
      final List<MergedImports> mergedImportsList = getMergedImports(module, importsToMerge, document, fromText, merge);
      for (MergedImports mergedImport : mergedImportsList) {
        Collection<UnusedInfo> currentImportInfos = mergedImport.myMergedImports;
        List<PsiElement> prevComments = mergedImport.myPrevComments;
        List<String> sortedCommentsAsString = JSOptimizeImportUtil.getPrevCommentsAsStrings(prevComments);
        List<String> currentTexts = mergedImport.myNewImportTexts;
        // When nothing used is left, the statement disappears, but its leading comments are still
        // kept.
        if (!currentTexts.isEmpty()) {
          currentImportsAndComments.addAll(sortedCommentsAsString);
          currentImportsAndComments.addAll(currentTexts);
        }
        else {
          // An import that is empty and suppressed for unused-import checks is kept as "import {}
          // from ..." rather than being removed.
          final UnusedInfo emptyImportInfo = getSuppressedEmptyImport(currentImportInfos);
          if (emptyImportInfo != null) {
            addEmptyImport(module, document, currentImportsAndComments, emptyImportInfo, sortedCommentsAsString, false);
          }
          else {
            currentImportsAndComments.addAll(sortedCommentsAsString);
          }
        }
      }

      // The collected lines are placed relative to this first declaration of the module.
      JSOptimizeImportUtil.fillImportsWithNewLines(importsResult, declaration, currentImportsAndComments);
    }
    return importsResult;
  }

  @NotNull
  protected List<MergedImports> getMergedImports(@NotNull PsiElement module,
                                                 Collection<UnusedInfo> mergedImports,
                                                 Document document,
                                                 String fromText,
                                                 boolean merge) {
    // Merging puts every used part of the group into one statement body. Without merging, each
    // declaration gets its own call, but the shared visited sets still drop a name already
    // imported by an earlier declaration of the same module.
    if (merge) {
      return getMergedImports(module, document, fromText, mergedImports);
    }
    else {
      final Set<String> visitedBindings = new HashSet<>();
      final Set<String> visitedSpecifiers = new HashSet<>();
      final ArrayList<MergedImports> result = new ArrayList<>();
      for (UnusedInfo info : mergedImports) {
        final List<MergedImports> importBodyText =
          getImportBodyText(module, document, Collections.singleton(info), fromText, visitedBindings, visitedSpecifiers);
        result.addAll(importBodyText);
      }
      return result;
    }
  }

  @Nullable
  private static UnusedInfo getSuppressedEmptyImport(@NotNull Collection<UnusedInfo> mergedImports) {
    // The first empty, suppressed declaration found is returned, or null if the group has none.
    return mergedImports.stream()
      .filter(el -> el.isEmpty() && ES6UnusedImportsHelper.isES6SuppressedUnused(el.getDeclaration()))
      .findAny().orElse(null);
  }

  private static void sortByModuleName(@NotNull PsiElement module, @NotNull List<UnusedInfo> infos) {
    final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(module);
    // When module-name sorting is off, the list keeps its source order.
    if (!settings.IMPORT_SORT_MODULE_NAME) return;

    final Comparator<String> comparator = ES6ImportPsiUtil.getStringImportFromComparator();
    ContainerUtil.sort(infos, (o1, o2) -> {
      ES6ImportDeclaration o1Declaration = o1.getDeclaration();
      ES6ImportDeclaration o2Declaration = o2.getDeclaration();
      // Using the from clause or, failing that, the module text lets side-effect imports sort
      // among the others by module name.
      final String fromClauseText1 = ES6ImportPsiUtil.getUnquotedFromClauseOrModuleText(o1Declaration);
      final String fromClauseText2 = ES6ImportPsiUtil.getUnquotedFromClauseOrModuleText(o2Declaration);
      return comparator.compare(fromClauseText1, fromClauseText2);
    });
  }

  protected List<MergedImports> getMergedImports(@NotNull PsiElement module,
                                                 @Nullable Document document,
                                                 @NotNull String fromText,
                                                 @NotNull Collection<UnusedInfo> mergedImports) {
    // A fresh pair of visited-name sets is created inside getImportBodyText, so nothing is
    // deduplicated across separate calls.
    return getImportBodyText(module, document, mergedImports, fromText);
  }


  private static void addEmptyImport(@NotNull PsiElement module,
                                     @Nullable Document document,
                                     @NotNull List<String> importsResult,
                                     @NotNull UnusedInfo info,
                                     @NotNull List<String> prevComments,
                                     boolean isSideEffect) {
    ES6ImportDeclaration declaration = info.getDeclaration();
    // A side-effect import takes its name from the module text, any other import from its from
    // clause; both are quoted and unquoted below.
    String name = isSideEffect ? declaration.getImportModuleText() : ES6ImportPsiUtil.getFromClauseText(declaration);
    // Without a module name, nothing is written, including the preceding comments.
    if (StringUtil.isEmpty(name)) return;
    importsResult.addAll(prevComments);
    final StringBuilder builder = new StringBuilder();
    builder.append("import ");

    // The style is taken from this declaration itself. For example, module x with double quotes
    // and a semicolon gives import "x"; for a side-effect import and import {} from "x";
    // otherwise.
    final ImportStyle style = getImportStyle(module, declaration);
    String moduleName = StringUtil.unquoteString(name);
    if (isSideEffect) {
      addFromPartWithoutKeyword(style, moduleName, builder);
    }
    else {
      builder.append("{}");
      addFromPart(style, moduleName, builder);
    }
    // Any comment on the same line as the old declaration is appended after the new statement.
    JSOptimizeImportUtil.addSameLineComments(document, declaration, builder);
    importsResult.add(builder.toString());
  }

  @NotNull
  private static MultiMap<String, UnusedInfo> groupByFromClause(@NotNull Collection<UnusedInfo> infos) {
    // LinkedMultiMap keeps the order in which modules first appear. Side-effect imports have no
    // from clause text and are left out of the grouping.
    MultiMap<String, UnusedInfo> results = new LinkedMultiMap<>();
    for (UnusedInfo info : infos) {
      final ES6ImportDeclaration declaration = info.getDeclaration();
      final String text = ES6ImportPsiUtil.getUnquotedFromClauseText(declaration);
      if (text != null) {
        results.putValue(text, info);
      }
    }
    return results;
  }

  @NotNull
  protected List<MergedImports> getImportBodyText(@NotNull PsiElement module,
                                                  @Nullable Document document,
                                                  @NotNull Collection<UnusedInfo> mergedImports,
                                                  @NotNull String fromPart) {
    // The new, empty sets mean that only duplicates within this one group of declarations are
    // removed.
    final Collection<String> bindings = new HashSet<>();
    final Collection<String> specifiers = new HashSet<>();
    return getImportBodyText(module, document, mergedImports, fromPart, bindings, specifiers);
  }

  @NotNull
  private static <PartType extends ES6ImportExportDeclarationPart> MultiMap<PartType, ES6ImportDeclaration>
  getUniqueImportParts(@NotNull List<PartType> parts, @NotNull Collection<String> visitedNames) {

    // Each key is the first part seen with a given name, and its values are the declarations of
    // every part sharing that name. This lets line comments from duplicate declarations follow the
    // part that survives.
    MultiMap<PartType, ES6ImportDeclaration> mergedParts = MultiMap.createLinked();
    Map<String, PartType> names = new HashMap<>();
    for (PartType importPart : parts) {
      String name = importPart.getDeclaredName();
      // Parts without a declared name, and names already emitted by an earlier call with the same
      // visited set, are dropped.
      if (name == null || visitedNames.contains(name)) continue;
      final PartType storedPart = ContainerUtil.getOrCreate(names, name, importPart);
      mergedParts.putValue(storedPart, (ES6ImportDeclaration)importPart.getDeclaration());
    }
    // Names are marked visited only after the loop, so duplicates within this call still gather
    // under one key rather than being skipped.
    visitedNames.addAll(names.keySet());
    return mergedParts;
  }

  protected List<MergedImports> getImportBodyText(@NotNull PsiElement context,
                                                  @Nullable Document document,
                                                  @NotNull Collection<UnusedInfo> mergedImports,
                                                  @NotNull String fromPart,
                                                  @NotNull Collection<String> visitedBindingNames,
                                                  @NotNull Collection<String> visitedSpecifierNames) {
    final List<ES6ImportedBinding> bindings = new ArrayList<>();
    final List<ES6ImportSpecifier> specifiers = new ArrayList<>();
    final List<PsiElement> prevCommentsToProcess = new ArrayList<>();
    final Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess = new HashMap<>();
    // For each declaration, this collects its used parts, at most one trailing line comment keyed
    // by declaration, and all comments placed before it.
    for (UnusedInfo importInfo : mergedImports) {
      final ES6ImportDeclaration declaration = importInfo.getDeclaration();

      fillUsedBindingsAndSpecifiers(bindings, specifiers, importInfo, declaration);

      final PsiElement comment = JSOptimizeImportUtil.getLineComment(document, declaration);
      if (comment != null) {
        lineCommentsToProcess.put(declaration, comment);
      }
      prevCommentsToProcess.addAll(JSOptimizeImportUtil.getPrevComments(document, declaration));
    }
    // Specifiers are sorted before deduplication, so when two specifiers share a name, the one
    // that sorts first wins.
    sortSpecifiers(context, specifiers);

    MultiMap<ES6ImportedBinding, ES6ImportDeclaration> uniqueBindings = getUniqueImportParts(bindings, visitedBindingNames);
    MultiMap<ES6ImportSpecifier, ES6ImportDeclaration> uniqueSpecifiers = getUniqueImportParts(specifiers, visitedSpecifierNames);

    // The style, meaning quotes, semicolon and trailing comma, comes from the first declaration in
    // the group; an empty group falls back to the code style defaults.
    ImportBuilder importBuilder = new ImportBuilder(getImportStyle(context, mergedImports), getImportPrefix(mergedImports), fromPart);
    List<String> resultListOfImportTexts = new ArrayList<>();
    // appendBindings may already flush complete statements into the list, and it returns the
    // builder that the specifiers are appended to.
    importBuilder = appendBindings(uniqueBindings, importBuilder, lineCommentsToProcess, resultListOfImportTexts);
    appendSpecifiers(uniqueSpecifiers, importBuilder, lineCommentsToProcess);
    // If no bindings or specifiers are left, no statement text is added, and the caller sees an
    // empty text list for this group.
    if (!importBuilder.isEmpty()) {
      resultListOfImportTexts.add(importBuilder.createImportString());
    }
    // Exactly one MergedImports is returned, even when the bindings were split over several
    // statements.
    return Collections.singletonList(new MergedImports(mergedImports, resultListOfImportTexts, prevCommentsToProcess));
  }

  private static void sortSpecifiers(@NotNull PsiElement context, @NotNull List<ES6ImportSpecifier> specifiers) {
    // Member sorting applies only when IMPORT_SORT_MEMBERS is on; otherwise specifiers keep their
    // collection order.
    if (JSCodeStyleSettings.getSettings(context).IMPORT_SORT_MEMBERS) {
      Comparator<ES6ImportSpecifier> comparator = ES6ImportPsiUtil.getImportMemberComparator(context);
      ContainerUtil.sort(specifiers, comparator);
    }
  }

  /**
   * Several bindings are split into valid statements. For example, bindings a, * as ns and b give
   * "import a, * as ns from ..." for the first two; b starts a new builder and is returned so
   * specifiers can follow it.
   */
  private static ImportBuilder appendBindings(@NotNull MultiMap<ES6ImportedBinding, ES6ImportDeclaration> uniqueBindings,
                                              @NotNull ImportBuilder importBuilder,
                                              @NotNull Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess,
                                              @NotNull List<String> listOfImports) {
    // bindingCount counts bindings in the current builder, and lastIsAll records whether the last
    // one appended was a namespace import.
    int bindingCount = 0;
    boolean lastIsAll = false;
    for (Map.Entry<ES6ImportedBinding, Collection<ES6ImportDeclaration>> bindingWithDeclarations : uniqueBindings.entrySet()) {
      final ES6ImportedBinding binding = bindingWithDeclarations.getKey();

      // a single default binding may be followed by a namespace import; anything else starts a new statement
      if (bindingCount > 0) {
        if (bindingCount == 1 && !lastIsAll && binding.isNamespaceImport()) {
          importBuilder.append(", ");
        }
        else {
          // The finished statement is flushed, and counting restarts on an empty builder with the
          // same style and module.
          listOfImports.add(importBuilder.createImportString());
          importBuilder = importBuilder.cloneBuilder();
          bindingCount = 0;
        }
      }
      bindingCount++;

      ImportBuilder finalImportBuilder = importBuilder;
      // Line comments of every declaration that supplied this binding move onto the builder that
      // receives it.
      bindingWithDeclarations.getValue()
        .forEach(decl -> addLineCommentsToBuilder(lineCommentsToProcess, finalImportBuilder, decl));

      importBuilder.append(binding.getText());
      lastIsAll = binding.isNamespaceImport();
    }
    // A statement that ends with a namespace import cannot take a specifier list, so it is flushed
    // here and an empty builder is returned.
    if (lastIsAll) {
      listOfImports.add(importBuilder.createImportString());
      importBuilder = importBuilder.cloneBuilder();
    }
    return importBuilder;
  }

  private static void appendSpecifiers(@NotNull MultiMap<ES6ImportSpecifier, ES6ImportDeclaration> uniqueSpecifiers,
                                       @NotNull ImportBuilder importBuilder,
                                       @NotNull Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess) {
    // With no specifiers, the builder is left as the bindings made it, possibly empty.
    if (uniqueSpecifiers.isEmpty()) return;

    // A comma is needed only when a default binding already sits in the builder, as in "a, {x}".
    if (!importBuilder.isEmpty()) {
      importBuilder.append(", ");
    }
    importBuilder.append("{");
    // The join visits each specifier once, moving line comments from the declarations behind it
    // onto the builder while producing the text.
    final String specifierList = StringUtil.join(uniqueSpecifiers.entrySet(), el -> {
      final ES6ImportSpecifier specifier = el.getKey();
      el.getValue().forEach(decl -> addLineCommentsToBuilder(lineCommentsToProcess, importBuilder, decl));
      return specifier.getText();
    }, ", ");
    importBuilder.append(specifierList);
    // With a trailing comma the list ends as "{x, y, }"; the comma and space are written before
    // the closing brace.
    if (importBuilder.myStyle.myAddTrailingComma) {
      importBuilder.append(", ");
    }
    importBuilder.append("}");
  }

  private static void addLineCommentsToBuilder(@NotNull Map<ES6ImportDeclaration, PsiElement> lineCommentsToProcess,
                                               @NotNull ImportBuilder builder,
                                               @NotNull ES6ImportDeclaration declaration) {
    // Removing the comment from the map ensures each declaration's line comment is added at most
    // once, even when several of its parts are emitted.
    final PsiElement comment = lineCommentsToProcess.remove(declaration);
    if (comment != null) {
      builder.addLineComment(comment);
    }
  }

  private static void fillUsedBindingsAndSpecifiers(List<ES6ImportedBinding> bindings,
                                                    List<ES6ImportSpecifier> specifiers,
                                                    UnusedInfo importInfo,
                                                    ES6ImportDeclaration declaration) {
    // A declaration suppressed for unused-import checks keeps all its specifiers and bindings,
    // because the unused collections are replaced by empty lists.
    boolean isSuppressedUnused = ES6UnusedImportsHelper.isES6SuppressedUnused(declaration);
    fillUsedSpecifiers(specifiers, importInfo, declaration, isSuppressedUnused);
    fillUsedBindings(bindings, importInfo, declaration, isSuppressedUnused);
  }

  private static void fillUsedBindings(@NotNull List<ES6ImportedBinding> bindings,
                                       @NotNull UnusedInfo importInfo,
                                       @NotNull ES6ImportDeclaration declaration,
                                       boolean isSuppressedUnused) {
    final ES6ImportedBinding[] currentBindings = declaration.getImportedBindings();
    final Collection<ES6ImportedBinding> unusedBindings =
      isSuppressedUnused ? new ArrayList<>() : importInfo.getUnusedBindings();
    // Bindings keep their declaration order, minus those reported unused.
    bindings.addAll(Arrays.stream(currentBindings).filter(el -> !unusedBindings.contains(el)).collect(Collectors.toList()));
  }

  private static void fillUsedSpecifiers(@NotNull List<ES6ImportSpecifier> specifiers,
                                         @NotNull UnusedInfo importInfo,
                                         @NotNull ES6ImportDeclaration declaration,
                                         boolean isSuppressedUnused) {
    final ES6ImportSpecifier[] currentSpecifiers = declaration.getImportSpecifiers();
    final Collection<ES6ImportSpecifier> unusedSpecifiers =
      isSuppressedUnused ? new ArrayList<>() : importInfo.getUnusedSpecifiers();
    // Specifiers reported unused are filtered out by membership in the helper's collection.
    specifiers.addAll(Arrays.stream(currentSpecifiers).filter(el -> !unusedSpecifiers.contains(el)).collect(Collectors.toList()));
  }

  @NotNull
  protected String getImportPrefix(@NotNull Collection<UnusedInfo> imports) {
    // ImportBuilder puts this prefix before every statement it creates; the import list is not
    // consulted here.
    return "import ";
  }

  private static void addFromPart(@NotNull ImportStyle style,
                                  @NotNull String fromPart,
                                  @NotNull StringBuilder importBody) {
    importBody.append(" from ");
    // This produces text such as ' from "x";' with the style's quote and semicolon.
    addFromPartWithoutKeyword(style, fromPart, importBody);
  }

  @NotNull
  private static ImportStyle getImportStyle(@NotNull PsiElement context, @NotNull Collection<UnusedInfo> mergedImports) {
    // The style follows the first import in the group, so its quote and semicolon apply to the
    // whole merged statement.
    final UnusedInfo item = ContainerUtil.getFirstItem(mergedImports);
    if (item == null) {
      return getDefaultImportStyle(context);
    }
    ES6ImportDeclaration declaration = item.getDeclaration();
    return getImportStyle(context, declaration);
  }

  @NotNull
  private static ImportStyle getDefaultImportStyle(@NotNull PsiElement context) {
    // Without a declaration to copy, the quote and semicolon come from code style settings, and no
    // trailing comma is used.
    return new ImportStyle(JSCodeStyleSettings.getQuote(context), false, JSCodeStyleSettings.getSemicolon(context));
  }

  @NotNull
  private static ImportStyle getImportStyle(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    String semicolon = getSemicolon(context, declaration);
    String quote = getQuote(context, declaration);
    boolean shouldAddTrailingCommaToSpecifiers = shouldAddTrailingCommaToSpecifiers(context, declaration);
    return new ImportStyle(quote, shouldAddTrailingCommaToSpecifiers, semicolon);
  }

  private static boolean shouldAddTrailingCommaToSpecifiers(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    final ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
    // A declaration with no specifiers never asks for a trailing comma.
    if (specifiers.length == 0) return false;
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    // The Remove option turns trailing commas off outright; otherwise the old declaration's own
    // comma decides.
    if (settings.ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.Remove) return false;
    ES6ImportSpecifier lastSpecifier = specifiers[specifiers.length - 1];
    PsiElement sibling = PsiTreeUtil.skipWhitespacesAndCommentsForward(lastSpecifier);
    return sibling != null && sibling.getNode().getElementType() == JSTokenTypes.COMMA;
  }

  @NotNull
  private static String getQuote(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    final ASTNode declarationNode = declaration.getNode();
    ES6FromClause clause = declaration.getFromClause();
    // A side-effect import has no from clause, so its string literal is looked for directly under
    // the declaration.
    final ASTNode parentNode = clause == null ? declarationNode : clause.getNode();
    final ASTNode stringLiteral = parentNode.findChildByType(JSTokenTypes.STRING_LITERAL);
    return ES6ImportPsiUtil.getQuote(context, stringLiteral);
  }

  private static String getSemicolon(@NotNull PsiElement context, @NotNull ES6ImportDeclaration declaration) {
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    // A forced semicolon style overrides the declaration. Otherwise, the declaration's own
    // semicolon token is copied, or an empty string is used when it has none.
    if (settings.FORCE_SEMICOLON_STYLE) {
      return JSCodeStyleSettings.getSemicolon(context);
    }
    final ASTNode declarationNode = declaration.getNode();
    final ASTNode semicolonNode = declarationNode.findChildByType(JSTokenTypes.SEMICOLON);
    return semicolonNode == null ? "" : semicolonNode.getText();
  }

  private static void addFromPartWithoutKeyword(@NotNull ImportStyle style,
                                                @NotNull String fromPart,
                                                @NotNull StringBuilder importBody) {
    final String quote = style.myQuote;
    // The module name is wrapped in the style's quote, and the semicolon, possibly empty, is
    // appended directly after it.
    importBody.append(quote).append(fromPart).append(quote).append(style.mySemicolon);
  }

  /**
   * ImportBuilder holds one statement body, meaning bindings and braced specifiers, together with
   * the line comments to attach after it. The prefix and from part are added only when the final
   * string is created.
   */
  static class ImportBuilder {
    @NotNull private final ImportStyle myStyle;
    @NotNull private final String myImportPrefix;
    @NotNull private final String myFromPart;
    @NotNull private final StringBuilder myCurrentText;
    /**
     * These comments are kept as elements and turned into strings only when the statement is
     * finished.
     */
    @NotNull private final List<PsiElement> myLineComments;

    ImportBuilder(@NotNull ImportStyle style,
                  @NotNull String importPrefix,
                  @NotNull String fromPart) {
      myStyle = style;
      myImportPrefix = importPrefix;
      myFromPart = fromPart;
      myCurrentText = new StringBuilder();
      myLineComments = new ArrayList<>();
    }

    private void append(@NotNull String text) {
      myCurrentText.append(text);
    }

    private boolean isEmpty() {
      return myCurrentText.length() == 0;
    }

    private void addLineComment(@NotNull PsiElement comment) {
      myLineComments.add(comment);
    }

    @NotNull
    private String createImportString() {
      // An empty body would give a statement with no imported names, so callers check isEmpty
      // first.
      assert !isEmpty();
      // This appends to the body itself, so a builder is used to create only one string and is
      // then replaced by cloneBuilder.
      addFromPart(myStyle, myFromPart, myCurrentText);
      JSOptimizeImportUtil.addSameLineComments(myCurrentText, JSOptimizeImportUtil.getPsiElementsAsStrings(myLineComments));
      // With prefix "import ", body "a, {x}" and from part m, the result is import a, {x} from
      // "m"; followed by any collected line comments.
      return myImportPrefix + myCurrentText.toString();
    }

    @NotNull
    private ImportBuilder cloneBuilder() {
      // The new builder keeps the style, prefix and module, but starts with an empty body and no
      // line comments.
      return new ImportBuilder(myStyle, myImportPrefix, myFromPart);
    }
  }

  /**
   * MergedImports is the result for one group: the infos it came from, the new statement texts
   * (possibly none) and the comments that preceded the old declarations.
   */
  protected static class MergedImports {
    @NotNull private final Collection<UnusedInfo> myMergedImports;
    @NotNull private final List<String> myNewImportTexts;
    @NotNull private final List<PsiElement> myPrevComments;

    public MergedImports(@NotNull Collection<UnusedInfo> mergedImports, @NotNull List<String> newImportTexts, @NotNull List<PsiElement> prevComments) {
      myMergedImports = mergedImports;
      myNewImportTexts = newImportTexts;
      myPrevComments = prevComments;
    }
  }

  /**
   * ImportStyle holds the punctuation copied from an existing declaration or from code style
   * settings, and it is shared by every statement built for a group.
   */
  private static class ImportStyle {
    private final String mySemicolon;
    private final String myQuote;
    private final boolean myAddTrailingComma;

    ImportStyle(String quote, boolean addTrailingComma, String semicolon) {
      mySemicolon = semicolon;
      myQuote = quote;
      myAddTrailingComma = addTrailingComma;
    }
  }
}
