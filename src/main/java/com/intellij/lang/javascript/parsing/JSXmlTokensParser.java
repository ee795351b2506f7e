/*
 * Parses E4X-style XML literals in JavaScript from the builder's token stream. parseTag wraps one
 * tag, its attributes, text and nested tags (handled by recursion) in an XML literal expression
 * node. A shared stack of open tag names lets a nested tag notice a closing tag that belongs to an
 * enclosing one. Attributes go through parseAttribute and then parseAttributeValue, and the extra
 * token set names element types accepted inside a tag.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.codeInsight.daemon.XmlErrorMessages;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.containers.Stack;

import org.jetbrains.annotations.NotNull;

public class JSXmlTokensParser implements JSXmlParser {
  protected PsiBuilder builder;
  /**
   * Element types allowed inside a tag next to XML tokens, and accepted in place of a closing tag
   * name; the default holds only the embedded script type.
   */
  private final TokenSet myEmbeddedJsxElementTypes;

  public JSXmlTokensParser(final PsiBuilder builder) {
    this(builder, TokenSet.create(JSStubElementTypes.XML_JS_SCRIPT));
  }

  public JSXmlTokensParser(final PsiBuilder builder, @NotNull TokenSet embeddedJsxElementTypes) {
    this.builder = builder;
    myEmbeddedJsxElementTypes = embeddedJsxElementTypes;
  }

  private boolean myEmptyTagNameAllowed = false;
  /**
   * Returns this so it can be chained after construction; when set, a closing tag without a name
   * is not reported.
   */
  public JSXmlTokensParser withEmptyTagNameAllowed(boolean emptyTagNameAllowed) {
    myEmptyTagNameAllowed = emptyTagNameAllowed;
    return this;
  }

  @Override
  public boolean isXmlTagStart(IElementType currentToken) {
    return currentToken == JSTokenTypes.XML_START_TAG_START || currentToken == JSTokenTypes.XML_START_TAG_LIST;
  }

  @Override
  public boolean parseTag(Stack<String> tagStack) {
    IElementType topToken = builder.getTokenType();

    // Callers must check isXmlTagStart first.
    assert JSTokenTypes.XML_START_TAG_START == topToken || JSTokenTypes.XML_START_TAG_LIST == topToken;

    PsiBuilder.Marker mark = builder.mark();
    builder.advanceLexer();
    String topTag = builder.getTokenText();
    // The list form has no attribute section, so what follows is content at once; for a normal
    // start tag this becomes true only at the tag-end token.
    boolean seenEndOfTag = JSTokenTypes.XML_START_TAG_LIST == topToken;

    boolean hasErrors = false;

    // Pushed before the loop and popped in finally, so the stack follows the nesting even when
    // parsing stops early.
    tagStack.push(topTag);
    try {
      parse_loop:
      for (IElementType t = builder.getTokenType(); t != null; t = builder.getTokenType()) {
        if (JSTokenTypes.XML_JS_SCRIPT_START  == t ||
            JSTokenTypes.XML_JS_SCRIPT_END  == t
        ) {
          // skip
          builder.advanceLexer();
        }
		else if (!JSTokenTypes.XML_TOKENS.contains(t) && !myEmbeddedJsxElementTypes.contains(t)) {
          // After the start tag is closed, an unknown token is wrapped alone in an error node and
          // parsing goes on; before that, the start tag is reported unclosed and this tag ends.
          if (!parseSpecialTagEntity(t)) {
			if (!seenEndOfTag) {
			  builder.error(XmlErrorMessages.message("tag.start.is.not.closed"));
			  hasErrors = true;
			  break parse_loop;
			}
			else {
			  PsiBuilder.Marker mark1 = builder.mark();
			  builder.advanceLexer();
			  mark1.error(JSBundle.message("javascript.parser.message.expected.xml.element"));
			}
		  }
        }
        else if (t == JSTokenTypes.XML_START_TAG_START || t == JSTokenTypes.XML_START_TAG_LIST) {
          parseTag(tagStack);
        }
        else if (t == JSTokenTypes.XML_EMPTY_TAG_END || t == JSTokenTypes.XML_END_TAG_LIST) {
          builder.advanceLexer();
          break parse_loop;
        }
        else if (t == JSTokenTypes.XML_END_TAG_START) {
		  if (!seenEndOfTag) {
			builder.error(XmlErrorMessages.message("tag.start.is.not.closed"));
			hasErrors = true;
			break parse_loop;
		  }

          // check for end tag
          PsiBuilder.Marker marker = builder.mark();
          builder.advanceLexer();
          t = builder.getTokenType();

          if (t == XmlTokenType.XML_TAG_NAME || myEmbeddedJsxElementTypes.contains(t)) {

            String topCurrentTag = builder.getTokenText();

            // A closing name ending with that suffix counts as a match, so no mismatch error is
            // reported for it.
            if (!StringUtil.equals(topTag, topCurrentTag) && !(topCurrentTag != null && topCurrentTag.endsWith("IntellijIdeaRulezzz"))){ // NON-NLS
              // looks like tag was not closed
              // search for appropriate tag
              if (tagStack.contains(topCurrentTag)) {
                // For example in <a><b></a>, while parsing b the name a is found on the stack: the
                // builder rewinds to before </a>, b is reported unclosed, and the enclosing call
                // for a consumes </a>. hasErrors stays false on this path.
                marker.rollbackTo();
                builder.error(XmlErrorMessages.message("named.element.is.not.closed", topTag));
                break parse_loop;
              }
              builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.matches.nothing"));
              hasErrors = true;
            }

            builder.advanceLexer();
            t = builder.getTokenType();
          } else {
            // <a></ > || <a></<a> || <a></
            if (!myEmptyTagNameAllowed && JSTokenTypes.XML_START_TAG_LIST != topToken) {
              builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.name.missing"));
              hasErrors = true;
            }
          }

          if (t != XmlTokenType.XML_TAG_END) {
            builder.error(XmlErrorMessages.message("xml.parsing.closing.tag.is.not.done"));
            hasErrors = true;
          }
          else {
            builder.advanceLexer();
          }
          marker.drop();
          break parse_loop;
        }
        else if (t == JSTokenTypes.XML_NAME) {
          parseAttribute();
        } else if (t == JSTokenTypes.XML_TAG_CONTENT) {
          PsiBuilder.Marker marker = builder.mark();
          builder.advanceLexer();
          marker.done(JSElementTypes.XML_TEXT);
        } else {
          // The tag-end token closes the attribute section, so later unknown tokens count as stray
          // content rather than an unclosed start tag.
          if (t == JSTokenTypes.XML_TAG_END) seenEndOfTag = true;

          // skip token
          builder.advanceLexer();

          // An equals sign after anything other than an attribute name or embedded script means
          // the attribute name is missing.
          if (t != JSTokenTypes.XML_NAME && t != JSStubElementTypes.XML_JS_SCRIPT && builder.getTokenType() == JSTokenTypes.XML_ATTR_EQUAL) {
            builder.error(JSBundle.message("javascript.parser.message.missing.attribute.name"));
            hasErrors = true;
          }
        }
      }
    } finally {
      tagStack.pop();
      // Runs on every exit, including error breaks and exceptions, so each started tag still gets
      // its node.
      mark.done(getXmlLiteralExpression());
    }
    return !hasErrors;
  }

  @NotNull
  protected IElementType getXmlLiteralExpression() {
    return JSElementTypes.XML_LITERAL_EXPRESSION;
  }

  /**
   * Hook for subclasses to consume a non-XML token inside a tag; returning true suppresses the
   * error for that token. This class handles none.
   */
  protected boolean parseSpecialTagEntity(IElementType t) {
    return false;
  }

  private void parseAttribute() {
    assert builder.getTokenType() == XmlTokenType.XML_NAME;

    PsiBuilder.Marker att = builder.mark();
    builder.advanceLexer();
    if (builder.getTokenType() == XmlTokenType.XML_EQ) {
      builder.advanceLexer();
      parseAttributeValue();
      att.done(JSElementTypes.XML_ATTRIBUTE);
    }
    else {
      att.done(JSElementTypes.XML_ATTRIBUTE);
    }
  }

  private void parseAttributeValue() {
    final PsiBuilder.Marker attValue = builder.mark();
    if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER) {
      IElementType tt;

      // Consumes the opening delimiter and the value tokens. It stops at the closing delimiter, at
      // end of input, or at a token that starts or ends a tag, so an unclosed value cannot swallow
      // the following markup.
      while (true) {
        tt = builder.getTokenType();
        if (tt == null ||
            tt == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER ||
            tt == XmlTokenType.XML_END_TAG_START ||
            tt == XmlTokenType.XML_EMPTY_ELEMENT_END ||
            tt == XmlTokenType.XML_START_TAG_START) {
          break;
        }
        builder.advanceLexer();
      }
      if (builder.getTokenType() == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER) {
        builder.advanceLexer();
      }
      else {
        builder.error(XmlErrorMessages.message("xml.parsing.unclosed.attribute.value"));
      }
    }
    else if (builder.getTokenType() == XmlTokenType.XML_TAG_END ||
             builder.getTokenType() == XmlTokenType.XML_EMPTY_ELEMENT_END) {
      // no value: the attribute value stays empty
    }
    else {
      // An unquoted value is taken as exactly one token.
      builder.advanceLexer();
    }
    attValue.done(JSElementTypes.XML_ATTRIBUTE_VALUE);
  }
}
