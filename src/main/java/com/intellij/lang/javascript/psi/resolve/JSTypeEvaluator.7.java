package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;

import java.math.BigInteger;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
    protected final JSEvaluateContext myContext;
    protected final JSTypeProcessor myTypeProcessor;

    @Nullable
    public static JSType getTypeFromConstant(@NotNull final JSExpression rawqualifier) {
        if (rawqualifier instanceof JSEmptyExpression) {
            return createConstantNamedType("undefined", rawqualifier);
        }
        String type = detectTypeByExpression(rawqualifier);
        // These == checks rely on detectTypeByExpression returning string literals, which Java
        // interns; a type name built at run time would never match.
        if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
            final String text = getConstantLiteralText(rawqualifier);

            // In ActionScript a numeric constant whose text has no '.' becomes "int", so "42" and
            // "1e3" give int and "4.2" gives number. With no text it stays "number".
            if (text != null && text.indexOf('.') == -1) {
                return createConstantNamedType("int", rawqualifier);
            }
            else {
                return createConstantNamedType(type, rawqualifier);
            }
        }
        // ActionScript numbers have already returned above, so only other dialects can turn a
        // signed or unsigned BigInt literal into "bigint".
        if(type == "number" && isBigIntLiteral(rawqualifier)) {
            type = "bigint";
        }
        // XML and XMLList literals get no type at all in TypeScript or JSX.
        if (type == "XMLList" || type == "XML") {
            if (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier)) {
                return null;
            }
        }
        // Literal types are built for strings in every dialect, but for number, boolean and bigint
        // only in TypeScript. Everything else falls to the named type at the end.
        if (type == "string" || (DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean" || type == "bigint"))) {
            JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
            // Outside TypeScript, string constants longer than 4096 characters get the plain
            // string type instead of a literal type. TypeScript always keeps the literal.
            if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 0x1000) {
                return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
            }
            String literalText = getConstantLiteralText(rawqualifier);

            if (type == "string" && literalText != null) {
                return new JSStringLiteralTypeImpl(literalText, true, typeSource);
            }

            // A missing text becomes "" so the checks below all fail and the named type is used.
            if (literalText == null) literalText = "";

            if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
                return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
            }
            // If the text does not parse, the number or bigint falls through to the plain named
            // type.
            if (type == "number" && literalText.length() > 0) {
                Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
                if (literal != null) {
                    return new JSNumberLiteralTypeImpl(literal, true, typeSource, literalText);
                }
            }
            if (type == "bigint" && literalText.length() > 0) {
                BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
                if (literal != null) {
                    return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
                }
            }
        }

        // RegExp, null, undefined and unparsed constants end here; a null type name means no type.
        return type == null ? null : createConstantNamedType(type, rawqualifier);
    }

    /**
     * Only one unary plus or minus is stripped. Any other prefix operator leaves a non-literal, so
     * the result is false. The dialect must also support BigInt.
     */
    private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
        if (rawqualifier instanceof JSPrefixExpression) {
            IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
            if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
                rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
            }
        }

        return rawqualifier instanceof JSLiteralExpression
               && ((JSLiteralExpression)rawqualifier).isBigInteger()
               && DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
    }

    @NotNull
    private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
        return type;
    }

    @Nullable
    private static String detectTypeByExpression(@NotNull final JSExpression rawqualifier) {
        if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
            return "number";
        }
        else if (rawqualifier instanceof JSLiteralExpression) {
            final JSLiteralExpressionKind kind = ((JSLiteralExpression)rawqualifier).getExpressionKind(false);
            switch (kind) {
                case QUOTED:
                case TEMPLATE_NO_ARGS:
                case TEMPLATE_WITH_ARGS:
                    return "string";
                case REGEXP:
                    return "RegExp";
                case TRUE:
                case FALSE:
                    return "boolean";
                case NULL:
                    // nulls are not detected for ActionScript
                    if (!DialectDetector.isActionScript(rawqualifier)) return "null";
            }

            // Reached for numeric kinds, and also for NULL in ActionScript, which then returns
            // null below because it is not XML.
            if (kind.isNumeric()) {
                return "number";
            }

            if (kind != JSLiteralExpressionKind.XML) {
                return null;
            }
        }

        // Reached for XML literals and for non-literal expressions. The type is read from the
        // first child token, so an undefined keyword gives "undefined" except in ActionScript.
        final ASTNode node = rawqualifier.getNode();
        final ASTNode childNode = node.getFirstChildNode();
        final IElementType constantType = childNode != null ? childNode.getElementType() : null;

        return (constantType == JSTokenTypes.XML_START_TAG_START) ? "XML" :
               (constantType == JSTokenTypes.XML_START_TAG_LIST) ? "XMLList" :
               (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) ? "undefined" :
               null;
    }

    @Nullable
    private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
        // The minus sign is restored only on the raw-token path. A non-null getStringValue is
        // returned without it, and a plus sign is dropped, so "+5" gives "5".
        String prefix = null;

        if (jsExpression instanceof JSPrefixExpression) {
            final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
            if (sign  == JSTokenTypes.MINUS) {
                prefix = "-";
            }
            jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
        }
        if (jsExpression == null) return null;
        if (jsExpression instanceof JSLiteralExpression) {
            String value = ((JSLiteralExpression)jsExpression).getStringValue();
            if (value != null) return value;
        }
        // A template with arguments has no constant text.
        if (jsExpression instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) {
            return null;
        }

        final ASTNode node = jsExpression.getNode();
        final ASTNode childNode = node.getFirstChildNode();
        final String text = childNode.getText();

        // An empty token is never prefixed, so "-" alone is never returned.
        if (prefix != null && text.length() > 0) {
            return prefix + text;
        }
        return text;
    }
    private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull final JSReferenceExpression qualifier) {
        // TypeScript never gets these library-specific guesses.
        if (DialectDetector.isTypeScript(localQualifier)) return false;

        boolean hasSomeType = false;

        // A qualifier named $, jQuery or jQuery.$ gives the jQuery type.
        if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery","$")) {

            final JSApplyContextElement peek = myContext.peekJSElementToApply();

            final Runnable addTypeRunnable = () -> addJQueryType(localQualifier);

            // When a call element is on top of the apply stack, the type is added with that
            // element set aside for the duration of the addition.
            if (peek instanceof JSApplyCallElement) {
                myContext.processWithoutTopJSElementToApply(addTypeRunnable);
            } else {
                // add jQuery function type
                addTypeRunnable.run();
            }
            hasSomeType = true;
        }

        // A member called on $ or jQuery gives HTMLElement for the local qualifier. The
        // getComponentById check applies only when this branch does not match.
        if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") || JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
            JSApplyContextElement peek = myContext.peekJSElementToApply();

            final Runnable addTypeRunnable = () -> {
                final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
                final JSType type = JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN);
                addType(type, localQualifier);
            };

            if (peek instanceof JSApplyCallElement) {
                myContext.processWithoutTopJSElementToApply(addTypeRunnable);
            } else {
                addTypeRunnable.run();
            }
            hasSomeType = true;
        } else if ("getComponentById".equals(qualifier.getReferenceName())) {
            hasSomeType |= tryAddBindowsType(qualifier);
        }
        return hasSomeType;
    }

    private void addJQueryType(@NotNull PsiElement source) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
        final JSType type = JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN);
        addType(type, source, true);
    }

    /**
     * Only the first argument of the enclosing call is used, and it must be a literal; its quotes
     * are stripped to form the lookup key.
     */
    private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
        final PsiElement element = qualifier.getParent();
        if (!(element instanceof JSCallExpression)) return false;
        final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
        if (argumentList == null) return false;
        final JSExpression[] expressions = argumentList.getArguments();
        if (expressions.length == 0) return false;
        if (!(expressions[0] instanceof JSLiteralExpression)) return false;
        final String val = StringUtil.unquoteString(expressions[0].getText());
        // This applies only when the file sits inside a Bindows XML file through its context
        // element.
        final PsiElement contextElement = qualifier.getContainingFile().getContext();
        if (contextElement != null) {
          PsiFile containingFile = contextElement.getContainingFile();
          if (JSTagContextBuilder.isBindowsXml(containingFile)) {
            JSIndexContent content = JSIndexContent.get(containingFile);
            final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = (Collection)content.getImplicitElements().get(val);
            if (proxies != null) {
              // Proxies without an element are skipped. The first element inside an XmlTag decides
              // the type, named after that tag, and ends the search.
              for(JSImplicitElementsIndex.JSElementProxy proxy :proxies) {
                PsiElement element1 = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
                if (element1 == null) continue;

                XmlTag xmlTag = PsiTreeUtil.getParentOfType(element1, XmlTag.class);
                if (xmlTag != null) {
                  final JSType type = JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(xmlTag), JSTypeSourceFactory.createTypeSource(element1, false), JSContext.UNKNOWN);
                  myTypeProcessor.process(type, myContext, element1);

                  return true;
                }
              }
            }
          }
        }
        return false;
    }

    @Nullable
    private static String getElementQName(JSNamedElement psiElement) {
        String name = null;
        if (psiElement instanceof JSQualifiedNamedElement) {
            name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
        }
        if (name == null) {
            name = psiElement.getName();
        }
        return name;
    }

    /**
     * When a property element is pending, only that property's type is added, with the element
     * removed from the stack while it is processed. Otherwise the whole literal's record type is
     * added.
     */
    protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
        JSApplyContextElement peek = myContext.peekJSElementToApply();
        if (peek instanceof JSApplyPropertyElement) {
            myContext.processWithoutTopJSElementToApply((Runnable)() -> {

                // A rest destructuring property takes the whole literal type and passes it through
                // the pending property element.
                if (peek instanceof JSApplyDestructuringPropertyElement
                    && ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
                    JSType restType = getObjectLiteralType(expression, evaluatePropertyTypes);
                    JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, restType, (newType, newElement) -> addType(newType, newElement));
                } else {
                    JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());

                    // A property not found in the literal adds no type.
                    if (property != null) {
                        addTypeFromProperty(property);
                    }
                }
            });
        } else {
            JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
            addType(recordType, expression);
        }
    }

}
