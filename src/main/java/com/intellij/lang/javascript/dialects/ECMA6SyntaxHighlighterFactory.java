/*
 * Supplies syntax highlighting for ECMAScript 6 files. The factory prefers a dialect option holder
 * detected from the file and falls back to the ES6 options, then wraps it in an
 * ECMA6SyntaxHighlighter. That highlighter checks tokens against a small static override table,
 * giving template string parts and arrows their own colours. Every other token goes to
 * JSHighlighter, and the ES6 reserved words are reported as keywords.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSSyntaxHighlighterFactory;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ECMA6SyntaxHighlighterFactory extends JSSyntaxHighlighterFactory {

  @NotNull
  public SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    // coalesce returns its first non-null argument, so a dialect detected for the file wins. With
    // a null file or nothing detected, getBaseDialect is used instead.
    final DialectOptionHolder base = ObjectUtils.coalesce(
      detectDialectFromVirtualFile(project, virtualFile),
      getBaseDialect()
    );
    // Passing false means keyword highlighting is not skipped.
    return new ECMA6SyntaxHighlighter(base, false);
  }

  /**
   * Protected so a subclass can supply a different fallback dialect while reusing the detection
   * step.
   */
  protected DialectOptionHolder getBaseDialect() {
    return ECMA6LanguageDialect.DIALECT_OPTION_HOLDER;
  }

  public static class ECMA6SyntaxHighlighter extends JSHighlighter {
    public ECMA6SyntaxHighlighter(@NotNull final DialectOptionHolder optionsHolder, final boolean skipKeywordHighlights) {
      super(optionsHolder, skipKeywordHighlights);
    }

    /**
     * Filled once in the static block and only read afterwards, so every highlighter instance
     * shares the same table.
     */
    private static final Map<IElementType, TextAttributesKey> myKeysMap = new THashMap<IElementType, TextAttributesKey>();

    static {
      myKeysMap.put(JSTokenTypes.STRING_TEMPLATE_PART, JS_STRING);
      myKeysMap.put(JSTokenTypes.EQGT, FUNCTION_ARROW);
    }

    @NotNull
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
      // Checked before the superclass so these two mappings take precedence over whatever
      // JSHighlighter would return for the same tokens.
      if (myKeysMap.containsKey(tokenType)) {
        return pack(myKeysMap.get(tokenType));
      }
      return super.getTokenHighlights(tokenType);
    }

    @NotNull
    public TokenSet getKeywords() {
      return JSKeywordSets.ES6_RESERVED_WORDS;
    }
  }
}
