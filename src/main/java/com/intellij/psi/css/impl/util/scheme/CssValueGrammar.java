/*
 * Turns a value grammar string into a tree of Nodes. tokenize first splits the text into tokens,
 * then a recursive-descent parser walks them through a shared index. parseCombination handles "|",
 * "||" and "&&" from loosest to tightest, parseSequence handles juxtaposition, parseComponent
 * handles single terms and brackets, and parseMultipliers reads each component's suffix. A parser
 * instance is used once, by parse, which rejects leftover tokens. Malformed text throws
 * IllegalArgumentException, or NumberFormatException from a bad range.
 */
package com.intellij.psi.css.impl.util.scheme;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads value grammars written in the CSS value definition syntax: keywords, "&lt;type&gt;",
 * "&lt;'property'&gt;", "function()", "[ ]" groups, the combinators (juxtaposition, "&amp;&amp;",
 * "||", "|", in order of precedence) and the multipliers "?", "*", "+", "#", "{m}", "{m,n}", "{m,}".
 */
final class CssValueGrammar {
  /**
   * The first four are group kinds; their names must match CssGroupValue.Type for valueOf in the
   * descriptor factory.
   */
  enum Kind {
    OR, ANY, AND, ALL, KEYWORD, LITERAL, TYPE, PROPERTY, FUNCTION
  }

  /**
   * A node of a parsed grammar; a max occurrence of -1 means unbounded.
   */
  static final class Node {
    final Kind kind;
    final String name;
    final List<Node> children = new ArrayList<>();
    /**
     * By default a node occurs exactly once.
     */
    int minOccur = 1;
    int maxOccur = 1;
    boolean commaSeparated;

    Node(@NotNull Kind kind, @NotNull String name) {
      this.kind = kind;
      this.name = name;
    }

    /**
     * True when no multiplier was applied to the node.
     */
    boolean hasDefaultMultiplier() {
      return minOccur == 1 && maxOccur == 1 && !commaSeparated;
    }
  }

  private final List<String> myTokens;
  /**
   * Index of the next unread token; every parse method advances it.
   */
  private int myIndex;

  private CssValueGrammar(@NotNull List<String> tokens) {
    myTokens = tokens;
  }

  @NotNull
  static Node parse(@NotNull String text) {
    CssValueGrammar grammar = new CssValueGrammar(tokenize(text));
    Node result = grammar.parseCombination(0);
    // Tokens left over, such as the stray "]" in "a ]", mean the text is not a single grammar.
    if (grammar.myIndex < grammar.myTokens.size()) {
      throw new IllegalArgumentException("Unexpected '" + grammar.myTokens.get(grammar.myIndex) + "' in value grammar: " + text);
    }
    return result;
  }

