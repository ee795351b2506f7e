/*
 * A recursive-descent parser over one string, with a single cursor (myPos) that every method reads
 * and advances. The two public parse methods reset the cursor and descend through parseUnion,
 * parsePrefixed and parsePrimary; parsePrimary recurses into parenthesized unions, records, tuples
 * and function types. Any syntax error throws ParseError from wherever it occurs. ParseError is
 * caught at the public entry points, which return null, and in tryParseArrowFunction, which
 * restores the cursor and lets parsePrimary try another reading. Each type built carries mySource,
 * and a visitor, when set, receives the names and record properties as they are read.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses the type expressions of doc comments and of stored type texts: names (a.B, module:a/b~C),
 * generics (Array.&lt;T&gt;, Map&lt;K, V&gt;), unions (A|B), nullability (?T, !T), the any (*) and
 * unknown (?) types, arrays (T[]), records ({a: T, b}), functions (function(this:T, A, ...B): R and
 * (a: A) =&gt; R), tuples ([A, B]) and string and number literals. A parameter type may also be
 * rest (...T) or optional (T=).
 */
public class JSTypeParser {
  @NotNull private final String myText;
  @NotNull private final JSTypeSource mySource;
  private final boolean myFromJSDoc;
  @Nullable private final JSTypeVisitor myVisitor;
  /**
   * Index of the next unread character of myText; several methods save it and later restore it to
   * look ahead without consuming input.
   */
  private int myPos;

  public JSTypeParser(@NotNull String text, @NotNull JSTypeSource source) {
    this(text, source, false);
  }

  public JSTypeParser(@NotNull String text, @NotNull JSTypeSource source, boolean isFromJSDoc) {
    this(text, source, isFromJSDoc, null);
  }

  /**
   * A parser that reports the names of a doc comment type to the visitor.
   */
  public JSTypeParser(@NotNull String text, @NotNull JSTypeVisitor visitor) {
    this(text, JSTypeSource.EMPTY, true, visitor);
  }

  /**
   * Only the visitor constructor passes a visitor, and it always parses in JSDoc mode with the
   * empty source.
   */
  private JSTypeParser(@NotNull String text, @NotNull JSTypeSource source, boolean isFromJSDoc, @Nullable JSTypeVisitor visitor) {
    myText = text;
    mySource = source;
    myFromJSDoc = isFromJSDoc;
    myVisitor = visitor;
  }

  @Nullable
  public JSType parse() {
    return parse(false);
  }

  /**
   * The type, or null when the text is not a type. With a comment allowed, text after the type and
   * a white space is ignored.
   */
  @Nullable
  public JSType parse(boolean allowCommentAfterType) {
    // Resetting the cursor lets one parser parse its text again; a ParseError from any depth ends
    // up in the catch below.
    myPos = 0;
    try {
      skipSpaces();
      JSType type = parseUnion();
      // Example with a comment allowed: in "Foo bar" the type ends at 3, a space follows, so Foo
      // is returned; "Foo,bar" has no space after the type, so the result is null.
      return isEndAccepted(allowCommentAfterType) ? type : null;
    }
    catch (ParseError e) {
      return null;
    }
  }

  @Nullable
  public JSParameterTypeDecorator parseParameterType() {
    return parseParameterType(false);
  }

  @Nullable
  public JSParameterTypeDecorator parseParameterType(boolean allowCommentAfterType) {
    myPos = 0;
    try {
      skipSpaces();
      JSParameterTypeDecorator decorator = parseParameter();
      return isEndAccepted(allowCommentAfterType) ? decorator : null;
    }
    catch (ParseError e) {
      return null;
    }
  }

  private boolean isEndAccepted(boolean allowCommentAfterType) {
    int typeEnd = myPos;
    skipSpaces();
    if (myPos >= myText.length()) return true;
    return allowCommentAfterType && typeEnd < myPos;
  }

  @NotNull
  private JSParameterTypeDecorator parseParameter() {
    // A bare "..." before the end, ')', ',' or ']' means a rest of any type; "...number" becomes
    // an array of number flagged as rest, and a trailing "=" marks it optional.
    boolean rest = consume("...");
    skipSpaces();
    JSType type;
    if (rest && (atEnd() || peek() == ')' || peek() == ',' || peek() == ']')) {
      type = JSAnyType.get(mySource);
    }
    else {
      type = parseUnion();
    }
    skipSpaces();
    boolean optional = consume("=");
    if (rest) type = new JSArrayTypeImpl(type, mySource);
    return new JSParameterTypeDecoratorImpl(type, optional, rest, true);
  }

