/*
 * Completes JSDoc tag names typed after "@". It walks back from the caret over identifier
 * characters, and only if the character before them is '@' does it offer tags from a fixed list.
 * ActionScript code gets the ActionScript list; all other code gets the combined JSDoc, Closure
 * and extra tags. Each item uses JSInsertHandler.DEFAULT.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class JSDocTagsCompletionProvider extends CompletionProvider<CompletionParameters> {
  private static final List<String> asdocTags = Arrays.asList(
      "copy", "default", "eventType", "example", "exampleText", "includeExample", "inheritDoc", "internal",
    "param", "private", "return", "see", "since", "throws", "module", "final", "title", "config", "global");
  private static final List<String> jsdocTags = Arrays.asList("abstract", "access", "alias", "async", "augments", "author", "borrows",
    "callback", "cfg", "class", "classdesc", "constant", "constructor", "constructs", "copyright", "default", "deprecated", "desc",
    "description", "enum", "event", "example", "exports", "extends", "external", "host", "field", "fieldOf", "file", "fileOverview",
    "overview", "fires", "emits", "function", "generator", "global", "hideconstructor", "ignore", "implements", "inner", "instance",
    "kind", "lends", "licence", "listens", "link", "member", "var", "memberOf", "method", "methodOf", "mixes", "mixin", "module",
    "name", "namespace", "override", "package", "param", "private", "property", "protected", "public", "readonly", "requires",
    "returns", "return", "see", "since", "static", "summary", "this", "throws", "exception", "todo", "tutorial", "type", "typedef",
    "variation", "version", "yields", "yield", "mixes", "mixin");
  private static final List<String> closureTags = Arrays.asList("author", "code", "const", "constructor", "define", "deprecated", "enum", "export",
                                                                "extends", "externs", "fileoverview", "implements", "inheritDoc", "interface",
                                                                "lends", "license", "preserve", "noalias", "nosideeffects", "override", "param", "private",
                                                                "protected", "return", "see", "supported", "suppress", "template", "this", "type", "typedef");
  private static final List<String> otherTags = Collections.singletonList("flow");

  /**
   * The hash set merges the three lists and removes duplicates, such as "param", which appears in
   * both jsdocTags and closureTags, and "mixes" and "mixin", which repeat inside jsdocTags.
   */
  private static final Collection<String> jsTags = new THashSet<>(ContainerUtil.concat(jsdocTags, closureTags, otherTags));

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    final PsiElement docTagName = parameters.getPosition();
    final String text = docTagName.getText();
    // The caret offset minus the token's start offset, so prefix is the token text typed up to the
    // caret.
    final int index = parameters.getOffset() - docTagName.getTextOffset();
    final String prefix = text.substring(0, index);
    int i = prefix.length() - 1;
    // Scans left from the caret and stops at the first non-identifier character, or at -1 when
    // there is none; for the text "@par" with the caret at the end, i passes r, a and p and stops
    // at 0 on '@'.
    for (; i >= 0; i--) {
      final char ch = prefix.charAt(i);
      if (!Character.isJavaIdentifierPart(ch)) break;
    }
    // An i of -1 means no '@' precedes the typed name, so nothing is offered; the prefix only
    // decides whether to offer tags, while the result set's own prefix matcher narrows the list.
    if (i >= 0 && prefix.charAt(i) == '@') {
      // asdocTags keeps its list order and may repeat nothing, while the order of jsTags follows
      // the hash set.
      Collection<String> variants = DialectDetector.isActionScript(docTagName) ? asdocTags : jsTags;
      for (String variant : variants) {
        result.addElement(LookupElementBuilder.create(variant).withInsertHandler(JSInsertHandler.DEFAULT));
      }
    }
  }
}
