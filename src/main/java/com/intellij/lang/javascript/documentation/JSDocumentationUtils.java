package com.intellij.lang.javascript.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor.MetaDocType;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Doc comments: finding the comment of an element (and the element of a comment), reading its
 * tags, and rewriting its parameter tags.
 */
public final class JSDocumentationUtils {
  /**
   * The tokens that are names of primitive types.
   */
  public static final TokenSet ourPrimitiveTypeFilter = TokenSet.create(
    JSTokenTypes.ANY_KEYWORD, JSTokenTypes.NUMBER_KEYWORD, JSTokenTypes.BOOLEAN_KEYWORD, JSTokenTypes.STRING_KEYWORD,
    JSTokenTypes.VOID_KEYWORD, JSTokenTypes.NULL_KEYWORD, JSTokenTypes.UNDEFINED_KEYWORD, JSTokenTypes.INT_KEYWORD,
    JSTokenTypes.UINT_KEYWORD, JSTokenTypes.SYMBOL_KEYWORD, JSTokenTypes.BIGINT_KEYWORD, JSTokenTypes.NEVER_KEYWORD,
    JSTokenTypes.OBJECT_TYPE_KEYWORD, JSTokenTypes.UNKNOWN_KEYWORD, JSTokenTypes.MULT);

  /**
   * Doc comment type names written in lower case that stand for built-in classes.
   */
  private static final Map<String, String> CAPITALIZED_TYPES = new HashMap<>();

  static {
    // Lookups are case sensitive: only these exact lower case spellings are mapped, and "OBJECT"
    // passes through unchanged.
    CAPITALIZED_TYPES.put("object", "Object");
    CAPITALIZED_TYPES.put("array", "Array");
    CAPITALIZED_TYPES.put("function", "Function");
    CAPITALIZED_TYPES.put("date", "Date");
    CAPITALIZED_TYPES.put("regexp", "RegExp");
    CAPITALIZED_TYPES.put("error", "Error");
  }

  /**
   * These four sets decide how getDocTag reads the words after the tag name. Here: a {type} in
   * braces as the value, then a name.
   */
  private static final Set<MetaDocType> TYPE_AND_NAME_TAGS = EnumSet.of(
    MetaDocType.PARAMETER, MetaDocType.FIELD, MetaDocType.PROPERTY, MetaDocType.TYPEDEF, MetaDocType.MEMBER, MetaDocType.CONFIG);
  /**
   * Here only a type is read, from braces, or for most of these kinds from a bare word.
   */
  private static final Set<MetaDocType> TYPE_TAGS = EnumSet.of(
    MetaDocType.TYPE, MetaDocType.RETURN, MetaDocType.ENUM, MetaDocType.THIS, MetaDocType.THROWS);
  private static final Set<MetaDocType> TYPE_AS_NAME_TAGS = EnumSet.of(
    MetaDocType.EXTENDS, MetaDocType.IMPLEMENTS, MetaDocType.MIXES, MetaDocType.PRIVATE, MetaDocType.PROTECTED, MetaDocType.PUBLIC);
  /**
   * Here a name is read, and braces, when present, give the value.
   */
  private static final Set<MetaDocType> NAME_TAGS = EnumSet.of(
    MetaDocType.NAME, MetaDocType.ALIAS, MetaDocType.NAMESPACE, MetaDocType.CLASS, MetaDocType.CONSTRUCTOR, MetaDocType.MEMBER_OF,
    MetaDocType.LENDS, MetaDocType.INTERFACE, MetaDocType.MIXIN, MetaDocType.CALLBACK, MetaDocType.FUNCTION, MetaDocType.METHOD,
    MetaDocType.EXTERNAL, MetaDocType.EVENT, MetaDocType.MODULE, MetaDocType.EXPORTS, MetaDocType.FINAL,
    MetaDocType.OPTIONAL_PARAMETERS, MetaDocType.DEFAULT, MetaDocType.FIRES, MetaDocType.TEMPLATE);

  private JSDocumentationUtils() {
  }

  // ---------------------------------------------------------------- reading tags

  /**
   * A tag read from its text.
   */
  public static final class DocTag {
    @NotNull public final MetaDocType type;
    @Nullable public final String matchName;
    @Nullable public final String matchValue;
    @Nullable public final String remainingLineContent;
    @NotNull public final String patternMatched;
    /**
     * Where the name starts in the text read, -1 without a name.
     */
    public final int nameOffset;

    DocTag(@NotNull MetaDocType type, @Nullable String matchName, @Nullable String matchValue, @Nullable String remainingLineContent,
           @NotNull String patternMatched, int nameOffset) {
      this.type = type;
      this.matchName = matchName;
      this.matchValue = matchValue;
      this.remainingLineContent = remainingLineContent;
      this.patternMatched = patternMatched;
      this.nameOffset = nameOffset;
    }
  }