  @NotNull
  private JSType parseUnion() {
    List<JSType> types = new ArrayList<>();
    skipSpaces();
    // a leading bar is allowed, as in TypeScript
    consume("|");
    types.add(parsePrefixed());
    while (true) {
      skipSpaces();
      if (!consume("|")) break;
      types.add(parsePrefixed());
    }
    // A single member comes back unwrapped: "A" and "|A" both give A, while "A|B" gives a
    // composite of two.
    return types.size() == 1 ? types.get(0) : new JSCompositeTypeImpl(mySource, types);
  }

  @NotNull
  private JSType parsePrefixed() {
    skipSpaces();
    if (consume("?")) {
      skipSpaces();
      // A "?" at the end or before a type-end character, as in "function(?)" or "?|T", is the
      // unknown type; otherwise it makes the following type nullable, so "??T" nests two
      // decorations.
      if (atEnd() || isTypeEnd(peek())) {
        // the unknown type
        return JSAnyType.get(mySource);
      }
      return decorate(parsePrefixed(), JSDecoratedType.TypeDecoration.JSDOC_NULLABLE);
    }
    if (consume("!")) {
      return decorate(parsePrefixed(), JSDecoratedType.TypeDecoration.JSDOC_NOTNULL);
    }
    JSType type = parsePrimary();
    while (true) {
      // The suffixes loop, so "T[][]" is an array of arrays and, in JSDoc mode, "T[]?" is a
      // nullable array; when no suffix matches, the cursor goes back so skipped spaces stay
      // unread.
      int save = myPos;
      skipSpaces();
      if (consume("[")) {
        skipSpaces();
        if (consume("]")) {
          type = new JSArrayTypeImpl(type, mySource);
          continue;
        }
      }
      // A postfix "?" counts only when nothing type-like follows it: "T?" at the end, "T?," or
      // "T?|U" qualify, but "T? U" does not.
      if (!atEnd() && peek() == '?' && myFromJSDoc && !isNextTypeStart(myPos + 1)) {
        // postfix nullable: T?
        myPos++;
        type = decorate(type, JSDecoratedType.TypeDecoration.JSDOC_NULLABLE);
        continue;
      }
      if (!atEnd() && peek() == '!' && myFromJSDoc) {
        myPos++;
        type = decorate(type, JSDecoratedType.TypeDecoration.JSDOC_NOTNULL);
        continue;
      }
      myPos = save;
      return type;
    }
  }

  /**
   * Skips white space from pos, then is true only when a character remains and it cannot close or
   * separate a type.
   */
  private boolean isNextTypeStart(int pos) {
    while (pos < myText.length() && Character.isWhitespace(myText.charAt(pos))) pos++;
    return pos < myText.length() && !isTypeEnd(myText.charAt(pos));
  }

  private static boolean isTypeEnd(char c) {
    return c == ',' || c == ')' || c == '>' || c == '|' || c == '=' || c == '}' || c == ']';
  }

  @NotNull
  private JSType decorate(@NotNull JSType type, @NotNull JSDecoratedType.TypeDecoration decoration) {
    return new JSDecoratedTypeImpl(mySource, type, EnumSet.of(decoration));
  }

