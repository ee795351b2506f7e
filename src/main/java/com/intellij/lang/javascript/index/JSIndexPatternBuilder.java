/*
 * Tells the platform how to find index patterns inside JavaScript comments. For a JSFile it
 * supplies a lexer, which is the highlighting lexer wrapped in JSDirectiveCommentLexer, and the
 * set of comment tokens to scan; any other file gets null from both. The two delta methods give
 * how many delimiter characters to skip at each end of a comment token. The continuation-prefix
 * method lists the characters that may lead continuation lines.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptHighlightingLexer;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.util.JSDirectiveCommentLexer;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.search.IndexPatternBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class JSIndexPatternBuilder implements IndexPatternBuilder {

    /**
     * Java initialises a nested class only on first use, so the combined TokenSet is built only
     * when getCommentTokenSet first returns it for a JSFile.
     */
    static class Holder {
        /**
         * Besides ordinary comments, JSDoc tag names, JSDoc comment text and tag-content tokens
         * are scanned too.
         */
        final static TokenSet COMMENTS_FOR_INDEXING = TokenSet.orSet(
                JSTokenTypes.COMMENTS,
                TokenSet.create(JSDocTokenTypes.DOC_TAG_NAME, JSDocTokenTypes.DOC_COMMENT_DATA, JavaScriptHighlightingLexer.getTagContentTokenType())
        );
    }
    @Override
    public Lexer getIndexingLexer(@NotNull PsiFile file) {
        if (file == null) {
            reportNull(0);
        }

        if (file instanceof JSFile) {
            try {
                // The flag is raised only while the highlighter and its lexer are obtained. The
                // finally block clears it even if the lookup throws, so lexers created later are
                // not affected.
                LayeredLexer.ourDisableLayersFlag.set(Boolean.TRUE);
                final SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(file.getLanguage(), file.getProject(), file.getVirtualFile());
                return new JSDirectiveCommentLexer(highlighter.getHighlightingLexer());
            } finally {
                LayeredLexer.ourDisableLayersFlag.set(null);
            }
        }
        // Returning null here, and in getCommentTokenSet, leaves non-JavaScript files to other
        // builders.
        return null;
    }

    @Override
    public TokenSet getCommentTokenSet(@NotNull PsiFile file) {
        if (file == null) {
            reportNull(1);
        }

        if (file instanceof JSFile) {
            return Holder.COMMENTS_FOR_INDEXING;
        }
        return null;
    }

    @Override
    public int getCommentStartDelta(IElementType tokenType) {
        if (tokenType == JSTokenTypes.END_OF_LINE_COMMENT || tokenType == JSTokenTypes.C_STYLE_COMMENT) return 2;
        if (tokenType == JSTokenTypes.DOC_COMMENT) return 3;
        return 0;
    }
    @Override
    public int getCommentEndDelta(IElementType tokenType) {
        if (tokenType == JSTokenTypes.C_STYLE_COMMENT || tokenType == JSTokenTypes.DOC_COMMENT) return 2;
        return 0;
    }

    @Override
    public @NotNull String getCharsAllowedInContinuationPrefix(@NotNull IElementType tokenType) {
        if (tokenType == null) {
            reportNull(2);
        }
        // Lets continuation lines of block and doc comments begin with "*". Other tokens allow no
        // prefix characters.
        String $result = tokenType == JSTokenTypes.C_STYLE_COMMENT || tokenType == JSTokenTypes.DOC_COMMENT ? "*" : "";
        if ($result == null) {
            reportNull(3);
        }
        return $result;
    }

    /**
     * Indices 0 and 1 report a null "file" in getIndexingLexer and getCommentTokenSet, and index 2
     * reports a null "tokenType". These three throw IllegalArgumentException with three format
     * arguments. Index 3 reports a null return from getCharsAllowedInContinuationPrefix, using two
     * arguments and an IllegalStateException.
     */
    private static void reportNull(int i) {
        String messageFormat = (i == 3)
                ? "@NotNull method %s.%s must not return null"
                : "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        int j = (i == 3)?2:3;
        Object[] objects = new Object[j];
        switch (i) {
            default:
                objects[0] = "file";
                break;
            case 2:
                objects[0] = "tokenType";
                break;
            case 3:
                objects[0] = "com/intellij/lang/javascript/index/JSIndexPatternBuilder";
                break;
        }
        switch (i) {
            default:
                objects[1] = "com/intellij/lang/javascript/index/JSIndexPatternBuilder";
                break;
            case 3:
                objects[1] = "getCharsAllowedInContinuationPrefix";
                break;
        }
        switch (i) {
            default:
                objects[2] = "getIndexingLexer";
                break;
            case 1:
                objects[2] = "getCommentTokenSet";
                break;
            case 2:
                objects[2] = "getCharsAllowedInContinuationPrefix";
                break;
            case 3:
                break;
        }
        String format = String.format(messageFormat, objects);
        switch (i) {
            case 3:
                throw new IllegalStateException(format);
            default:
                throw new IllegalArgumentException(format);
        }
    }
}
