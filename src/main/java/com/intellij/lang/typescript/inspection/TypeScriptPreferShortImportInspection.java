/*
 * Reports TypeScript import declarations whose from-clause path could be replaced by a shorter
 * module name, and offers ES6ReplaceImportFromClauseFix to rewrite it. The visitor passes every
 * import declaration to inspectImport, which filters in a fixed order: dialect first, then
 * specifier-only imports, then relative or index-ending paths, then resolvable clauses and
 * specifiers. It then computes a candidate name from the first imported symbol.
 * fillSpecifierElements supplies the resolved symbols, and the remaining ones must also be found
 * in the candidate module before the problem is registered on the string literal.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.intentions.ES6ReplaceImportFromClauseFix;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptPreferShortImportInspection extends JSInspection {

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitES6ImportDeclaration(@NotNull ES6ImportDeclaration importDeclaration) {
        inspectImport(holder, importDeclaration);
        super.visitES6ImportDeclaration(importDeclaration);
      }
    };
  }

  private static void inspectImport(ProblemsHolder holder, ES6ImportDeclaration importDeclaration) {
    if (!DialectDetector.isTypeScript(importDeclaration)) {
      return;
    }
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Declarations with imported bindings are skipped, so only imports made purely of specifiers,
    // such as import {a, b} from '...', reach the path checks.
    if (!ArrayUtil.isEmpty(importDeclaration.getImportedBindings())) {
      return;
    }

    final ES6ImportSpecifier[] specifiers = importDeclaration.getImportSpecifiers();
    if (ArrayUtil.isEmpty(specifiers)) {
      return;
    }
    final List<JSQualifiedNamedElement> elements = new ArrayList<JSQualifiedNamedElement>();

    final ES6FromClause clause = importDeclaration.getFromClause();
    if (clause == null) {
      return;
    }

    final String text = StringUtil.notNullize(clause.getReferenceText());
    String unquotedOldText = JSStringUtil.unquoteAndUnescapeStringLiteralValue(text);
    if (StringUtil.isEmpty(text)) {
      return;
    }
    // Only paths starting with a dot or ending in index are candidates, for example './util/index'
    // or 'lib/index'; a bare package name such as 'lodash' stops here.
    final boolean toProcess = unquotedOldText.startsWith(".") || unquotedOldText.endsWith("index");
    if (!toProcess) {
      return;
    }

    final Collection<PsiElement> refElements = clause.resolveReferencedElements();
    if (refElements.isEmpty()) {
      return;
    }

    // Stops when any specifier resolves to a non-qualified-named element or to a name differing
    // from its own; an empty list means no specifier resolved to anything.
    if (!fillSpecifierElements(specifiers, elements) || elements.isEmpty()) {
      return;
    }

    final JSQualifiedNamedElement item = ContainerUtil.getFirstItem(elements);
    assert item != null;
    Project project = importDeclaration.getProject();
    // The candidate module name is computed for the first symbol only; the other symbols are
    // checked against the file it resolves to further down.
    final JSModuleNameInfo info = ES6CreateImportUtil.getExternalFileModuleName(item, importDeclaration, false);
    ProgressIndicatorProvider.checkCanceled();
    if (info == null) {
      return;
    }

    String unquotedNewName = info.getModuleName();

    // The replacement must be strictly shorter than the old path with one trailing slash ignored:
    // './lib/index' (11) to './lib' (5) is reported, while './lib/' trims to './lib' (5), so an
    // equal-length candidate is skipped.
    if (unquotedNewName.length() >= StringUtil.trimEnd(unquotedOldText, "/").length()) {
      return;
    }

    // Bare './' and '../' are never offered, even when shorter.
    if (unquotedNewName.equals("./") || unquotedNewName.equals("../")) {
      return;
    }

    final List<JSQualifiedNamedElement> sublist = elements.subList(1, elements.size());
    VirtualFile module = info.getResolvedFile();

    PsiFile currentFile = importDeclaration.getContainingFile();

    // A candidate resolving back to the file that holds this import would make the file import
    // itself, so it is dropped.
    if (module.equals(currentFile.getVirtualFile())) {
      return;
    }

    // If checkSymbolInFile rejects any remaining symbol for the candidate module, the shorter path
    // cannot serve the whole import and nothing is reported.
    for (JSQualifiedNamedElement elementToImport : sublist) {
      if (!ES6CreateImportUtil.checkSymbolInFile(project, module, elementToImport, currentFile)) {
        return;
      }
    }

    ASTNode node = clause.getNode();
    ASTNode literalNode = node.findChildByType(JSTokenTypes.STRING_LITERALS);
    if (literalNode == null) {
      return;
    }

    holder.registerProblem(literalNode.getPsi(), JSBundle.message("typescript.prefer.short.import.name"),
                           new ES6ReplaceImportFromClauseFix(importDeclaration, unquotedNewName));
  }

  /**
   * Appends every resolved target of each specifier to elements in specifier order, possibly
   * several per specifier, and returns false at the first target that is not a
   * JSQualifiedNamedElement or whose name differs from the specifier's name.
   */
  private static boolean fillSpecifierElements(@NotNull ES6ImportSpecifier[] specifiers,
                                               @NotNull List<JSQualifiedNamedElement> elements) {
    for (ES6ImportSpecifier specifier : specifiers) {
      final String name = specifier.getName();
      final ResolveResult[] results = specifier.resolveOverAliases();
      for (PsiElement element : JSResolveResult.toElements(results)) {
        if (!(element instanceof JSQualifiedNamedElement)) {
          return false;
        }
        if (!StringUtil.equals(name, ((JSQualifiedNamedElement)element).getName())) {
          return false;
        }
        elements.add((JSQualifiedNamedElement)element);
      }
    }
    return true;
  }
}
