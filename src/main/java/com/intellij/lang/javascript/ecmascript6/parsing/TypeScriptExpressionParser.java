/*
 * Extends the ES6 expression grammar with TypeScript forms: `as` casts, `<Type>expr` assertions,
 * `const` as a cast target, the postfix non-null `!`, type arguments after member parts and
 * parenthesized expressions, and generic arrow functions. Tokens are read through the shared
 * builder. Type syntax is handed to the owning parser's type parser, and arrow functions to its
 * function parser. When the dialect enables E4X, a leading `<` is first checked with lookahead and
 * is otherwise left to the base grammar instead of being read as a type assertion.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.types.JSFunctionPropertyElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;

public class TypeScriptExpressionParser extends ES6ExpressionParser<TypeScriptParser> {

    TypeScriptExpressionParser(TypeScriptParser parser) {
        super(parser);
    }

    @Override
    protected boolean parseUnaryExpression() {
        // Every unary parse, including the operand of a type assertion, goes through the
        // TypeScript checks for `<` and `async` before reaching the base grammar.
        return parseUnaryExpressionInner();
    }

    @Override
    protected IElementType getBinaryExpressionElementType(final IElementType signType) {
        if (signType == JSTokenTypes.AS_KEYWORD) {
            return JSElementTypes.TYPE_AS_EXPRESSION;
        }
        return super.getBinaryExpressionElementType(signType);
    }

    @Override
    protected BinaryParsingState parseBinaryRightHandSide(final IElementType type) {
        if (type == JSTokenTypes.AS_KEYWORD) {
            // For `x as const`, a CONST_TYPE node wraps the single `const` token instead of a type
            // parse, and STOP ends the right-hand side.
            if (builder.getTokenType() == JSTokenTypes.CONST_KEYWORD) {
                advanceConstTypeInCast();
                return BinaryParsingState.STOP;
            } else {
                // parse type for `as Type`
                return myJavaScriptParser.getTypeParser().parseType() ? BinaryParsingState.STOP : BinaryParsingState.FAIL_AND_STOP;
            }
        }
        return super.parseBinaryRightHandSide(type);
    }

    private boolean parseUnaryExpressionInner() {
        if (builder.getTokenType() == JSTokenTypes.LT) {
            // check for JSX
            boolean canBeArrow = checkCanBeArrowForJSX(0);

            // When the lookahead rules out an arrow, no arrow parse is attempted, so `<T>` in an
            // E4X dialect falls through to the base grammar.
            if (canBeArrow && myJavaScriptParser.getFunctionParser().parseArrowFunction()) return true;

            if (isRegularTypeScript()) {
                // Builds `<Type>expr` as TYPE_ASSERTION starting at `<`. A missing `>` or operand
                // only records an error, and true is returned anyway, so once this branch is taken
                // the caller never sees a failure.
                PsiBuilder.Marker expr = builder.mark();
                builder.advanceLexer();

                if (builder.getTokenType() == JSTokenTypes.CONST_KEYWORD) {
                    advanceConstTypeInCast();
                } else {
                    myJavaScriptParser.getTypeParser().parseType();
                }

                if (builder.getTokenType() != JSTokenTypes.GT) {
                    builder.error(JSBundle.message("javascript.parser.message.expected.gt"));
                } else {
                    builder.advanceLexer();
                }

                // Recursing through the override lets assertions nest, as in `<A><B>x`, and lets
                // the operand itself be a generic arrow function.
                if (!parseUnaryExpression()) builder.error(JSBundle.message("javascript.parser.message.expected.expression"));

                expr.done(JSElementTypes.TYPE_ASSERTION);

                return true;
            }
        } else if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) {
            boolean canBeArrow = true;

            // In regular TypeScript, `async <` is always tried as an arrow. With E4X, the
            // lookahead starts one token later to skip `async`.
            if (!isRegularTypeScript()) {
                // check for JSX
                canBeArrow = checkCanBeArrowForJSX(1);
            }

            if (canBeArrow && myJavaScriptParser.getFunctionParser().parseArrowFunction()) return true;
        }
        return super.parseUnaryExpression();
    }

    /**
     * Callers reach this only when the current token is `const`, so the CONST_TYPE node holds
     * exactly that one token.
     */
    private void advanceConstTypeInCast() {
        final PsiBuilder.Marker mark = builder.mark();
        builder.advanceLexer();
        mark.done(TypeScriptElementTypes.CONST_TYPE);
    }

    /**
     * Offsets count from the current token, and the parameter skips tokens before `<` (1 for
     * `async`). Only in E4X dialects with an identifier after `<` can this return false. `<T,` and
     * `<T extends U` stay arrow candidates, while `<T>`, `<T extends>` and `<T extends=` are
     * rejected. For `async <T>`, offset 1 reads T at lookAhead(2) and `>` at lookAhead(3), giving
     * false.
     */
    private boolean checkCanBeArrowForJSX(int additionalLookaheadSteps) {
        boolean canBeArrow;
        canBeArrow = true;
        if (!isRegularTypeScript() && isIdentifierToken(builder.lookAhead(additionalLookaheadSteps + 1))) {
            IElementType head2 = builder.lookAhead(additionalLookaheadSteps + 2);

            if (head2 == JSTokenTypes.EXTENDS_KEYWORD) {
                IElementType head3 = builder.lookAhead(additionalLookaheadSteps + 3);

                if (head3 == JSTokenTypes.EQ || head3 == JSTokenTypes.GT) {
                    canBeArrow = false;
                }
            } else if (head2 != JSTokenTypes.COMMA) {
                canBeArrow = false;
            }
        }
        return canBeArrow;
    }

    /**
     * A null dialect counts as regular. With E4X on, a `<` in unary position is never parsed here
     * as a type assertion.
     */
    public boolean isRegularTypeScript() {
        JSLanguageDialect dialect = myJavaScriptParser.getDialect();
        if (dialect == null) {
            return true;
        }
        return !dialect.getOptionHolder().hasFeature(JSLanguageFeature.E4X);
    }

    @Override
    public boolean parsePrimaryExpression() {
        // For `(expr)<T>`, a `<` after the parenthesized expression is tried as type arguments,
        // and true is returned whether or not that attempt succeeds.
        if (builder.getTokenType() == JSTokenTypes.LPAR) {
            parseParenthesizedExpression();
            if (builder.getTokenType() == JSTokenTypes.LT) {
                myJavaScriptParser.getTypeParser().tryParseTypeArgumentList(true);
            }
            return true;
        }

        return super.parsePrimaryExpression();
    }

    @Override
    protected boolean parseDialectSpecificMemberExpressionPart(final Ref<PsiBuilder.Marker> markerRef) {
        // Type arguments are tried first, as in `f<string>(x)`. For `a!.b`, the marker over `a` is
        // closed over `a!` as NOT_NULL_EXPRESSION and replaced by a marker preceding it, so the
        // later `.b` wraps the non-null node. A `!` after a line break is not taken here.
        if (myJavaScriptParser.getTypeParser().parseOptionalTypeArgumentList()) return true;
        if (builder.getTokenType() == JSTokenTypes.EXCL && !hasSemanticLinefeedBefore(builder)) {
            builder.advanceLexer();
            PsiBuilder.Marker marker = markerRef.get();
            marker.done(JSElementTypes.NOT_NULL_EXPRESSION);
            markerRef.set(marker.precede());
            return true;
        }
        return false;
    }

    @Override
    protected IElementType getNewExpressionElementType() {
        return JSElementTypes.TYPESCRIPT_NEW_EXPRESSION;
    }

    @Override
    protected int getCurrentBinarySignPriority(boolean allowIn, boolean advance) {
        IElementType tokenType = builder.getTokenType();
        // Returning -1 for `is` ends the binary chain before it, since it is never treated as a
        // binary operator here.
        if (tokenType == JSTokenTypes.IS_KEYWORD) {
            return -1;
        }

        // An `as` after a line break ends the expression. Otherwise it binds at priority 6 and is
        // consumed only when the caller asks to advance.
        if (tokenType == JSTokenTypes.AS_KEYWORD) {
            if (hasSemanticLinefeedBefore(builder)) return -1;
            if (advance) builder.advanceLexer();
            return 6;
        }

        // A positive priority from this helper wins. Zero or less falls back to the ES6
        // priorities.
        int priority = getUncollapsedComparisonOperatorsPriority(advance, builder);
        if (priority > 0) return priority;

        return super.getCurrentBinarySignPriority(allowIn, advance);
    }

    @Override
    protected boolean isFunctionPropertyStart() {
        // Also accepts a property name followed directly by `<`, so a generic method such as
        // `foo<T>(x) {}` in an object literal parses as a function property.
        return JSKeywordSets.PROPERTY_NAMES.contains(builder.getTokenType()) && builder.lookAhead(1) == JSTokenTypes.LT || super.isFunctionPropertyStart();
    }

    @Override
    protected JSFunctionPropertyElementType getFunctionPropertyElementType() {
        return JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY;
    }

    @Override
    public boolean parseTypeInEmbeddedTypeContext() {
        return myJavaScriptParser.getTypeParser().parseTypeInGenericArgument();
    }
}
