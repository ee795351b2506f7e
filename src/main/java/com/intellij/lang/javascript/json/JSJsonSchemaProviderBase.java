/*
 * Shared helpers for providers that apply a JSON schema inside JavaScript files. isInSupportedArea
 * decides whether an element lies in a provider's supported regions, which a range function
 * computes and which are cached per file and per function. The remaining helpers locate such
 * regions: they find assignments to explicit export references and turn their right-hand sides
 * into object literals. A variable reference is followed to its initializer, and
 * computeInitializersFromFunction collects what a function returns.
 * computeDefaultModuleExportsAreas combines the first steps into a range function suited to
 * isInSupportedArea.
 */
package com.intellij.lang.javascript.json;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public abstract class JSJsonSchemaProviderBase implements JsonSchemaInJavaScriptProvider {

  /**
   * Resolves a schema file bundled as a resource next to the given class, delegating to the JSON
   * schema factory helper.
   */
  protected static VirtualFile loadFile(Class baseClass, @NotNull String resourcePath) {
    return JsonSchemaProviderFactory.getResourceFile(baseClass, resourcePath);
  }

  protected static boolean isInSupportedArea(@NotNull PsiElement element,
                                             Function<PsiFile, List<TextRange>> getRanges) {
    // PSI is read under a read action. A null file means reject: the element or its file is
    // invalid, or the element's own node is a string literal token.
    final PsiFile file = ReadAction.compute(() -> {
      final PsiFile containingFile = element.getContainingFile();
      if (containingFile == null || !element.isValid() || !containingFile.isValid()) return null;
      final ASTNode node = element.getNode();
      if (node == null || JSTokenTypes.STRING_LITERAL.equals(node.getElementType())) return null;
      return containingFile;
    });

    if (file == null) return false;
    // The ranges are cached on the file per range function and recomputed once the file changes.
    Map<Function<PsiFile, List<TextRange>>, List<TextRange>> rangesByFunction = CachedValuesManager.getCachedValue(file, () ->
      CachedValueProvider.Result.<Map<Function<PsiFile, List<TextRange>>, List<TextRange>>>create(
        new ConcurrentHashMap<Function<PsiFile, List<TextRange>>, List<TextRange>>(), file)
    );
    // computeIfAbsent runs each range function at most once per cached map. Entries are keyed by
    // the function object, so distinct function instances get separate entries.
    List<TextRange> ranges = rangesByFunction.computeIfAbsent(getRanges, (it) -> it.apply(file));
    // The element counts only when some range fully contains its text range; an empty range list
    // yields false.
    return ContainerUtil.or(ranges, (it) -> it.contains(element.getTextRange()));
  }

  /**
   * Climbs from the element through property, literal, object, array, reference and leaf nodes
   * until it reaches a statement terminal, the file or embedded content. Any other node on the
   * way, such as a call, yields false. Finally no object literal may enclose the stopping point,
   * so the chain must be the outermost one.
   */
  protected static boolean isInTopLevelObject(@NotNull PsiElement element) {
    PsiElement current = element;
    while (current != null &&
           !JSJsonLikePsiWalker.isTerminalInStatement(current) &&
           !(current instanceof PsiFile) &&
           !(current instanceof JSEmbeddedContent)) {
      if (!(current instanceof JSProperty ||
            current instanceof JSLiteralExpression ||
            current instanceof JSObjectLiteralExpression ||
            current instanceof JSArrayLiteralExpression ||
            current instanceof JSReferenceExpression ||
            current instanceof LeafPsiElement)) {
        return false;
      }
      current = current.getParent();
    }
    return PsiTreeUtil.getParentOfType(current, JSObjectLiteralExpression.class) == null;
  }

  /**
   * Yields the right-hand side only when the assignment's parent is a statement or comma
   * expression and its target is an explicit export reference as JSSymbolUtil judges it; otherwise
   * null.
   */
  protected static JSExpression getModuleExportsAssignmentInitializer(JSAssignmentExpression element) {
    PsiElement parent = element.getParent();
    if (
      parent instanceof JSStatement ||
      parent instanceof JSCommaExpression
    ) {
      JSDefinitionExpression definitionExpression = element.getDefinitionExpression();
      if (definitionExpression != null) {
        JSExpression expression = definitionExpression.getExpression();
        if (expression instanceof JSReferenceExpression &&
            JSSymbolUtil.isExplicitExportReference((JSReferenceExpression)expression))
          return definitionExpression.getInitializer();
      }
    }
    return null;
  }

  @NotNull
  protected static List<TextRange> computeDefaultModuleExportsAreas(@NotNull PsiFile file) {
    // forceIgnore skips function subtrees, so assignments inside functions are never visited. Null
    // initializers fall out at the object-literal filter. For example, `const cfg = {a: 1};
    // module.exports = cfg;` yields the range of `{a: 1}`. Ranges come back ordered by start
    // offset.
    return SyntaxTraverser.psiTraverser(file)
      .forceIgnore(Conditions.instanceOf(JSFunction.class))
      .filter(JSAssignmentExpression.class)
      .map(JSJsonSchemaProviderBase::getModuleExportsAssignmentInitializer)
      .map(JSJsonSchemaProviderBase::computeDefaultInitializer)
      .filter(JSObjectLiteralExpression.class)
      .map(PsiElement::getTextRange)
      .sort(Comparator.comparingInt(TextRange::getStartOffset))
      .toList();
  }

  protected static JSExpression computeDefaultInitializer(JSExpression expression) {
    // A reference resolving to a valid variable is replaced by that variable's initializer.
    // Unresolved references, non-variables, other expressions and null pass through unchanged.
    if (expression instanceof JSReferenceExpression) {
      PsiElement resolved = ((JSReferenceExpression)expression).resolve();
      if (resolved instanceof JSVariable && resolved.isValid()) {
        return ((JSVariable)resolved).getInitializer();
      }
    }
    return expression;
  }

  protected static JBIterable<JSExpression> computeInitializersFromFunction(JSFunction initializer) {
    // A block body yields the expressions of its return statements, excluding those of nested
    // functions. An expression body yields itself, and anything else yields nothing.
    JSElement body = JSPsiImplUtils.getFunctionBody(initializer);
    if (body instanceof JSStatement) {
      return SyntaxTraverser.psiTraverser(body)
        .forceIgnore(Conditions.instanceOf(JSFunction.class))
        .filter(JSReturnStatement.class)
        .map((statement) -> statement.getExpression());
    }
    if (body instanceof JSExpression) {
      return JBIterable.of((JSExpression)body);
    }
    return JBIterable.empty();
  }
}
