/*
 * Extends JSX expression parsing with Flow syntax. A qualified type name may start with the
 * function keyword, a leading '<' can begin an arrow function, property names may be followed by
 * '<', and member expressions may carry type argument lists. A parenthesis nesting counter is kept
 * here and read by FlowJSFunctionParser.shouldBreakCast.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXExpressionParser;
import com.intellij.openapi.util.Ref;

public class FlowJSExpressionParser extends JSXExpressionParser<FlowJSParser>
{
    public FlowJSExpressionParser(FlowJSParser parser)
    {
        super(parser);
    }

    private int myParenthesizedLevel = 0;

    @Override
    public boolean parseQualifiedTypeName()
    {
        if (builder.getTokenType() == JSTokenTypes.FUNCTION_KEYWORD)
        {
            // The marker opens before the function keyword, so the node that
            // parseQualifiedTypeNameTail closes includes that keyword.
            final PsiBuilder.Marker marker = builder.mark();
            builder.advanceLexer();
            return parseQualifiedTypeNameTail(marker);
        }
        else
        {
            return super.parseQualifiedTypeName();
        }
    }

    @Override
    protected boolean parseUnaryExpression()
    {
        // Because of short-circuiting, the arrow function parse runs only when the current token
        // is '<'. If it returns false, the normal unary expression parse runs.
        if (builder.getTokenType() == JSTokenTypes.LT &&
            myJavaScriptParser.getFunctionParser().parseArrowFunction())
        {
            return true;
        }

        return super.parseUnaryExpression();
    }

    @Override
    protected int getCurrentBinarySignPriority(final boolean allowIn, final boolean advance)
    {
        // A positive value means the helper matched a comparison operator. Zero or less defers to
        // the inherited priority rules.
        final int priority = getUncollapsedComparisonOperatorsPriority(advance, builder);
        if (priority > 0)
        {
            return priority;
        }
        return super.getCurrentBinarySignPriority(allowIn, advance);
    }

    @Override
    protected boolean isFunctionPropertyStart()
    {
        // Since && binds tighter than ||, this accepts a property-name token directly followed by
        // '<', as in a name with a type parameter list, or anything the inherited check accepts.
        return JSKeywordSets.PROPERTY_NAMES.contains(builder.getTokenType())
               && builder.lookAhead(1) == JSTokenTypes.LT
               || super.isFunctionPropertyStart();
    }

    @Override
    protected void parseDestructuringArrayElement()
    {
        final PsiBuilder.Marker arrayElement = builder.mark();
        // A '...' element closes as DESTRUCTURING_ARRAY_REST. Any other element closes with
        // whatever type parseDestructuringElementNoMarker returns.
        if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT)
        {
            parseDestructuringRestElementNoMarker(true);
            arrayElement.done(JSStubElementTypes.DESTRUCTURING_ARRAY_REST);
            return;
        }
        arrayElement.done(parseDestructuringElementNoMarker(true, false));
    }

    @Override
    protected boolean parseDialectSpecificMemberExpressionPart(final Ref<PsiBuilder.Marker> markerRef)
    {
        // An optional type argument list is tried before the inherited dialect-specific parts.
        if (myJavaScriptParser.getTypeParser().parseOptionalTypeArgumentList())
        {
            return true;
        }

        return super.parseDialectSpecificMemberExpressionPart(markerRef);
    }

    /**
     * Keeps track of the nesting level of parentheses.
     */
    @Override
    public void parseParenthesizedExpression()
    {
        // The finally block restores the counter even if parsing throws, so it returns to 0
        // outside all parentheses. For example, it is 2 inside the inner pair of ((a)).
        try
        {
            this.myParenthesizedLevel++;
            super.parseParenthesizedExpression();
        }
        finally
        {
            this.myParenthesizedLevel--;
        }
    }

    /**
     * Returns the nesting level of parentheses.
     * @return Level, the value 0 means we are outside parentheses (this is the default).
     */
    public int getParenthesizedLevel()
    {
        return this.myParenthesizedLevel;
    }
}
