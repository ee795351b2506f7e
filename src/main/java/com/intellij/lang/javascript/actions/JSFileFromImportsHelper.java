/*
 * Offers a quick fix that creates the missing file named by the last segment of a JavaScript or
 * TypeScript import path and fills it with stubs for the names that import pulls in. registerFixes
 * screens the reference by extension, file-name validity, path position and a writable parent
 * directory, then getSymbolsToGenerate reads the enclosing import into Symbol records. MyQuickFix
 * turns those records into its menu text and the new file's body. The helper claims no files and
 * supplies no contexts, so its only contribution is the fix.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.codeInsight.daemon.quickFix.CreateFileFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileFromImportsHelper extends FileReferenceHelper {

  @Override
  public boolean isMine(Project project, @NotNull VirtualFile file) {
    // Always answers false, so no file is treated as handled by this helper.
    return false;
  }

  @NotNull
  @Override
  public Collection<PsiFileSystemItem> getContexts(Project project, @NotNull VirtualFile file) {
    return ContainerUtil.emptyList();
  }

  @Override
  @NotNull
  public List<? extends LocalQuickFix> registerFixes(FileReference reference) {
    String newFileName = reference.getFileNameToCreate();
    // acceptedExtensions holds dotted suffixes, so "util.ts" passes here while "util.css" gets no
    // fix at all.
    if(!ContainerUtil.or(acceptedExtensions, newFileName::endsWith)) {
      return ContainerUtil.emptyList();
    }
    final PsiDirectory directory = getParentDirectoryOrNull(reference);
    // Only the last path segment may be created: in "./lib/util.js" the "lib" reference is a
    // directory reference and yields nothing. The directory is fetched first because the null and
    // writability checks need it.
    if (!PathUtil.isValidFileName(newFileName, true) || isDirectoryReference(reference) || directory == null || !canCreateFile(directory, newFileName)) {
      return ContainerUtil.emptyList();
    }
    final List<Symbol> classNames = getSymbolsToGenerate(reference);
    // An import with nothing to stub, such as a namespace import, yields no fix.
    if (classNames.isEmpty()) return ContainerUtil.emptyList();
    return Collections.singletonList(new MyQuickFix(newFileName, directory, classNames));
  }

  @Nullable
  private static PsiDirectory getParentDirectoryOrNull(FileReference fileReference) {
    final int index = fileReference.getIndex();
    FileReferenceSet set = fileReference.getFileReferenceSet();
    // The first segment (index 0) is resolved against the directory of the file that holds the
    // import.
    if (index <= 0) {
      return fileReference.getElement().getContainingFile().getContainingDirectory();
    }
    // Later segments hang off the preceding one: for "./lib/util.js" the "util.js" reference uses
    // whatever "lib" resolves to, and gets null when that segment is unresolved or resolves to a
    // file.
    final FileReference reference = set.getReference(index - 1);
    final PsiFileSystemItem fileSystemItem = reference.resolve();
    if (fileSystemItem != null && fileSystemItem.isDirectory()) {
      return fileSystemItem.getManager().findDirectory(fileSystemItem.getVirtualFile());
    }
    return null;
  }

  private static boolean canCreateFile(final PsiDirectory directory, final String newFileName) {
    try {
      // A refusal comes back as IncorrectOperationException and is turned into false so
      // registerFixes can simply skip the fix.
      directory.checkCreateFile(newFileName);
    } catch (IncorrectOperationException e) {
      return false;
    }
    return true;
  }

  private static boolean isDirectoryReference(FileReference reference) {
    return !reference.isLast();
  }

  private static List<Symbol> getSymbolsToGenerate(final FileReference reference) {
    // Finds the reference element itself or its nearest ancestor that is either an ES6 import
    // declaration or a TypeScript external module reference.
    final JSElement importStatement = (JSElement)PsiTreeUtil.getNonStrictParentOfType(reference.getElement(), ES6ImportDeclaration.class, TypeScriptExternalModuleReference.class);
    if (importStatement == null) return ContainerUtil.emptyList();
    final ES6ImportDeclaration importDeclaration = ObjectUtils.tryCast(importStatement, ES6ImportDeclaration.class);
    if (importDeclaration != null) {
      ES6ImportedBinding[] bindings = importDeclaration.getImportedBindings();
      // A namespace import gives no individual names to generate, so the whole import is skipped.
      if (ContainerUtil.or(bindings, ES6ImportedBinding::isNamespaceImport)) {
        return ContainerUtil.emptyList();
      }
      // Imported bindings, the default imports, become Default symbols, so they are later written
      // with "export default".
      Stream<Symbol> importedClasses = Arrays.stream(bindings)
        .map(NavigationItem::getName)
        .filter(Objects::nonNull)
        .map((name) -> new Symbol(name, ExportedSymbolType.Default));
      Stream<Symbol> importedFunctions = Arrays.stream(importDeclaration.getImportSpecifiers())
        .filter(importSpecifier -> {
          PsiElement identifier = importSpecifier.getReferenceNameElement();
          return identifier != null &&
            JSKeywordSets.JS_IDENTIFIER_TOKENS_SET.contains(identifier.getNode().getElementType());
        })
        .map(JSPsiReferenceElement::getReferenceName)
        .filter(Objects::nonNull)
        .map((name) -> new Symbol(name, ExportedSymbolType.Standard));
      // Default symbols come first in the list, then named ones, which sets the order of stubs in
      // the file.
      return Stream.concat(importedClasses, importedFunctions).collect(Collectors.toList());
    }
    // Covers the TypeScript "import x = require(...)" form, where the module reference sits inside
    // an import statement whose name becomes the single legacy symbol.
    TypeScriptImportStatement typescriptImportStatement = PsiTreeUtil.getParentOfType(importStatement, TypeScriptImportStatement.class);
    if (typescriptImportStatement != null) {
      return Collections.singletonList(new Symbol(typescriptImportStatement.getName(), ExportedSymbolType.TypescriptLegacy));
    }
    return ContainerUtil.emptyList();
  }

  private static class MyQuickFix extends CreateFileFix {
    private final List<? extends Symbol> symbols;
    private final String myNewFileName;

    MyQuickFix(@NotNull final String newFileName, @NotNull final PsiDirectory directory, final List<? extends Symbol> classNames) {
      super(false, newFileName, directory);
      myNewFileName = newFileName;
      symbols = classNames;
    }

    @NotNull
    @Override
    public String getText() {
      // For symbols Foo and bar the text reads "Create file 'a.ts' with class 'Foo' and function
      // 'bar'"; singular or plural wording follows each group's size.
      StringBuilder result = new StringBuilder(String.format("Create file '%s' with ", myNewFileName));

      // Classes and functions are split by the Symbol's case-based flag, not by how they were
      // imported.
      List<Symbol> functions = ContainerUtil.filter(symbols, symbol -> symbol.isFunction);
      List<Symbol> classes = ContainerUtil.filter(symbols, symbol -> !symbol.isFunction);

      if (classes.size() > 0) {
        result.append(classes.size() == 1 ? "class " : "classes ");
        result.append(getCommaSeparatedNames(classes));
        if (functions.size() > 0) {
          result.append(" and ");
        }
      }
      if (functions.size() > 0) {
        result.append(functions.size() == 1 ? "function " : "functions ");
        result.append(getCommaSeparatedNames(functions));
      }
      return result.toString();
    }

    @Nullable
    @Override
    protected String getFileText() {
      // Stubs are separated by a blank line, in the order getSymbolsToGenerate produced them.
      String symbolsText = StringUtil.join(
        ContainerUtil.map(symbols, MyQuickFix::getSymbolText),
        "\n\n");
      // A legacy symbol carries no export modifier, so the module export is appended instead, e.g.
      // a class stub for Foo followed by "export = Foo".
      if (symbols.size() == 1 && symbols.get(0).type == ExportedSymbolType.TypescriptLegacy) {
        return String.format("%s\n\nexport = %s", symbolsText, symbols.get(0).name);
      } else {
        return symbolsText;
      }
    }

    private static String getSymbolText(Symbol symbol) {
      String classTemplate = "%s class %s\n" +
        "{\n" +
        "\n" +
        "}";
      String functionTemplate = "%s function %s() {\n" +
        "  \n" +
        "}";
      String template = symbol.isFunction ? functionTemplate : classTemplate;
      String modifier = "";
      // The modifier fills the first %s; the empty legacy modifier leaves the stub starting with a
      // single space.
      switch (symbol.type) {
        case Default:
          modifier = "export default";
          break;
        case Standard:
          modifier = "export";
          break;
        case TypescriptLegacy:
          modifier = "";
          break;
      }
      return String.format(template, modifier, symbol.name);
    }

    @NotNull
    private static String getCommaSeparatedNames(List<Symbol> symbols) {
      // Each name is quoted and joined with ", ", giving "'A', 'B'".
      return StringUtil.join(
        ContainerUtil.map(symbols, symbol -> "'" + symbol.name + "'"),
        ", ");
    }
  }

  private static class Symbol {
    public String name;
    public boolean isFunction;
    public ExportedSymbolType type;

    Symbol(String name, ExportedSymbolType type) {
      this.name = name;
      // The class-or-function choice is fixed once here from the name's first character.
      this.isFunction = isFunctionName(name);
      this.type = type;
    }

    // Names starting with a lower-case letter are treated as functions, others as classes
    private static boolean isFunctionName(String name) {
      return name != null && name.length() > 0 && Character.isLowerCase(name.charAt(0));
    }
  }

  private enum ExportedSymbolType {
    Standard,
    Default,
    TypescriptLegacy
  }

  /**
   * Suffixes get a leading dot so endsWith matches a whole extension; "ts" becomes ".ts", and
   * ".js.flow" files also match ".js".
   */
  private static final Iterable<String> acceptedExtensions = ContainerUtil.map(
    ContainerUtil.newArrayList("ts", "tsx", "jsx", "js.flow", "js"),
    (extension -> "." + extension));
}