  @NotNull
  private static List<String> tokenize(@NotNull String text) {
    List<String> tokens = new ArrayList<>();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      }
      else if (text.startsWith("||", i) || text.startsWith("&&", i)) {
        tokens.add(text.substring(i, i + 2));
        i += 2;
      }
      else if (c == '<') {
        // A "<...>" token keeps its brackets and quotes, so "<'width'>" is one token.
        int end = text.indexOf('>', i);
        if (end < 0) throw new IllegalArgumentException("Unclosed '<' in value grammar: " + text);
        tokens.add(text.substring(i, end + 1));
        i = end + 1;
      }
      else if (c == '{') {
        int end = text.indexOf('}', i);
        if (end < 0) throw new IllegalArgumentException("Unclosed '{' in value grammar: " + text);
        tokens.add(text.substring(i, end + 1));
        i = end + 1;
      }
      else if ("[]|,/?*+#".indexOf(c) >= 0) {
        tokens.add(String.valueOf(c));
        i++;
      }
      else {
        int end = i;
        // A name runs over letters, digits, '-' and '_'. It takes "()" only when the brackets
        // follow at once, so "rgb()" is one token.
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '-' || text.charAt(end) == '_')) {
          end++;
        }
        // Any other character, such as a lone "(", cannot start a token.
        if (end == i) throw new IllegalArgumentException("Unexpected '" + c + "' in value grammar: " + text);
        if (text.startsWith("()", end)) end += 2;
        tokens.add(text.substring(i, end));
        i = end;
      }
    }
    return tokens;
  }

  private static final String[] COMBINATORS = {"|", "||", "&&"};
  private static final Kind[] COMBINATOR_KINDS = {Kind.OR, Kind.ANY, Kind.AND};

  /**
   * Level 0 to 2 read "|", "||" and "&amp;&amp;" combinations; level 3 reads juxtaposed components.
   */
  @NotNull
  private Node parseCombination(int level) {
    // Each level parses the tighter level between its own operators. For example, "a b | c && d"
    // gives OR[ALL[a, b], AND[c, d]].
    if (level == COMBINATORS.length) return parseSequence();
    List<Node> items = new ArrayList<>();
    items.add(parseCombination(level + 1));
    while (COMBINATORS[level].equals(peek())) {
      myIndex++;
      items.add(parseCombination(level + 1));
    }
    // A single item is returned unwrapped, so no one-child groups are made.
    if (items.size() == 1) return items.get(0);
    Node group = new Node(COMBINATOR_KINDS[level], "");
    group.children.addAll(items);
    return group;
  }

  @NotNull
  private Node parseSequence() {
    List<Node> items = new ArrayList<>();
    // A sequence ends at "]", at a combinator or at the end; "," and "/" are ordinary components.
    while (myIndex < myTokens.size() && !isCombinationEnd(peek())) {
      items.add(parseComponent());
    }
    // For example "a | | b" or "[ ]".
    if (items.isEmpty()) throw new IllegalArgumentException("Empty value grammar component near " + myIndex);
    if (items.size() == 1) return items.get(0);
    Node group = new Node(Kind.ALL, "");
    group.children.addAll(items);
    return group;
  }

  private static boolean isCombinationEnd(@NotNull String token) {
    return token.equals("]") || token.equals("|") || token.equals("||") || token.equals("&&");
  }

  @NotNull
  private Node parseComponent() {
    String token = myTokens.get(myIndex++);
    Node node;
    if (token.equals("[")) {
      Node inner = parseCombination(0);
      if (!"]".equals(peek())) throw new IllegalArgumentException("Missing ']' in value grammar");
      myIndex++;
      // Plain brackets add nothing. If the inner node has its own multiplier, it is wrapped so
      // that an outer multiplier does not overwrite it. For example, "[ a+ ]?" gives ALL(?)[a+].
      if (inner.hasDefaultMultiplier()) {
        node = inner;
      }
      else {
        node = new Node(Kind.ALL, "");
        node.children.add(inner);
      }
    }
    else if (token.startsWith("<'")) {
      // Strips "<'" and "'>", leaving the property name.
      node = new Node(Kind.PROPERTY, token.substring(2, token.length() - 2));
    }
    else if (token.startsWith("<")) {
      node = new Node(Kind.TYPE, token.substring(1, token.length() - 1));
    }
    else if (token.equals(",") || token.equals("/")) {
      node = new Node(Kind.LITERAL, token);
    }
    else if (token.endsWith("()")) {
      node = new Node(Kind.FUNCTION, token.substring(0, token.length() - 2));
    }
    else {
      node = new Node(Kind.KEYWORD, token);
    }
    parseMultipliers(node);
    return node;
  }

  private void parseMultipliers(@NotNull Node node) {
    String token = peek();
    switch (token) {
      case "?":
        node.minOccur = 0;
        node.maxOccur = 1;
        myIndex++;
        return;
      case "*":
        node.minOccur = 0;
        node.maxOccur = -1;
        myIndex++;
        return;
      case "+":
        node.minOccur = 1;
        node.maxOccur = -1;
        myIndex++;
        return;
      case "#":
        node.commaSeparated = true;
        node.minOccur = 1;
        node.maxOccur = -1;
        myIndex++;
        // "#" may take a range, so "<x>#{2,4}" is comma-separated with 2 to 4 occurrences.
        if (peek().startsWith("{")) readRange(node);
        return;
      default:
        // Only one multiplier is read per component.
        if (token.startsWith("{")) readRange(node);
    }
  }

  private void readRange(@NotNull Node node) {
    String range = myTokens.get(myIndex++);
    String body = range.substring(1, range.length() - 1);
    int comma = body.indexOf(',');
    if (comma < 0) {
      // "{3}" gives min = max = 3, "{1,}" gives 1 to unbounded (-1), and "{1,4}" gives 1 to 4.
      node.minOccur = node.maxOccur = Integer.parseInt(body.trim());
    }
    else {
      node.minOccur = Integer.parseInt(body.substring(0, comma).trim());
      String max = body.substring(comma + 1).trim();
      node.maxOccur = StringUtil.isEmpty(max) ? -1 : Integer.parseInt(max);
    }
  }

  @NotNull
  private String peek() {
    // The empty string at the end lets callers compare tokens without bounds checks.
    return myIndex < myTokens.size() ? myTokens.get(myIndex) : "";
  }
}
