// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Parses JSON: the values of a file, objects of properties ({@code "name": value}), arrays, and the string, number,
 * boolean and null literals. A comma may end a list; what cannot be read is marked as an error and skipped.
 */
public class JsonParser implements PsiParser {
  @Override
  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    while (!builder.eof()) {
      if (!parseValue(builder)) skipWithError(builder, "JSON value expected");
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static boolean parseValue(@NotNull PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    if (type == JsonElementTypes.L_CURLY) {
      parseList(builder, JsonElementTypes.R_CURLY, JsonElementTypes.OBJECT);
    }
    else if (type == JsonElementTypes.L_BRACKET) {
      parseList(builder, JsonElementTypes.R_BRACKET, JsonElementTypes.ARRAY);
    }
    else if (type == JsonElementTypes.DOUBLE_QUOTED_STRING || type == JsonElementTypes.SINGLE_QUOTED_STRING) {
      parseLiteral(builder, JsonElementTypes.STRING_LITERAL);
    }
    else if (type == JsonElementTypes.NUMBER) {
      parseLiteral(builder, JsonElementTypes.NUMBER_LITERAL);
    }
    else if (type == JsonElementTypes.TRUE || type == JsonElementTypes.FALSE) {
      parseLiteral(builder, JsonElementTypes.BOOLEAN_LITERAL);
    }
    else if (type == JsonElementTypes.NULL) {
      parseLiteral(builder, JsonElementTypes.NULL_LITERAL);
    }
    else {
      // An identifier is rejected here, whereas the IDE's JSON parser accepts it as a value and
      // builds a reference expression for it.
      return false;
    }
    return true;
  }

  private static void parseLiteral(@NotNull PsiBuilder builder, @NotNull IElementType type) {
    PsiBuilder.Marker literal = builder.mark();
    builder.advanceLexer();
    literal.done(type);
  }

  /** An object's properties or an array's values, separated by commas, up to the closing brace or bracket. */
  private static void parseList(@NotNull PsiBuilder builder, @NotNull IElementType closing, @NotNull IElementType type) {
    PsiBuilder.Marker list = builder.mark();
    builder.advanceLexer();
    while (!builder.eof() && builder.getTokenType() != closing) {
      boolean parsed = type == JsonElementTypes.OBJECT ? parseProperty(builder) : parseValue(builder);
      if (!parsed) {
        skipWithError(builder, type == JsonElementTypes.OBJECT ? "Property expected" : "JSON value expected");
      }
      else if (builder.getTokenType() == JsonElementTypes.COMMA) {
        builder.advanceLexer();
      }
      else if (builder.getTokenType() != closing) {
        builder.error("',' or '" + closing + "' expected");
      }
    }
    if (builder.getTokenType() == closing) {
      builder.advanceLexer();
    }
    else {
      builder.error("'" + closing + "' expected");
    }
    list.done(type);
  }

  private static boolean parseProperty(@NotNull PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    // Only a quoted string can name a property here; the IDE's JSON parser also accepts an
    // unquoted identifier as a property name.
    if (type != JsonElementTypes.DOUBLE_QUOTED_STRING && type != JsonElementTypes.SINGLE_QUOTED_STRING) return false;
    PsiBuilder.Marker property = builder.mark();
    parseLiteral(builder, JsonElementTypes.STRING_LITERAL);
    if (builder.getTokenType() == JsonElementTypes.COLON) {
      builder.advanceLexer();
      if (!parseValue(builder)) builder.error("JSON value expected");
    }
    else {
      builder.error("':' expected");
    }
    property.done(JsonElementTypes.PROPERTY);
    return true;
  }

  private static void skipWithError(@NotNull PsiBuilder builder, @NotNull String message) {
    PsiBuilder.Marker error = builder.mark();
    builder.advanceLexer();
    error.error(message);
  }
}
