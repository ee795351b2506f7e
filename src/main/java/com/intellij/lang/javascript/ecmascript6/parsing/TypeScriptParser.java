/*
 * Connects the TypeScript sub-parsers: each expression, statement, function and type parser is
 * created with this parser as its owner, and they reach one another and the shared builder through
 * it. The one-argument constructor uses the TYPESCRIPT dialect.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.psi.tree.IElementType;

public class TypeScriptParser extends ES6Parser<TypeScriptExpressionParser, TypeScriptStatementParser, TypeScriptFunctionParser, TypeScriptPsiTypeParser> {
    public TypeScriptParser(PsiBuilder builder) {
        this(JavaScriptSupportLoader.TYPESCRIPT, builder);
    }

    public TypeScriptParser(JSLanguageDialect dialect, PsiBuilder builder) {
        super(dialect, builder);
        myExpressionParser = new TypeScriptExpressionParser(this);
        myStatementParser = new TypeScriptStatementParser(this);
        myFunctionParser = new TypeScriptFunctionParser(this);
        myTypeParser = new TypeScriptPsiTypeParser<>(this);

        // Relies on `this.builder`, which the super constructor has already set.
        myXmlParser = new TypeScriptXmlTokensParser(this.builder);
    }

    @Override
    public boolean isIdentifierToken(IElementType tokenType) {
        // Identifier checks in the sub-parsers use this TypeScript token set.
        return JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET.contains(tokenType);
    }
}
