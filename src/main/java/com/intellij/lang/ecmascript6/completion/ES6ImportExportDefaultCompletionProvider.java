/*
 * Completes the local name in a default import such as `import | from "./mod"`. With a `from`
 * clause, the module's default export is resolved, and its own name and the capitalized file name
 * are offered. Without a `from` clause, completion is handed to the shared exported-variant
 * search. Every suggestion passes through addLookupItem, which drops names that are not
 * identifiers and appends a space when the caret is not already followed by whitespace.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.AddSpaceInsertHandler;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.completion.JSImportCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportExportDefaultCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement element = parameters.getPosition();
    PsiElement parent = element.getParent();

    // Only the imported-binding position is handled, meaning the default name itself, not a
    // specifier inside braces.
    if (!(parent instanceof ES6ImportedBinding)) {
      return;
    }

    ES6ImportedBinding binding = (ES6ImportedBinding)parent;
    ES6ImportDeclaration declaration = binding.getDeclaration();
    if (declaration == null) return;

    ES6FromClause fromClause = declaration.getFromClause();
    // A `from` clause fixes the module, so its default export can be resolved. Without one, such
    // as `import Fo|` before `from` is typed, there is no module to resolve against.
    if (fromClause != null) {
      PsiFile file = parameters.getOriginalFile();
      // The leaf at the caret in the original file decides spacing, so `import |from "x"` gets a
      // trailing space after the name but `import | from "x"` does not.
      PsiElement leaf = file.findElementAt(parameters.getOffset());
      boolean addSpace = !(leaf instanceof PsiWhiteSpace);
      addCompletionForDefaultName(binding, declaration, result, addSpace);
    }
    else {
      addExportedElementsForDefaultName(binding, result);
    }
  }

  private static void addExportedElementsForDefaultName(@NotNull ES6ImportedBinding item, @NotNull CompletionResultSet set) {
    // Nothing has been offered yet on this path, so an empty list of already-added elements is
    // passed.
    JSImportCompletionUtil.addExportedVariants(item, ContainerUtil.emptyList(), set);
  }

  private static void addCompletionForDefaultName(@NotNull ES6ImportedBinding item,
                                                  @NotNull ES6ImportDeclaration declaration,
                                                  @NotNull CompletionResultSet set, boolean addSpace) {
    Collection<PsiElement> result = ES6PsiUtil.resolveDefaultExport(declaration);
    // No default export, or several candidates, means no suggestion at all, not even the file
    // name.
    if (result.size() != 1) return;

    PsiElement firstItem = ContainerUtil.getFirstItem(result);
    if (firstItem == null) {
      return;
    }

    // `export default <expr>` is unwrapped to the exported element.
    if (firstItem instanceof ES6ExportDefaultAssignment) {
      firstItem = ((ES6ExportDefaultAssignment)firstItem).getStubSafeElement();
    }

    String resultElementName = null;
    if (firstItem instanceof JSElement) {
      if (firstItem instanceof JSQualifiedNamedElement) {
        resultElementName = ((JSElement)firstItem).getName();
        addLookupItem(firstItem, set, resultElementName, addSpace);
      }
      else if (firstItem instanceof JSReferenceExpression && ((JSReferenceExpression)firstItem).getQualifier() == null) {
        PsiElement target = ((JSReferenceExpression)firstItem).resolve();
        if (target == null) {
          target = firstItem;
        }

        resultElementName = ((JSReferenceExpression)firstItem).getReferenceName();
        addLookupItem(target, set, resultElementName, addSpace);
      }
      // Any JS element switches to its file, so the file-name suggestion below applies whether or
      // not a name was offered above.
      firstItem = firstItem.getContainingFile();
    }

    // Also suggest the capitalized file name unless it matches the name already offered
    if (firstItem instanceof JSFile) {
      String name = ((JSFile)firstItem).getName();
      // For example, a file whose name without extension is `button` yields `Button`.
      String fileOwnName = JSFileReference.getFileNameWithoutExtension(name, JSFileReference.IMPLICIT_EXTENSIONS);
      String capFileName = StringUtil.capitalize(fileOwnName);

      // This skips an empty name and one that repeats the name already offered, ignoring case, so
      // `class Button` in `button.js` is offered once.
      if (StringUtil.isEmpty(capFileName) ||
          (resultElementName != null && StringUtil.equalsIgnoreCase(resultElementName, capFileName))) return;
      addLookupItem(firstItem, set, capFileName, addSpace);
    }
  }

  private static void addLookupItem(@NotNull PsiElement firstItem,
                                    @NotNull CompletionResultSet set,
                                    @Nullable String elementName,
                                    boolean addSpace) {
    // A name that is not a valid identifier is dropped silently, such as a capitalized file name
    // like `My-widget`.
    if (elementName == null || !StringUtil.isJavaIdentifier(elementName)) {
      return;
    }

    LookupElementBuilder element = JSLookupUtilImpl.createLookupElement(firstItem, elementName);
    // The handler types a space after the inserted name so the user can continue with `from`.
    if (addSpace) {
      element = element.withInsertHandler(AddSpaceInsertHandler.INSTANCE);
    }
    set.addElement(element);
  }
}
