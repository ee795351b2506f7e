/*
 * Extends JSX tag parsing with type arguments on tags. A `<` after a tag name opens a
 * TSX_TAG_TYPE_ARGUMENTS_LIST, and a `>` after generic argument script is consumed. Returning
 * false leaves every other token to the base JSX handling.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.JSXXmlTokensParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

public class TypeScriptXmlTokensParser extends JSXXmlTokensParser {
    protected TypeScriptXmlTokensParser(PsiBuilder builder) {
        super(builder);
    }

    @Nullable
    private IElementType lookbehindSkipWhitespaces() {
        IElementType elementType;
        // Walks raw tokens backwards from the one before the current token, skipping comments and
        // whitespace, and returns null on reaching the start.
        for (int i = -1; ((elementType = builder.rawLookup(i)) != null) && JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(elementType); i--);
        return elementType;
    }

    @Override
    protected boolean parseSpecialTagEntity(IElementType currentTokenType) {
        IElementType elementType = currentTokenType;
        if (elementType == JSTokenTypes.LT && lookbehindSkipWhitespaces() == JSTokenTypes.XML_TAG_NAME) {
            // tsx generic
            final PsiBuilder.Marker genericArguments = builder.mark();
            builder.advanceLexer();

            elementType = builder.getTokenType();
            // Tokens inside are consumed without structure until a `>`, a tag end, or the end of
            // input, where the list simply closes.
            while (elementType != null && elementType != JSTokenTypes.GT && elementType != JSTokenTypes.XML_TAG_END) {
                builder.advanceLexer();
                elementType = builder.getTokenType();
            }
            // A tag end is remapped to `>` and left as the current token, outside the finished
            // list, whereas a real `>` is consumed into the list.
            if (elementType == JSTokenTypes.XML_TAG_END) {
                builder.remapCurrentToken(JSTokenTypes.GT);
            } else if (elementType == JSTokenTypes.GT) {
                builder.advanceLexer();
            }

            genericArguments.done(TypeScriptElementTypes.TSX_TAG_TYPE_ARGUMENTS_LIST);
            return true;
        } else if (elementType == JSTokenTypes.GT && lookbehindSkipWhitespaces() == JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT) {
            builder.advanceLexer();
            return true;
        }
        return false;
    }
}
