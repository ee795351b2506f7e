/*
 * Completes names inside the braces of an import or export, such as `import { | } from "m"`. A
 * ResultSink collects exportable elements from the target module and rejects names already listed
 * in the same declaration as well as TypeScript module augmentations. The export types returned
 * while filling the sink feed a VariantsProcessor with inner aliases. Both result sets are merged
 * and added. For an import with no `from` clause, the exported-variant search also runs and is
 * given the already-added elements.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSImportCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSReferenceCompletionContributor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportExportSpecifierCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement element = parameters.getPosition();
    PsiElement parent = element.getParent();
    // The provider is expected to fire only where the caret leaf's parent is a specifier; the cast
    // below depends on it.
    assert parent instanceof ES6ImportExportSpecifier;
    ES6ImportExportSpecifier specifier = (ES6ImportExportSpecifier)parent;
    ResultSink sink = createResultSink(specifier);
    // This fills the sink with the module's exports and returns their types, which are used next
    // to collect inner aliases.
    List<JSType> exportType = ES6PsiUtil.processSpecifier(specifier, sink);

    VariantsProcessor originalProcessor = new VariantsProcessor(parent.getContainingFile(), parent, true, parameters, result);
    ES6PsiUtil.addInnerAliases(exportType, originalProcessor);
    JSReferenceCompletionContributor.processCompeteMatchedElements(originalProcessor);

    // Sink results come first, then processor results. The combined list is kept so it can be
    // passed on as already added.
    List<LookupElement> addedElements =
      ContainerUtil.newArrayList(ContainerUtil.concat(buildResult(sink.getResults()), originalProcessor.getFinalResults()));

    result.addAllElements(addedElements);

    ES6ImportExportDeclaration declaration = specifier.getDeclaration();
    // With no `from` clause the module is unknown, so exports are searched more widely, and the
    // elements already offered are passed along.
    if (declaration instanceof ES6ImportDeclaration && ((ES6ImportDeclaration)declaration).getFromClause() == null) {
      JSImportCompletionUtil.addExportedVariants(specifier, addedElements, result);

    }
  }

  @NotNull
  private static Set<String> getExistingElements(@Nullable ES6ImportExportDeclaration declaration,
                                                 @NotNull ES6ImportExportSpecifier current) {
    Stream<ES6ImportExportSpecifier> specifiers = null;
    // The element right after the current specifier, whitespace skipped, is also left out of the
    // exclusion set when it is a specifier.
    PsiElement next = JSRefactoringUtil.skipWhitespaces(current.getNextSibling(), true);
    ES6ImportExportSpecifier siblingSpecifier =
      next instanceof ES6ImportExportSpecifier ? (ES6ImportExportSpecifier)next : null;

    if (declaration instanceof ES6ImportDeclaration) {
      specifiers = Arrays.stream(((ES6ImportDeclaration)declaration).getImportSpecifiers());
    }
    if (declaration instanceof ES6ExportDeclaration) {
      specifiers = Arrays.stream(((ES6ExportDeclaration)declaration).getExportSpecifiers());
    }

    // A null declaration, or one that is neither an import nor an export, excludes nothing.
    if (specifiers == null) return Collections.emptySet();

    // Names already listed, ignoring the current specifier and the one directly following it
    return specifiers
      .filter(i -> i != current && i != siblingSpecifier)
      .map(i -> i.getReferenceName())
      .filter(i -> i != null)
      .collect(Collectors.toSet());
  }

  @NotNull
  public static ResultSink createResultSink(@NotNull ES6ImportExportSpecifier declaration) {
    ES6ImportExportDeclaration importExportDeclaration = declaration.getDeclaration();
    Set<String> existingElements = getExistingElements(importExportDeclaration, declaration);

    return new ResultSink(declaration) {
      @Override
      public boolean accepts(PsiElement originalElement) {
        // Augmentation modules are never offered as importable names.
        if (originalElement instanceof TypeScriptModule && ((TypeScriptModule)originalElement).isAugmentation()) {
          return false;
        }
        // A name already listed is not offered again, so in `{ a, | }` the name `a` is rejected.
        if (originalElement instanceof PsiNamedElement && existingElements.contains(((PsiNamedElement)originalElement).getName())) {
          return false;
        }
        // Exportable TypeScript elements whose external module is an augmentation are rejected as
        // well.
        if (ES6PsiUtil.isElementCanBeExported(originalElement) && DialectDetector.isTypeScript(originalElement)) {
          PsiElement psiElement = ES6PsiUtil.findExternalModule(originalElement);
          if (psiElement instanceof TypeScriptModule && ((TypeScriptModule)psiElement).isAugmentation()) {
            return false;
          }
        }
        return super.accepts(originalElement);
      }

      @Override
      public String getName() {
        return null;
      }
    };
  }

  @NotNull
  private static List<LookupElement> buildResult(@Nullable List<PsiElement> elements) {
    // A null result list yields no lookups.
    if (elements == null) return Collections.emptyList();

    List<LookupElement> result = new ArrayList<>(elements.size());
    for (PsiElement element : elements) {
      // Specifiers found in the sink are resolved to their target declaration. If resolution
      // fails, the specifier itself is kept.
      if (element instanceof ES6ImportExportSpecifier) {
        PsiElement innerResult = ((ES6ImportExportSpecifier)element).resolve();
        if (innerResult != null) element = innerResult;
      }
      // Lookups are built from named elements, so anything unnamed is skipped.
      if (!(element instanceof PsiNamedElement)) continue;
      result.add(JSLookupUtilImpl.createLookupElement((PsiNamedElement)element));
    }
    return result;
  }
}
