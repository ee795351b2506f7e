/*
 * Adapts ES6 function parsing to TypeScript: parameter modifiers (`public`, `protected`,
 * `private`, `readonly`), `this` and `?` in parameter lists, decorator and modifier lists before
 * declarations, and generic async arrows. The TypeScript element types returned here make the base
 * parser build TypeScript nodes. Modifier parsing and function parsing share state through builder
 * user data. A `declare` modifier stores a value under methodsEmptinessKey, and
 * parseFunctionNoMarker writes its own value only when none is stored, then restores the previous
 * one.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionParser extends ES6FunctionParser<TypeScriptParser> {

    TypeScriptFunctionParser(TypeScriptParser parser) {
        super(parser);
    }

    @Override
    protected boolean parseParameterAttributeList() {
        boolean allowPropertyNameAsIdentifier = false;
        final PsiBuilder.Marker attrList = builder.mark();
        if (builder.getTokenType() == JSTokenTypes.AT) {
            tryParseES7Decorators();
        }
        IElementType tokenType = builder.getTokenType();
        // A modifier is consumed only when a name follows it, or, for visibility modifiers, when
        // `readonly` follows. Otherwise the modifier itself is the parameter name, as in
        // `(readonly: boolean)`.
        if (isVisibilityModifier(tokenType) || tokenType == JSTokenTypes.READONLY_KEYWORD) {
            // lookahead 1 cycle for initial visibility modifier
            IElementType ahead = builder.lookAhead(1);
            if (JSKeywordSets.IDENTIFIER_NAMES.contains(ahead) ||
                // lookahead 2 cycles for `readonly` modifier
                (tokenType != JSTokenTypes.READONLY_KEYWORD && ahead == JSTokenTypes.READONLY_KEYWORD)) {
                // In `public readonly x` both modifiers are consumed. In `public readonly)` only
                // `public` is consumed, and `readonly` is left as the name.
                if (ahead == JSTokenTypes.READONLY_KEYWORD && isIdentifierToken(builder.lookAhead(2))) {
                    builder.advanceLexer();
                }
                builder.advanceLexer();
                allowPropertyNameAsIdentifier = true;
            }
        }
        if (tokenType == JSTokenTypes.AT) {
            tryParseES7Decorators();
        }
        attrList.done(getAttributeListElementType());
        return allowPropertyNameAsIdentifier;
    }

    private boolean isVisibilityModifier(IElementType tokenType) {
        return (tokenType == JSTokenTypes.PUBLIC_KEYWORD ||
                tokenType == JSTokenTypes.PROTECTED_KEYWORD ||
                tokenType == JSTokenTypes.PRIVATE_KEYWORD);
    }

    @Override
    public JSStubElementType<JSParameterStub, JSParameter> getParameterType() {
        return TypeScriptElementTypes.TYPESCRIPT_PARAMETER;
    }

    @Override
    protected IElementType getFunctionExpressionElementType() {
        return JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION;
    }

    @Override
    public IElementType getFunctionDeclarationElementType() {
        return JSStubElementTypes.TYPESCRIPT_FUNCTION;
    }

    @Override
    public boolean parseAttributesList() {
        // A leading `[` builds no modifier list and returns false.
        if (builder.getTokenType() == JSTokenTypes.LBRACKET) {
          return false;
        }

        final PsiBuilder.Marker modifierList = builder.mark();
        boolean hadAttributes = tryParseES7Decorators();
        // When the statement parser reports an export default or global module export, the list
        // closes right after the decorators and no modifiers are read.
        if (hadAttributes && (myJavaScriptParser.getStatementParser().isExportDefault() ||
                              myJavaScriptParser.getStatementParser().isGlobalModuleExport())) {
            modifierList.done(getAttributeListElementType());
            return true;
        }

        IElementType tokenType;
        // Consumes modifiers, `get`, `set`, `*` and any token for which isConstEnum holds. The
        // list is closed and true is returned even when nothing was consumed.
        while (JSTokenTypes.MODIFIERS.contains(tokenType = builder.getTokenType()) ||
               tokenType == JSTokenTypes.GET_KEYWORD ||
               tokenType == JSTokenTypes.SET_KEYWORD ||
               tokenType == JSTokenTypes.MULT ||
               TypeScriptStatementParser.isConstEnum(builder)) {
            if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
                // This stored value is later seen as non-null by parseFunctionNoMarker, which then
                // keeps it instead of writing its own.
                builder.putUserData(methodsEmptinessKey, "a");
            } else if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) {
                builder.putUserData(HAD_ASYNC_MODIFIER_KEY, true);
            }
            IElementType lookAhead = builder.lookAhead(1);
            // A modifier directly followed by `(`, `<`, `:` or `=` is a member name such as `get()`,
            // so the loop stops without consuming it.
            if (lookAhead == JSTokenTypes.LPAR || lookAhead == JSTokenTypes.LT ||
                lookAhead == JSTokenTypes.COLON || lookAhead == JSTokenTypes.EQ) {
                break;
            }
            // modifier can be an identifier
            builder.advanceLexer();
        }
        modifierList.done(getAttributeListElementType());
        return true;
    }

    @Override
    public boolean parseFunctionNoMarker(@NotNull FunctionParser.Context context, @NotNull PsiBuilder.Marker functionMarker) {
        // The value read here is restored on every exit, including exceptions, so anything written
        // during the parse does not outlive this function. A value already present, such as the
        // one from `declare`, stays in effect for the whole body.
        String methodsEmptiness = builder.getUserData(methodsEmptinessKey);
        try {
            if (methodsEmptiness == null) {
                builder.putUserData(methodsEmptinessKey, "p");
            }
            return super.parseFunctionNoMarker(context, functionMarker);
        } finally {
            builder.putUserData(methodsEmptinessKey, methodsEmptiness);
        }
    }

    @Override
    public void parseParameterOptionalMark() {
        // The `?` is consumed without a node of its own, and its absence is not an error.
        if (builder.getTokenType() == JSTokenTypes.QUEST) {
            builder.advanceLexer(); // mark optional parameters
        }
    }

    @Override
    protected boolean isParameterName(boolean allowPropertyNameAsIdentifier, IElementType tokenType) {
        // Accepts `this` as a parameter name, as in `function f(this: Foo)`.
        if (tokenType == JSTokenTypes.THIS_KEYWORD) {
            return true;
        }
        return super.isParameterName(allowPropertyNameAsIdentifier, tokenType);
    }

    @Override
    public JSStubElementType<JSParameterListStub, JSParameterList> getParameterListElementType() {
        return TypeScriptElementTypes.TYPESCRIPT_PARAMETER_LIST;
    }

    @Override
    protected boolean isAcceptableLambdaTokenAfterAsync(final IElementType tokenType) {
        // Adding `<` lets `async <T>(x) => x` be tried as an arrow function.
        return super.isAcceptableLambdaTokenAfterAsync(tokenType) || tokenType == JSTokenTypes.LT;
    }
}
