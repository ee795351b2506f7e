package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitParameterStructure;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse.TypeScriptSignatureHelpItem;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse.TypeScriptSignatureHelpParameter;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSymbolDisplayPart;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the display parts the TypeScript server describes symbols with, e.g. the parts of
 * "(method) foo(a: string): number", and turns its signature help into functions.
 */
public final class TypeScriptLanguageServiceResponseParser {
  private static final String LINE_BREAK_KIND = "lineBreak";
  private static final String REST_PREFIX = "...";

  private TypeScriptLanguageServiceResponseParser() {
  }

  /**
   * The signatures of the answer as functions with the names, the parameters and the return types it shows.
   */
  @NotNull
  public static List<JSFunctionItem> parseFunctions(@NotNull TypeScriptSignatureHelpResponse response) {
    List<JSFunctionItem> result = new ArrayList<>();
    // Null items give an empty list, and null entries are skipped.
    if (response.items == null) {
      return result;
    }
    for (TypeScriptSignatureHelpItem item : response.items) {
      if (item != null) {
        result.add(parseFunction(item));
      }
    }
    return result;
  }

  @NotNull
  private static JSFunctionItem parseFunction(@NotNull TypeScriptSignatureHelpItem item) {
    List<JSImplicitParameterStructure> parameters = new ArrayList<>();
    if (item.parameters != null) {
      for (TypeScriptSignatureHelpParameter parameter : item.parameters) {
        parameters.add(parseParameter(parameter));
      }
    }
    // The name comes from the prefix, and the return type is what follows the first top-level
    // colon of the suffix. Suffix parts ")", ":", " ", "number" give "number".
    JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(getFunctionName(item.prefixDisplayParts), null)
      .setTypeString(readTypeAfterColon(item.suffixDisplayParts))
      .setParameters(parameters);
    return new JSImplicitFunctionImpl(builder);
  }

  @NotNull
  private static JSImplicitParameterStructure parseParameter(@NotNull TypeScriptSignatureHelpParameter parameter) {
    String text = readRestText(parameter.displayParts, 0);
    // Rest is read from the display text, e.g. "...args: string[]", not from the name.
    boolean rest = StringUtil.notNullize(text).trim().startsWith(REST_PREFIX);
    // The name loses a leading "...", so "...args" becomes "args".
    String name = StringUtil.trimStart(StringUtil.notNullize(parameter.name), REST_PREFIX);
    String type = readTypeAfterColon(parameter.displayParts);
    // The type is null when the parts have no top-level colon; the last argument records whether a
    // type was found.
    return new JSImplicitParameterStructure(name, type, parameter.isOptional, rest, type != null);
  }

  /**
   * The name before the parameter list, e.g. "foo" of "foo(" or of "Foo.foo<", or "" when the parts show none.
   */
  @NotNull
  private static String getFunctionName(@Nullable TypeScriptSymbolDisplayPart[] prefix) {
    if (prefix == null) {
      return "";
    }
    StringBuilder text = new StringBuilder();
    for (TypeScriptSymbolDisplayPart part : prefix) {
      appendText(text, part);
    }
    String prefixText = text.toString().trim();
    // One "(" is removed, then one "<": "foo(" gives "foo", and "Foo.foo<" gives "Foo.foo".
    prefixText = StringUtil.trimEnd(StringUtil.trimEnd(prefixText, "("), "<").trim();
    // Type parameters at the end are skipped by walking back to the matching "<": "foo<T, Map<K,
    // V>>" gives "foo". A ">" right after "=" belongs to "=>" and is not counted. If no "<"
    // matches, the text stays as it is.
    if (prefixText.endsWith(">")) {
      int depth = 0;
      for (int i = prefixText.length() - 1; i >= 0; i--) {
        char c = prefixText.charAt(i);
        if (c == '>' && (i == 0 || prefixText.charAt(i - 1) != '=')) {
          depth++;
        }
        else if (c == '<' && --depth == 0) {
          prefixText = prefixText.substring(0, i).trim();
          break;
        }
      }
    }
    // Only the trailing identifier characters are kept: "(method) Foo.foo" gives "foo". The result
    // is "" when the text ends in any other character.
    int start = prefixText.length();
    while (start > 0 && Character.isJavaIdentifierPart(prefixText.charAt(start - 1))) {
      start--;
    }
    return prefixText.substring(start);
  }

  @Nullable
  private static String readTypeAfterColon(@Nullable TypeScriptSymbolDisplayPart[] parts) {
    if (parts == null) {
      return null;
    }
    // Colons inside brackets are passed over: the suffix "): (a: string) => void" gives "(a:
    // string) => void".
    int index = waitSymbolWithoutBrace(parts, 0, ':');
    // No colon, or a colon as the last part, gives null.
    if (isInvalidPlace(parts, index)) {
      return null;
    }
    // A blank rest gives null as well.
    return StringUtil.nullize(readRestText(parts, index), true);
  }

  /**
   * A place outside of the parts: a search that found nothing (-1) or went past the end.
   */
  public static boolean isInvalidPlace(@Nullable TypeScriptSymbolDisplayPart[] parts, int index) {
    return parts == null || index < 0 || index >= parts.length;
  }

  /**
   * Looks for the part with the symbol from the start index on, skipping what stands in parentheses, brackets,
   * braces and angle brackets opened after the start.
   *
   * @return the index after the part found, or -1
   */
  public static int waitSymbolWithoutBrace(@NotNull TypeScriptSymbolDisplayPart[] parts, int startIndex, char symbol) {
    // A -1 from an earlier search chains through as -1.
    if (startIndex < 0) {
      return -1;
    }
    String symbolText = String.valueOf(symbol);
    int depth = 0;
    for (int i = startIndex; i < parts.length; i++) {
      String text = parts[i].text;
      if (text == null) {
        continue;
      }
      // Only parts that are exactly a bracket after trimming change the depth; a "=>" part is not
      // a ">". Depth never goes below zero, so a closing bracket whose opening came before the
      // start is ignored.
      text = text.trim();
      if (depth == 0 && symbolText.equals(text)) {
        // This is the index after the symbol, so it can go straight to readRestText.
        return i + 1;
      }
      if (isOpening(text)) {
        depth++;
      }
      else if (isClosing(text) && depth > 0) {
        depth--;
      }
    }
    return -1;
  }

  private static boolean isOpening(@NotNull String text) {
    return "(".equals(text) || "[".equals(text) || "{".equals(text) || "<".equals(text);
  }

  private static boolean isClosing(@NotNull String text) {
    return ")".equals(text) || "]".equals(text) || "}".equals(text) || ">".equals(text);
  }

  /**
   * The text of the parts from the index to the end, trimmed: e.g. the type after the colon of a signature.
   */
  @NotNull
  public static String readRestText(@Nullable TypeScriptSymbolDisplayPart[] parts, int startIndex) {
    StringBuilder result = new StringBuilder();
    if (parts != null) {
      // A negative start reads from the first part.
      for (int i = Math.max(0, startIndex); i < parts.length; i++) {
        appendText(result, parts[i]);
      }
    }
    return result.toString().trim();
  }

  /**
   * Appends the text of the part; a line break becomes a space, so the text stays on one line.
   */
  public static void appendText(@NotNull StringBuilder builder, @Nullable TypeScriptSymbolDisplayPart part) {
    if (part == null || part.text == null) {
      return;
    }
    if (LINE_BREAK_KIND.equals(part.kind)) {
      // Consecutive line breaks give a single space, and a break at the very beginning adds
      // nothing.
      if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') {
        builder.append(' ');
      }
      return;
    }
    builder.append(part.text);
  }
}