  /**
   * Reads a tag from its text (@param {Type} name text), null when the text is not a known tag.
   */
  @Nullable
  public static DocTag getDocTag(@NotNull String tagText) {
    // Only white space may come before the @, so text such as "see @foo" is no tag.
    int at = tagText.indexOf('@');
    if (at < 0 || !tagText.substring(0, at).trim().isEmpty()) return null;
    // The tag name runs over identifier characters only, so "@param{T}" stops at the brace.
    int nameEnd = at + 1;
    while (nameEnd < tagText.length() && Character.isJavaIdentifierPart(tagText.charAt(nameEnd))) nameEnd++;
    MetaDocType type = MetaDocType.forTagName(tagText.substring(at + 1, nameEnd));
    if (type == null) return null;
    // patternMatched keeps the @ and the case as written, such as "@Returns".
    String patternMatched = tagText.substring(at, nameEnd);

    int pos = skipSpaces(tagText, nameEnd);
    String braces = null;
    if (pos < tagText.length() && tagText.charAt(pos) == '{') {
      // Braces nest: "{Object<string, {a: number}>}" closes at its last brace. When the brace is
      // never closed, braces stays null and pos stays on the "{", so that text is read as the name
      // or the rest.
      int close = findClosingBrace(tagText, pos);
      if (close > pos) {
        // Space inside the braces is trimmed: "{ string }" gives "string".
        braces = tagText.substring(pos + 1, close).trim();
        pos = skipSpaces(tagText, close + 1);
      }
    }

    String name = null;
    String value = null;
    int nameOffset = -1;
    if (TYPE_AND_NAME_TAGS.contains(type) || NAME_TAGS.contains(type)) {
      value = braces;
      if (pos < tagText.length()) {
        int wordEnd = findWordEnd(tagText, pos);
        name = tagText.substring(pos, wordEnd);
        nameOffset = pos;
        pos = skipSpaces(tagText, wordEnd);
      }
      if (name != null && name.startsWith("[")) {
        // an optional name ([a] or [a=1]) gives an optional type: {T} [a] reads as {T=} a
        int stop = 1;
        while (stop < name.length() && name.charAt(stop) != '=' && name.charAt(stop) != ']') stop++;
        // For "@param {number} [a=1]" the name becomes "a" and the value "number=". Without braces
        // the value stays null.
        name = name.substring(1, stop);
        // nameOffset steps over the "[" so it still points at the first letter of the name.
        nameOffset++;
        // A type that already ends in = is not given a second one.
        if (value != null && !value.endsWith("=")) value += "=";
      }
      if (type == MetaDocType.TEMPLATE && name != null) {
        // a list of names: T, U
        name = tagText.substring(nameOffset).trim();
        // The whole rest of the line is the name, so a @template tag never has remaining content.
        pos = tagText.length();
      }
    }
    else if (TYPE_TAGS.contains(type)) {
      value = braces;
      // For @return and @throws a bare word starts the description, not a type: "@returns the
      // count" must not give the type "the". For the others "@type string" gives the value
      // "string".
      if (value == null && type != MetaDocType.RETURN && type != MetaDocType.THROWS && pos < tagText.length()) {
        int wordEnd = findWordEnd(tagText, pos);
        value = tagText.substring(pos, wordEnd);
        pos = skipSpaces(tagText, wordEnd);
      }
    }
    else if (TYPE_AS_NAME_TAGS.contains(type)) {
      // Braces name the type for all these kinds; a bare word is read as the name only for
      // extends, implements and mixes, so "@private text" keeps its words as the rest.
      if (braces != null) {
        name = braces;
      }
      else if (pos < tagText.length() && (type == MetaDocType.EXTENDS || type == MetaDocType.IMPLEMENTS || type == MetaDocType.MIXES)) {
        int wordEnd = findWordEnd(tagText, pos);
        name = tagText.substring(pos, wordEnd);
        nameOffset = pos;
        pos = skipSpaces(tagText, wordEnd);
      }
    }
    else {
      // For any other kind the braces are the value and everything after them is the rest (@see,
      // @deprecated and the like).
      value = braces;
    }
    // Empty text becomes null, so processors only have to test for null.
    String rest = pos < tagText.length() ? tagText.substring(pos).trim() : null;
    if (rest != null && rest.isEmpty()) rest = null;
    // A name such as "[]" is left empty by the bracket stripping and also becomes null.
    if (name != null && name.isEmpty()) name = null;
    return new DocTag(type, name, value, rest, patternMatched, nameOffset);
  }

  /**
   * Gives the lines and tags of the doc comment to the processor, then calls its postProcess.
   */
  public static void processDocumentationTextFromComment(@Nullable ASTNode commentNode, @NotNull JSDocumentationProcessor processor) {
    if (commentNode == null) return;
    try {
      for (String line : getCommentLines(commentNode.getText())) {
        // A line that starts with @ but names no known tag goes to neither callback.
        DocTag tag = getDocTag(line);
        if (tag != null) {
          // A false return stops the loop, and the finally block still calls postProcess.
          if (!processor.onPatternMatch(tag.type, tag.matchName, tag.matchValue, tag.remainingLineContent, line, tag.patternMatched)) {
            return;
          }
        }
        else if (processor.needsPlainCommentData() && !line.trim().startsWith("@")) {
          if (!processor.onCommentLine(line)) return;
        }
      }
    }
    finally {
      // postProcess runs on every way out: after the last line, after an early stop and after an
      // exception.
      processor.postProcess();
    }
  }

  /**
   * The text of a comment without its delimiters (/**, /*, *&#47;, //) and without the leading
   * asterisks of its lines.
   */
  @NotNull
  public static String unwrapCommentDelimiters(@NotNull String text) {
    return String.join("\n", getCommentLines(text));
  }