  @NotNull
  private JSType parsePrimary() {
    skipSpaces();
    // Reaching the end here rejects texts such as "A|" or "Array<".
    if (atEnd()) throw new ParseError();
    char c = peek();
    if (c == '*') {
      myPos++;
      return JSAnyType.get(mySource);
    }
    if (c == '(') {
      // The arrow reading is tried first, with the cursor restored on failure, so "(a: A) => R" is
      // a function while "(A|B)[]" is a grouped union.
      JSType arrow = tryParseArrowFunction();
      if (arrow != null) return arrow;
      myPos++;
      JSType type = parseUnion();
      skipSpaces();
      expect(")");
      return type;
    }
    if (c == '{') {
      return parseRecord();
    }
    if (c == '[') {
      return parseTuple();
    }
    if (c == '"' || c == '\'') {
      return new JSStringLiteralTypeImpl(parseStringLiteral(), false, mySource);
    }
    // A digit, or a minus followed by a digit, starts a number; letters, digits and dots are taken
    // greedily and passed to Double.parseDouble, so "1e5" becomes 100000.0 while "12abc" throws
    // and fails the whole parse. The original text is kept beside the value.
    if (Character.isDigit(c) || c == '-' && myPos + 1 < myText.length() && Character.isDigit(myText.charAt(myPos + 1))) {
      int start = myPos;
      myPos++;
      while (!atEnd() && (Character.isLetterOrDigit(peek()) || peek() == '.')) myPos++;
      String text = myText.substring(start, myPos);
      try {
        return new JSNumberLiteralTypeImpl(Double.parseDouble(text), false, mySource, text);
      }
      catch (NumberFormatException e) {
        throw new ParseError();
      }
    }
    int start = myPos;
    String name = parseName();
    // "function" starts a function type only when "(" follows; otherwise the cursor is restored
    // and it is read as a plain name.
    if ("function".equals(name)) {
      int save = myPos;
      skipSpaces();
      if (!atEnd() && peek() == '(') {
        return parseFunction();
      }
      myPos = save;
    }
    // The visitor gets the offset where the name starts and the full dotted name, before any type
    // arguments.
    if (myVisitor != null) {
      myVisitor.visitSingleType(start, name);
    }
    JSType type = JSNamedTypeFactory.createType(name, mySource, JSTypeContext.INSTANCE, myFromJSDoc);
    int save = myPos;
    skipSpaces();
    // Covers both "Array.<T>" and "Map<K, V>": parseName stops before a dot that is not followed
    // by an identifier start, so the dot remains for ".<". The arguments are comma-separated
    // unions, and a missing ">" throws.
    if (consume(".<") || consume("<")) {
      List<JSType> arguments = new ArrayList<>();
      do {
        arguments.add(parseUnion());
        skipSpaces();
      }
      while (consume(","));
      expect(">");
      return new JSGenericTypeImpl(mySource, type, arguments);
    }
    myPos = save;
    return type;
  }

  @NotNull
  private String parseName() {
    // Identifier characters always continue the name; '.', '#' and '~' continue it only before an
    // identifier start. ':', '/', '-' and '@' continue it only in names that begin with "module:",
    // from its colon onward, and only before a non-space character, so "module:a/b-c" is one name.
    // An empty name throws.
    int start = myPos;
    while (!atEnd()) {
      char c = peek();
      if (Character.isJavaIdentifierPart(c) || c == '$') {
        myPos++;
      }
      else if ((c == '.' || c == '#' || c == '~') && myPos + 1 < myText.length() && Character.isJavaIdentifierStart(myText.charAt(myPos + 1))) {
        myPos++;
      }
      else if ((c == ':' || c == '/' || c == '-' || c == '@') && myText.startsWith("module:", start) && myPos >= start + 6 &&
               myPos + 1 < myText.length() && !Character.isWhitespace(myText.charAt(myPos + 1))) {
        // module namepaths: module:a/b-c
        myPos++;
      }
      else {
        break;
      }
    }
    if (start == myPos) throw new ParseError();
    return myText.substring(start, myPos);
  }

  @NotNull
  private String parseStringLiteral() {
    // The caller has already checked that the current character is a quote. A backslash takes the
    // next character literally, so 'a\'b' gives a'b and "\n" gives n; an unterminated literal
    // throws.
    char quote = peek();
    myPos++;
    StringBuilder value = new StringBuilder();
    while (!atEnd() && peek() != quote) {
      char c = peek();
      if (c == '\\' && myPos + 1 < myText.length()) {
        myPos++;
        c = peek();
      }
      value.append(c);
      myPos++;
    }
    expect(String.valueOf(quote));
    return value.toString();
  }