  @NotNull
  private static List<String> getCommentLines(@NotNull String text) {
    String body = text;
    if (body.startsWith("/**")) body = body.substring(3);
    else if (body.startsWith("/*") || body.startsWith("//")) body = body.substring(2);
    // The closing delimiter is cut once, at the very end only.
    if (body.endsWith("*/")) body = body.substring(0, body.length() - 2);
    List<String> lines = new ArrayList<>();
    // The limit -1 keeps trailing empty lines so blank lines inside the comment survive the split;
    // "\r?\n" also splits CRLF text.
    for (String line : body.split("\r?\n", -1)) {
      String stripped = line.trim();
      if (stripped.startsWith("//")) stripped = stripped.substring(2);
      if (stripped.startsWith("*")) {
        stripped = stripped.substring(1);
        // Only one space after the asterisk is removed, so the indentation of lines inside an
        // @example is kept.
        if (stripped.startsWith(" ")) stripped = stripped.substring(1);
      }
      lines.add(stripped);
    }
    while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) lines.remove(lines.size() - 1);
    while (!lines.isEmpty() && lines.get(0).trim().isEmpty()) lines.remove(0);
    return lines;
  }

  private static int skipSpaces(@NotNull String text, int pos) {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    return pos;
  }

  private static int findClosingBrace(@NotNull String text, int open) {
    // Scanning starts at the opening brace itself, so depth is 1 after the first character.
    int depth = 0;
    for (int i = open; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '{') depth++;
      else if (c == '}' && --depth == 0) return i;
    }
    // -1 means the braces never balance before the end of the text.
    return -1;
  }

  /**
   * The end of a name: up to a white space, with the brackets of an optional name ([a=1]) kept
   * together.
   */
  private static int findWordEnd(@NotNull String text, int pos) {
    if (pos < text.length() && text.charAt(pos) == '[') {
      int close = text.indexOf(']', pos);
      // An optional name is kept whole up to its "]", spaces included ("[a = 1]"); without a "]"
      // the name ends at white space as usual.
      if (close > 0) return close + 1;
    }
    int end = pos;
    while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
    return end;
  }

  /**
   * The ranges (in the tag) of the parts of the parameter name of a @param tag: opts and a for
   * opts.a. Empty for other tags.
   */
  @NotNull
  public static List<TextRange> getParameterNameRanges(@NotNull JSDocTag docTag) {
    String text = docTag.getText();
    DocTag tag = getDocTag(text);
    // With no name nameOffset is -1, so a @param without a name gives no ranges.
    if (tag == null || tag.type != MetaDocType.PARAMETER || tag.matchName == null || tag.nameOffset < 0) return Collections.emptyList();
    String name = tag.matchName;
    int offset = tag.nameOffset;
    // A rest name "...args" gives ranges that start after the dots.
    if (name.startsWith("...")) {
      name = name.substring(3);
      offset += 3;
    }
    List<TextRange> result = new ArrayList<>();
    int partStart = 0;
    // For "@param {Object} opts.a" the name starts at 16, which gives the ranges 16 to 20 for
    // "opts" and 21 to 22 for "a". Empty parts, as in "a..b", give no range.
    for (int i = 0; i <= name.length(); i++) {
      if (i == name.length() || name.charAt(i) == '.') {
        if (i > partStart) result.add(new TextRange(offset + partStart, offset + i));
        partStart = i + 1;
      }
    }
    return result;
  }

  /**
   * The plain parameter name of a @param tag name: a for ...a or a.b (nested names keep their
   * dots).
   */
  @Nullable
  private static String getPlainParameterName(@Nullable String matchName) {
    if (matchName == null) return null;
    String name = matchName;
    if (name.startsWith("...")) name = name.substring(3);
    return name.isEmpty() ? null : name;
  }

  // ---------------------------------------------------------------- names and types

  /**
   * The built-in class a lower case doc comment type name stands for (object gives Object).
   */
  @NotNull
  public static String doCapitalizeCommentTypeIfNeeded(@NotNull String type) {
    // The lookup is case sensitive; a type name with no mapping is returned unchanged.
    String capitalized = CAPITALIZED_TYPES.get(type);
    return capitalized != null ? capitalized : type;
  }

  /**
   * The index of the next separator of a name path (. # ~) at or after the position, skipping
   * quoted parts; -1 when there is none.
   */
  public static int findNextNamepathSeparator(@NotNull String namepath, int pos) {
    boolean quoted = false;
    for (int i = pos; i < namepath.length(); i++) {
      char c = namepath.charAt(i);
      // Each double quote switches the quoted state, so for the text a."b.c".d a search from 0
      // finds 1 and a search from 2 finds 7. The search has to start outside a quoted part, since
      // the state always starts unquoted.
      if (c == '"') quoted = !quoted;
      if (!quoted && (c == '.' || c == '#' || c == '~')) return i;
    }
    return -1;
  }

  /**
   * The name with the prefix (event:, module:), unless it has it already.
   */
  @NotNull
  public static String appendPrefixToName(@NotNull String name, @NotNull String prefix) {
    return name.startsWith(prefix) ? name : prefix + name;
  }

  /**
   * The property name of an accessor name: foo for getFoo, setFoo and isFoo; null otherwise.
   */
  @Nullable
  public static String getPropertyName(@NotNull String name) {
    // For example, getFoo gives foo, isEnabled gives enabled, getURL keeps URL because its second
    // letter is upper case, setX gives x, and get and getter give null.
    for (String prefix : new String[]{"get", "set", "is"}) {
      if (name.length() > prefix.length() && name.startsWith(prefix) && Character.isUpperCase(name.charAt(prefix.length()))) {
        String rest = name.substring(prefix.length());
        if (rest.length() > 1 && Character.isUpperCase(rest.charAt(1))) return rest;
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
      }
    }
    return null;
  }

  @Nullable
  public static String getQualifiedNameFromPsi(@Nullable PsiElement element) {
    // The qualified name is preferred; the plain name is used when there is none.
    if (element instanceof JSQualifiedNamedElement) {
      String qualifiedName = ((JSQualifiedNamedElement)element).getQualifiedName();
      if (qualifiedName != null) return qualifiedName;
    }
    if (element instanceof JSElementBase) return ((JSElementBase)element).getName();
    return null;
  }

  // ---------------------------------------------------------------- comment of an element

  /**
   * The element whose doc comment is written before it: the statement of a variable or of an
   * assignment, the property or variable a function expression is the value of.
   */
  @NotNull
  private static PsiElement getCommentAnchor(@NotNull PsiElement element) {
    // The steps run in order, each on the result of the one before. In "var f = function(){}" the
    // function expression leads to the variable and then to its statement, and in "a = b =
    // function(){}" it leads to the expression statement.
    PsiElement current = element;
    if (current instanceof JSFunctionExpression) {
      PsiElement parent = current.getParent();
      // Parentheses around the function are skipped: "x = (function(){})".
      while (parent instanceof JSParenthesizedExpression) {
        current = parent;
        parent = parent.getParent();
      }
      if (parent instanceof JSAssignmentExpression || parent instanceof JSVariable || parent instanceof JSProperty) {
        current = parent;
      }
    }
    if (current instanceof JSDefinitionExpression) {
      PsiElement parent = current.getParent();
      if (parent instanceof JSAssignmentExpression) current = parent;
    }
    if (current instanceof JSAssignmentExpression) {
      PsiElement parent = current.getParent();
      // Chained assignments climb to the outermost one, so the comment goes before the whole
      // statement.
      while (parent instanceof JSAssignmentExpression) {
        current = parent;
        parent = parent.getParent();
      }
      if (parent instanceof JSExpressionStatement) current = parent;
    }
    if (current instanceof JSVariable) {
      PsiElement parent = current.getParent();
      if (parent instanceof JSVarStatement) {
        JSVariable[] variables = ((JSVarStatement)parent).getVariables();
        // Only the first variable of "var a, b" takes the comment written before the statement;
        // any later variable stays its own anchor.
        if (variables.length > 0 && variables[0] == current) current = parent;
      }
    }
    return current;
  }

  /**
   * The comment written right before the element (or, for some elements, first inside it).
   */
  @Nullable
  public static PsiComment findDocComment(@Nullable PsiElement element) {
    if (element == null) return null;
    // A comment passed in is returned as it is.
    if (element instanceof PsiComment) return (PsiComment)element;
    PsiElement anchor = getCommentAnchor(element);
    PsiElement firstChild = anchor.getFirstChild();
    // A doc comment that the tree puts as the first child of the anchor counts as its comment.
    if (firstChild instanceof JSDocComment) return (PsiComment)firstChild;
    PsiElement prev = anchor.getPrevSibling();
    while (prev instanceof PsiWhiteSpace) {
      // More than one line break between the comment and the element, which is a blank line, means
      // the comment documents nothing here.
      if (countLineBreaks(prev.getText()) > 1) return null;
      prev = prev.getPrevSibling();
    }
    // Only the nearest comment is taken, and it may be any comment; findOwnDocComment keeps only
    // doc comments.
    if (prev instanceof PsiComment) return (PsiComment)prev;
    // the first statement of a block or an object literal has its comment before the parent's
    // first child
    return null;
  }

  private static int countLineBreaks(@NotNull String text) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') count++;
    }
    return count;
  }

  /**
   * The doc comment of the element; null when its comment is not a doc comment.
   */
  @Nullable
  public static JSDocComment findOwnDocComment(@Nullable PsiElement element) {
    PsiComment comment = findDocComment(element);
    return comment instanceof JSDocComment ? (JSDocComment)comment : null;
  }

  @Nullable
  public static PsiComment findFunctionComment(@NotNull JSFunction function) {
    return findDocComment(function);
  }

  /**
   * The doc comment of the element, or of the nearest element around it that has one (the
   * object literal of a property, the variable or assignment that literal is the value of...).
   */
  @Nullable
  public static PsiComment findDocCommentWider(@Nullable PsiElement element) {
    // The search climbs the parents and stops before the file; the innermost element with a
    // comment wins.
    for (PsiElement current = element; current != null && !(current instanceof PsiFile); current = current.getParent()) {
      PsiComment comment = findDocComment(current);
      if (comment != null) return comment;
    }
    return null;
  }

  /**
   * The doc comment of the function the definition (this.x = ...) is in.
   */
  @Nullable
  public static PsiComment findScopeComment(@NotNull PsiElement element) {
    JSFunction function = PsiTreeUtil.getParentOfType(element, JSFunction.class);
    return function != null ? findFunctionComment(function) : null;
  }

  /**
   * The comment that documents an implicit element declared by the provider (a call, a property...).
   */
  @Nullable
  public static PsiComment findCommentForImplicitElement(@NotNull PsiElement provider) {
    PsiElement element = provider;
    PsiElement parent = element.getParent();
    // The comment of an expression statement is written before the statement, not before the
    // expression inside it.
    if (element instanceof JSExpression && parent instanceof JSExpressionStatement) element = parent;
    return findDocComment(element);
  }

  @Nullable
  public static JSDocComment findOwnDocCommentForImplicitElement(@NotNull PsiElement provider) {
    PsiComment comment = findCommentForImplicitElement(provider);
    return comment instanceof JSDocComment ? (JSDocComment)comment : null;
  }

  /**
   * The element the comment documents: the next declaration after it (the first variable of a
   * var statement, the assigned definition of an assignment...), or the element it is the first
   * child of.
   */
  @Nullable
  public static PsiElement findAttachedElementFromComment(@NotNull PsiComment comment) {
    PsiElement next = findAssociatedElement(comment);
    if (next instanceof JSVarStatement) {
      JSVariable[] variables = ((JSVarStatement)next).getVariables();
      // A var statement gives its first variable, matching how getCommentAnchor attaches the
      // comment.
      return variables.length > 0 ? variables[0] : next;
    }
    if (next instanceof JSExpressionStatement) {
      JSExpression expression = ((JSExpressionStatement)next).getExpression();
      // In "a.b = c.d = function(){}" the left side a.b is returned. When a left side is no
      // definition, the search moves right, and at the end the last right operand is returned.
      while (expression instanceof JSAssignmentExpression) {
        JSExpression left = ((JSAssignmentExpression)expression).getLOperand();
        if (left instanceof JSDefinitionExpression) return left;
        expression = ((JSAssignmentExpression)expression).getROperand();
      }
      return expression != null ? expression : next;
    }
    return next;
  }

  /**
   * The element right after the comment (white space skipped), or the element the comment is the
   * first child of.
   */
  @Nullable
  public static PsiElement findAssociatedElement(@NotNull PsiComment comment) {
    PsiElement parent = comment.getParent();
    // A comment that is the first child of a declaration documents that declaration. The file is
    // excluded, since a comment at the start of a file documents the next statement.
    if (parent != null && parent.getFirstChild() == comment && !(parent instanceof PsiFile) &&
        (parent instanceof JSElementBase || parent instanceof JSVarStatement)) {
      return parent;
    }
    PsiElement next = comment.getNextSibling();
    while (next instanceof PsiWhiteSpace || next instanceof PsiComment) {
      next = next.getNextSibling();
    }
    return next;
  }

  /**
   * Whether the comment may document the element: it is attached to the element or to a
   * declaration around or inside it.
   */
  public static boolean mayRelateTo(@NotNull PsiComment comment, @NotNull PsiElement element) {
    PsiElement attached = findAttachedElementFromComment(comment);
    if (attached == null) return false;
    // The comment relates when the two elements are the same, when one contains the other, or when
    // both lead to the same anchor (a function expression and its variable).
    return attached == element || PsiTreeUtil.isAncestor(attached, element, false) || PsiTreeUtil.isAncestor(element, attached, false) ||
           getCommentAnchor(element) == getCommentAnchor(attached);
  }

  /**
   * The function the comment documents, directly or as the value of what it documents.
   */
  @Nullable
  public static JSFunction findFunctionAppliedTo(@Nullable JSDocComment comment) {
    if (comment == null) return null;
    PsiElement attached = findAttachedElementFromComment(comment);
    if (attached instanceof JSFunction) return (JSFunction)attached;
    JSExpression value = null;
    if (attached instanceof JSInitializerOwner) {
      value = ((JSInitializerOwner)attached).getInitializer();
    }
    else if (attached instanceof JSProperty) {
      value = ((JSProperty)attached).getValue();
    }
    else if (attached instanceof JSDefinitionExpression && attached.getParent() instanceof JSAssignmentExpression) {
      value = ((JSAssignmentExpression)attached.getParent()).getROperand();
    }
    while (value instanceof JSParenthesizedExpression) value = ((JSParenthesizedExpression)value).getInnerExpression();
    return value instanceof JSFunction ? (JSFunction)value : null;
  }

  /**
   * The elements whose external documentation describes the element: the element itself and the
   * function it holds.
   */
  @NotNull
  public static List<PsiElement> getElementsForExternalDocumentation(@Nullable PsiElement element) {
    if (element == null) return Collections.emptyList();
    List<PsiElement> result = new ArrayList<>();
    result.add(element);
    PsiElement navigation = element.getNavigationElement();
    // The navigation element is added only when it differs from the element.
    if (navigation != null && navigation != element) result.add(navigation);
    return result;
  }

  // ---------------------------------------------------------------- what comments say

  /**
   * The type the doc comment of the element gives it (@type), null when it gives none.
   */
  @Nullable
  public static String findType(@Nullable PsiElement element) {
    if (element == null) return null;
    // An expression takes its comment by the implicit element rule, so the comment before its
    // statement is found.
    PsiComment comment = element instanceof JSExpression ? findCommentForImplicitElement(element) : findDocComment(element);
    if (comment instanceof JSDocComment) return ((JSDocComment)comment).getType();
    return null;
  }

  /**
   * The enum type (@enum) the doc comment of the owner of the object literal gives.
   */
  @Nullable
  public static String findEnumType(@Nullable PsiElement objectLiteral) {
    if (!(objectLiteral instanceof JSObjectLiteralExpression)) return null;
    PsiElement owner = objectLiteral.getParent();
    while (owner instanceof JSParenthesizedExpression) owner = owner.getParent();
    // For "X = {...}" the comment is looked up from the left side of the assignment.
    if (owner instanceof JSAssignmentExpression) owner = ((JSAssignmentExpression)owner).getLOperand();
    JSDocComment comment = owner != null ? findOwnDocComment(owner) : null;
    return comment != null ? comment.getEnumType() : null;
  }

  /**
   * The type of this in the scope (a function) its doc comment gives (@this).
   */
  @Nullable
  public static JSType findContextType(@Nullable PsiElement scope) {
    if (scope == null) return null;
    JSDocComment comment = findOwnDocComment(scope);
    if (comment == null) return null;
    String thisType = comment.getThisType();
    return thisType != null ? JSTypeUtils.createTypeFromJSDoc(thisType, JSTypeSourceFactory.createTypeSource(comment, true)) : null;
  }

  /**
   * Whether the doc comment of the element has one of the tags.
   */
  public static boolean hasJSDocTag(@Nullable PsiElement element, @NotNull MetaDocType... types) {
    JSDocComment comment = element != null ? findOwnDocComment(element) : null;
    if (comment == null) return false;
    for (JSDocTag tag : comment.getTags()) {
      String name = tag.getName();
      // Tag names go through forTagName, so aliases count: asking for PARAMETER also matches @arg.
      MetaDocType type = name != null ? MetaDocType.forTagName(name) : null;
      if (type == null) continue;
      for (MetaDocType wanted : types) {
        if (wanted == type) return true;
      }
    }
    return false;
  }

  /**
   * Whether the doc comment of the element marks it deprecated.
   */
  public static boolean calculateDeprecated(@NotNull PsiElement element) {
    JSDocComment comment = findOwnDocComment(element);
    return comment != null && comment.hasDeprecatedTag();
  }

  public static boolean isDeprecated(@Nullable PsiElement element) {
    if (element == null) return false;
    return calculateDeprecated(element);
  }

  /**
   * Whether the doc comment of the element makes it an interface or a class, null when it says
   * neither.
   */
  @Nullable
  public static JSElementBase.ClassOrInterface isClassOrInterface(@NotNull PsiElement element) {
    JSDocComment comment = findOwnDocComment(element);
    if (comment == null) return null;
    if (comment.hasInterfaceTag()) return JSElementBase.ClassOrInterface.INTERFACE;
    if (comment.isClassExplicitly()) return JSElementBase.ClassOrInterface.CLASS;
    return null;
  }

  /**
   * The namespace the doc comment of the element declares it in (@memberOf, a qualified @name).
   */
  @Nullable
  public static JSNamespace getNamespaceFromJSDoc(@NotNull PsiElement element) {
    JSDocComment comment = findOwnDocComment(element);
    // Only a namespace the comment declares explicitly is returned.
    if (comment == null || !comment.isNamespaceExplicitlyDeclared()) return null;
    JSQualifiedName namespace = comment.getNamespace();
    return JSNamedTypeFactory.createNamespace(namespace, comment.getJSContext(), comment, true);
  }

  /**
   * The type an inline comment right before an expression gives it: /** @type {T} *&#47; (x) or
   * /** T *&#47; x.
   */
  @Nullable
  public static JSType findTypeFromInlineComment(@NotNull JSExpression expression) {
    String typeText = getInlineCommentType(expression);
    return typeText != null ? JSTypeUtils.createTypeFromJSDoc(typeText, JSTypeSourceFactory.createTypeSource(expression, true)) : null;
  }

  /**
   * The parameter type an inline comment right before the parameter gives (/** string *&#47; a).
   */
  @Nullable
  public static JSParameterTypeDecorator getParameterTypeFromPrecedingComment(@NotNull JSParameterListElement parameter) {
    String typeText = getInlineCommentType(parameter);
    return typeText != null ? JSTypeUtils.createParameterType(typeText, JSTypeSourceFactory.createTypeSource(parameter, true), false, true) : null;
  }

  /**
   * The return type an inline comment right before the function name gives (function /** string *&#47; f()).
   */
  @Nullable
  public static JSType getTypeFromReturnTypeComment(@NotNull JSFunction function) {
    PsiElement nameIdentifier = function.getNameIdentifier();
    if (nameIdentifier == null) return null;
    String typeText = getInlineCommentType(nameIdentifier);
    return typeText != null ? JSTypeUtils.createTypeFromJSDoc(typeText, JSTypeSourceFactory.createTypeSource(function, true)) : null;
  }

  /**
   * The return type an inline comment between the parameters and the body gives (function f() /** string *&#47; {...}).
   */
  @Nullable
  public static JSType getTypeFromTrailingComment(@NotNull JSFunction function) {
    PsiElement parameterList = function.getParameterList();
    if (parameterList == null) return null;
    PsiElement next = parameterList.getNextSibling();
    while (next instanceof PsiWhiteSpace) next = next.getNextSibling();
    if (!(next instanceof PsiComment)) return null;
    String typeText = getInlineTypeText((PsiComment)next);
    return typeText != null ? JSTypeUtils.createTypeFromJSDoc(typeText, JSTypeSourceFactory.createTypeSource(function, true)) : null;
  }

  @Nullable
  private static String getInlineCommentType(@NotNull PsiElement element) {
    PsiElement prev = element.getPrevSibling();
    while (prev instanceof PsiWhiteSpace) prev = prev.getPrevSibling();
    if (!(prev instanceof PsiComment)) {
      PsiElement parent = element.getParent();
      if (parent instanceof JSParenthesizedExpression && element instanceof JSExpression) {
        prev = parent.getPrevSibling();
        while (prev instanceof PsiWhiteSpace) prev = prev.getPrevSibling();
      }
    }
    return prev instanceof PsiComment ? getInlineTypeText((PsiComment)prev) : null;
  }

  /**
   * The type an inline comment gives: the {type} of its @type tag, or its whole text when it is a
   * one-line doc comment with no tag.
   */
  @Nullable
  private static String getInlineTypeText(@NotNull PsiComment comment) {
    String text = comment.getText();
    // Line comments never give an inline type.
    if (!text.startsWith("/*")) return null;
    String body = unwrapCommentDelimiters(text).trim();
    // A comment that spans several lines is not an inline type comment.
    if (body.isEmpty() || body.indexOf('\n') >= 0) return null;
    if (body.startsWith("@")) {
      DocTag tag = getDocTag(body);
      return tag != null && tag.type == MetaDocType.TYPE ? tag.matchValue : null;
    }
    if (body.startsWith("{") && body.endsWith("}")) body = body.substring(1, body.length() - 1).trim();
    return body.isEmpty() ? null : body;
  }

  // ---------------------------------------------------------------- parameter tags

  /**
   * Which @param tags of a comment document which parameters of the function.
   */
  public static final class JSTagToParameterMap {
    private final Map<Integer, JSParameterListElement> myMatchedTags = new LinkedHashMap<>();
    private final List<Integer> myNonMatchedTags = new ArrayList<>();
    private int myRestDocTagIndex = -1;

    /**
     * The parameter of each matched tag, by tag index.
     */
    @NotNull
    public Map<Integer, JSParameterListElement> getMatchedTags() {
      return myMatchedTags;
    }

    /**
     * The indexes of the @param tags (not of nested names) that document no parameter.
     */
    @NotNull
    public List<Integer> getNonMatchedTags() {
      return myNonMatchedTags;
    }

    /**
     * The index of the tag of the rest parameter (...args) when it documents none by name, -1
     * otherwise.
     */
    public int getRestDocTagIndex() {
      return myRestDocTagIndex;
    }

    /**
     * The index of the tag that documents the parameter, -1 when none does.
     */
    public int getTagForParameter(@NotNull JSParameterListElement parameter) {
      for (Map.Entry<Integer, JSParameterListElement> entry : myMatchedTags.entrySet()) {
        // The parameter is found by identity, in a linear search.
        if (entry.getValue() == parameter) return entry.getKey();
      }
      return -1;
    }
  }

  /**
   * Matches the @param tags of the comment to the parameters of the function: by name, then the
   * tags left in order to the parameters that have no name (destructuring ones).
   *
   * @param tagNames if given, gets the name of each @param tag by tag index
   */
  @NotNull
  public static JSTagToParameterMap getTagToParameterMap(@NotNull JSDocComment comment,
                                                         @NotNull JSFunction function,
                                                         @Nullable Map<Integer, String> tagNames) {
    JSTagToParameterMap result = new JSTagToParameterMap();
    JSParameterListElement[] parameters = function.getParameters();
    List<JSParameterListElement> unmatchedParameters = new ArrayList<>();
    Collections.addAll(unmatchedParameters, parameters);
    List<Integer> unnamedMatchCandidates = new ArrayList<>();
    JSDocTag[] tags = comment.getTags();
    for (int i = 0; i < tags.length; i++) {
      DocTag tag = getDocTag(tags[i].getText());
      if (tag == null || tag.type != MetaDocType.PARAMETER) continue;
      String name = getPlainParameterName(tag.matchName);
      // tagNames gets the name of every @param tag, nested names such as opts.a included, with the
      // rest dots removed.
      if (tagNames != null && name != null) tagNames.put(i, name);
      // A nested name documents a property of a parameter: its tag is neither matched nor reported
      // as unmatched.
      if (name != null && name.indexOf('.') >= 0) continue;
      JSParameterListElement matched = null;
      if (name != null) {
        // Each parameter is matched once. A second "@param a" finds no parameter left and becomes
        // a candidate for the next step.
        for (JSParameterListElement parameter : unmatchedParameters) {
          if (name.equals(parameter.getName())) {
            matched = parameter;
            break;
          }
        }
      }
      if (matched != null) {
        unmatchedParameters.remove(matched);
        result.myMatchedTags.put(i, matched);
      }
      else {
        unnamedMatchCandidates.add(i);
      }
    }
    // This second pass runs after all name matches, so a tag that names a later parameter never
    // takes a destructuring one. Candidates in tag order take unnamed parameters in parameter
    // order: for f({a}, b) with "@param x" and "@param b", b matches by name and x documents {a}.
    for (Integer index : unnamedMatchCandidates) {
      JSParameterListElement unnamed = null;
      for (JSParameterListElement parameter : unmatchedParameters) {
        if (parameter.getName() == null) {
          unnamed = parameter;
          break;
        }
      }
      if (unnamed != null) {
        unmatchedParameters.remove(unnamed);
        result.myMatchedTags.put(index, unnamed);
        continue;
      }
      DocTag tag = getDocTag(tags[index].getText());
      // A rest tag is known by a "...name" or a "{...T}" type. Only the first becomes the rest
      // index, and any later one is unmatched.
      boolean restTag = tag != null && (tag.matchName != null && tag.matchName.startsWith("...") ||
                                        tag.matchValue != null && tag.matchValue.startsWith("..."));
      if (restTag && result.myRestDocTagIndex == -1) {
        result.myRestDocTagIndex = index;
      }
      else {
        result.myNonMatchedTags.add(index);
      }
    }
    return result;
  }

  /**
   * How the @param tags of a comment differ from the parameters of the function.
   */
  public static final class JSDocParametersMappingToFunctionInfo {
    private final boolean myHasParamTag;
    private final List<Pair<Integer, String>> myParamsToAdd;
    private final Map<Integer, String> myParamsToRemove;

    JSDocParametersMappingToFunctionInfo(boolean hasParamTag, @NotNull List<Pair<Integer, String>> paramsToAdd,
                                         @NotNull Map<Integer, String> paramsToRemove) {
      myHasParamTag = hasParamTag;
      myParamsToAdd = paramsToAdd;
      myParamsToRemove = paramsToRemove;
    }

    public boolean hasParamTag() {
      return myHasParamTag;
    }

    /**
     * The parameters without a tag, each with the tag index to insert its tag at.
     */
    @NotNull
    public List<Pair<Integer, String>> getParamsToAdd() {
      return myParamsToAdd;
    }

    /**
     * The tags that document no parameter, by tag index, with the name they use (null for none).
     */
    @NotNull
    public Map<Integer, String> getParamsToRemove() {
      return myParamsToRemove;
    }
  }

  @Nullable
  public static JSDocParametersMappingToFunctionInfo checkDocCommentMatchesFunctionSignature(@NotNull JSDocComment comment,
                                                                                             @NotNull JSFunction function) {
    Map<Integer, String> tagNames = new HashMap<>();
    JSTagToParameterMap map = getTagToParameterMap(comment, function, tagNames);
    JSDocTag[] tags = comment.getTags();
    boolean hasParamTag = false;
    int lastParamTag = -1;
    for (int i = 0; i < tags.length; i++) {
      DocTag tag = getDocTag(tags[i].getText());
      if (tag != null && tag.type == MetaDocType.PARAMETER) {
        hasParamTag = true;
        lastParamTag = i;
      }
    }
    List<Pair<Integer, String>> toAdd = new ArrayList<>();
    int insertionIndex = 0;
    for (JSParameterListElement parameter : function.getParameters()) {
      int tagIndex = map.getTagForParameter(parameter);
      if (tagIndex >= 0) {
        // A missing parameter's tag goes right after the tag of the nearest matched parameter
        // before it. With tags "@param a" (0) and "@returns" (1), f(a, b, c) gets tags for both b
        // and c at index 1.
        insertionIndex = tagIndex + 1;
        continue;
      }
      String name = parameter.getName();
      // Unnamed (destructuring) parameters never get a tag added.
      if (name == null) continue;
      // A rest parameter needs no tag when a rest tag already documents it.
      if (parameter.isRest() && map.getRestDocTagIndex() >= 0) continue;
      // With no @param tag at all, lastParamTag is -1, so every new tag goes at index 0.
      toAdd.add(Pair.create(hasParamTag ? insertionIndex : lastParamTag + 1, name));
    }
    Map<Integer, String> toRemove = new LinkedHashMap<>();
    for (Integer index : map.getNonMatchedTags()) {
      // The name is null for a tag that has no name.
      toRemove.put(index, tagNames.get(index));
    }
    return new JSDocParametersMappingToFunctionInfo(hasParamTag, toAdd, toRemove);
  }

  // ---------------------------------------------------------------- changing comments

  /**
   * Adds tags (each a text without the @, such as "param {string} a") to the doc comment of the
   * element, creating the comment when there is none. A new tag replaces a tag of the same kind
   * for the same name.
   *
   * @param description  a new description for the comment, or null to keep it
   * @param tagsToRemove the indexes of tags to remove, or null
   */
  public static void createOrUpdateTagsInDocComment(@NotNull PsiElement element,
                                                    @NotNull List<String> tagsToCreate,
                                                    @Nullable String description,
                                                    @Nullable Collection<Integer> tagsToRemove) {
    List<Pair<Integer, String>> withIndexes = new ArrayList<>(tagsToCreate.size());
    for (String tag : tagsToCreate) {
      // Integer.MAX_VALUE puts each tag at the end, and it also lets the tag replace an existing
      // tag of the same kind and name (see isReplacedBy).
      withIndexes.add(Pair.create(Integer.MAX_VALUE, tag));
    }
    createOrUpdateTagsWithInsertionIndexes(element, withIndexes, description, tagsToRemove);
  }

  /**
   * Rewrites the doc comment of the element (or the comment itself): removes the tags of the
   * given indexes and inserts the new tags (texts without the @) before the tag of each index (at
   * the end for an index past the last tag).
   */
  public static void createOrUpdateTagsWithInsertionIndexes(@NotNull PsiElement elementOrComment,
                                                            @NotNull List<Pair<Integer, String>> tagsToAdd,
                                                            @Nullable String description,
                                                            @Nullable Collection<Integer> tagsToRemove) {
    PsiComment comment = elementOrComment instanceof PsiComment ? (PsiComment)elementOrComment : findDocComment(elementOrComment);
    List<String> descriptionLines = new ArrayList<>();
    List<String> tagTexts = new ArrayList<>();
    if (comment != null) {
      boolean inTags = false;
      for (String line : getCommentLines(comment.getText())) {
        if (line.trim().startsWith("@")) {
          inTags = true;
          // Tags are kept without their @, the same form as the tags to add.
          tagTexts.add(line.trim().substring(1));
        }
        else if (inTags && !tagTexts.isEmpty()) {
          // A line after a tag that starts with no @ continues that tag; only lines before the
          // first tag form the description.
          tagTexts.set(tagTexts.size() - 1, tagTexts.get(tagTexts.size() - 1) + "\n" + line);
        }
        else {
          descriptionLines.add(line);
        }
      }
    }
    if (description != null) {
      descriptionLines.clear();
      // The new description replaces the old one whole; an empty string gives one empty line.
      Collections.addAll(descriptionLines, description.split("\n"));
    }

    List<String> newTags = new ArrayList<>();
    // i runs up to the size itself, so tags with an index past the last tag (clamped by min) land
    // after it. A new tag at index i goes before the old tag i, and indexes refer to the old
    // positions because removals do not shift them.
    for (int i = 0; i <= tagTexts.size(); i++) {
      for (Pair<Integer, String> tag : tagsToAdd) {
        int index = Math.min(tag.first, tagTexts.size());
        if (index == i) newTags.add(tag.second);
      }
      // An old tag is dropped when its index is removed or when a tag added at the end documents
      // the same thing.
      if (i < tagTexts.size() && (tagsToRemove == null || !tagsToRemove.contains(i)) && !isReplacedBy(tagTexts.get(i), tagsToAdd)) {
        newTags.add(tagTexts.get(i));
      }
    }

    // The comment is rebuilt whole, as a multi-line comment in this fixed layout; the old line
    // breaks and indentation are not kept.
    StringBuilder text = new StringBuilder("/**\n");
    for (String line : descriptionLines) {
      text.append(" * ").append(line).append("\n");
    }
    for (String tag : newTags) {
      for (String line : ("@" + tag).split("\n")) {
        text.append(" * ").append(line).append("\n");
      }
    }
    text.append(" */");

    // A new comment goes before the anchor (the var statement, not the variable), where
    // findDocComment looks for it.
    PsiElement anchor = elementOrComment instanceof PsiComment ? elementOrComment : getCommentAnchor(elementOrComment);
    PsiComment newComment = JSPsiElementFactory.createJSDocComment(text.toString(), anchor);
    if (comment != null) {
      comment.replace(newComment);
    }
    else if (anchor.getParent() != null) {
      // Without a parent nothing is inserted. A line break follows the comment so the element
      // starts on its own line.
      PsiElement added = anchor.getParent().addBefore(newComment, anchor);
      anchor.getParent().addAfter(JSPsiElementFactory.createNewLine(anchor), added);
    }
  }

  /**
   * Whether a tag to add documents the same thing as the existing tag (same kind, same name).
   */
  private static boolean isReplacedBy(@NotNull String existingTag, @NotNull List<Pair<Integer, String>> tagsToAdd) {
    // The @ is put back so the stored tag text can be read as a tag.
    DocTag existing = getDocTag("@" + existingTag);
    if (existing == null) return false;
    for (Pair<Integer, String> tag : tagsToAdd) {
      // Only tags added at the end replace existing ones; a tag with an insertion index is always
      // added as a new tag.
      if (tag.first != Integer.MAX_VALUE) continue;
      DocTag added = getDocTag("@" + tag.second);
      // Names are compared exactly, and two missing names match, so a new "returns" replaces an
      // old @returns.
      if (added != null && added.type == existing.type &&
          (added.matchName == null ? existing.matchName == null : added.matchName.equals(existing.matchName))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the doc comment to be the comment of the target.
   */
  public static void moveJSDoc(@Nullable PsiComment docComment, @NotNull PsiElement target) {
    if (docComment == null || target.getParent() == null) return;
    PsiElement parent = target.getParent();
    // The copy is inserted first and the original is deleted after it, and a line break separates
    // the copy from the target.
    PsiElement added = parent.addBefore(docComment.copy(), target);
    parent.addAfter(JSPsiElementFactory.createNewLine(target), added);
    docComment.delete();
  }
}