  @NotNull
  private JSType parseRecord() {
    // Accepts "{}", members separated by ',' or ';', and a trailing separator through the break
    // below. A member without ":" gets the any type, so in "{a, b: T}" a is any.
    expect("{");
    List<JSRecordType.TypeMember> members = new ArrayList<>();
    skipSpaces();
    if (!consume("}")) {
      do {
        skipSpaces();
        if (!atEnd() && peek() == '}') break;
        int nameStart = myPos;
        String name = !atEnd() && (peek() == '"' || peek() == '\'') ? parseStringLiteral() : parseName();
        skipSpaces();
        boolean optional = consume("?");
        skipSpaces();
        JSType type = null;
        String typeText = null;
        if (consume(":")) {
          skipSpaces();
          int typeStart = myPos;
          type = parseUnion();
          // parseUnion can leave trailing spaces consumed, so the slice is trimmed before it goes
          // to the visitor as the member's type text (null when the member has no type).
          typeText = myText.substring(typeStart, myPos).trim();
        }
        if (myVisitor != null) {
          myVisitor.visitRecordProperty(nameStart, name, typeText);
        }
        members.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type != null ? type : JSAnyType.get(mySource), optional));
        skipSpaces();
      }
      while (consume(",") || consume(";"));
      skipSpaces();
      expect("}");
    }
    return new JSRecordTypeImpl(mySource, members);
  }

  @NotNull
  private JSType parseTuple() {
    expect("[");
    List<JSType> types = new ArrayList<>();
    // Index of the first optional element, or -1 if there is none: "[A, B=, C]" gives 1.
    int firstOptional = -1;
    skipSpaces();
    if (!consume("]")) {
      do {
        skipSpaces();
        JSParameterTypeDecorator element = parseParameter();
        JSType type = element.getSimpleType();
        if (element.isRest()) {
          // The array wrapper that parseParameter puts on a rest element is removed and replaced
          // by a spread, so "[...T]" holds a spread of T and "[A, ...]" a spread of any.
          if (type instanceof JSArrayTypeImpl) type = ((JSArrayTypeImpl)type).getType();
          type = new JSSpreadTypeImpl(mySource, type != null ? type : JSAnyType.get(mySource));
        }
        if (element.isOptional() && firstOptional < 0) firstOptional = types.size();
        types.add(type != null ? type : JSAnyType.get(mySource));
        skipSpaces();
      }
      while (consume(","));
      expect("]");
    }
    return new JSTupleTypeImpl(mySource, types, true, firstOptional, false);
  }

  /**
   * function(A, B=, ...C): R, with this:T and new:T as the first parameter.
   */
  @NotNull
  private JSType parseFunction() {
    // "this:" and "new:" are matched only when written without a space before the colon, and a
    // later one replaces an earlier one.
    expect("(");
    List<JSParameterTypeDecorator> parameters = new ArrayList<>();
    JSType thisType = null;
    JSType newType = null;
    skipSpaces();
    if (!consume(")")) {
      do {
        skipSpaces();
        if (consume("this:")) {
          thisType = parseUnion();
        }
        else if (consume("new:")) {
          newType = parseUnion();
        }
        else {
          parameters.add(parseParameter());
        }
        skipSpaces();
      }
      while (consume(","));
      expect(")");
    }
    JSType returnType = null;
    // The return type is read with parsePrefixed, not parseUnion, so "function(): A|B" is a union
    // of a function returning A and B. Without a colon the cursor is restored.
    int save = myPos;
    skipSpaces();
    if (consume(":")) {
      skipSpaces();
      returnType = parsePrefixed();
    }
    else {
      myPos = save;
    }
    return new JSFunctionTypeImpl(mySource, parameters, returnType, thisType, newType);
  }

  /**
   * (a: A, b?: B, ...c: C[]) =&gt; R; null (and the position unchanged) when the text is not one.
   */
  @Nullable
  private JSType tryParseArrowFunction() {
    // Every parameter needs a name, and one without ":" gets a null type. "(A|B)" fails at '|' and
    // "(A)" fails for lack of "=>", so both fall back to grouping. The return type is a full
    // union, so "(a: A) => B|C" returns B|C.
    int save = myPos;
    try {
      expect("(");
      List<JSParameterTypeDecorator> parameters = new ArrayList<>();
      skipSpaces();
      if (!consume(")")) {
        do {
          skipSpaces();
          boolean rest = consume("...");
          String name = parseName();
          skipSpaces();
          boolean optional = consume("?");
          skipSpaces();
          JSType type = null;
          if (consume(":")) {
            type = parseUnion();
          }
          parameters.add(new JSParameterTypeDecoratorImpl(name, type, optional, rest, true));
          skipSpaces();
        }
        while (consume(","));
        expect(")");
      }
      skipSpaces();
      expect("=>");
      JSType returnType = parseUnion();
      return new JSFunctionTypeImpl(mySource, parameters, returnType);
    }
    catch (ParseError e) {
      myPos = save;
      return null;
    }
  }

  private void skipSpaces() {
    while (!atEnd() && Character.isWhitespace(peek())) myPos++;
  }

  private boolean atEnd() {
    return myPos >= myText.length();
  }

  /**
   * Throws StringIndexOutOfBoundsException at the end, so callers check atEnd first.
   */
  private char peek() {
    return myText.charAt(myPos);
  }

  /**
   * Matches the exact text at the cursor without skipping white space first.
   */
  private boolean consume(@NotNull String s) {
    if (myText.startsWith(s, myPos)) {
      myPos += s.length();
      return true;
    }
    return false;
  }

  private void expect(@NotNull String s) {
    if (!consume(s)) throw new ParseError();
  }

  private static final class ParseError extends RuntimeException {
    ParseError() {
      // No suppression and no stack trace capture, which makes the frequent throws used for
      // backtracking cheap.
      super(null, null, false, false);
    }
  }
}
