/*
 * Builds editor folding regions for JavaScript and TypeScript by walking the AST from the root.
 * Each node goes through one chain of checks that picks at most one ordinary fold kind, then its
 * children are visited. The fold kinds cover function bodies, blocks, object, array and XML
 * literals, object types, switch statements, case clauses, comments, imports and class-like
 * bodies. appendDescriptors returns the last node it consumed, so a merged run of line comments or
 * imports is skipped by the caller's sibling loop. Subclasses supply the settings through
 * getCodeFoldingSettings and may override the import token set and the placeholder texts.
 */
package com.intellij.lang.javascript.folding;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.folding.CustomFoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.types.JSClassElementTypeBase;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.javascript.types.TypeScriptModuleElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlChildRole;
import com.intellij.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public abstract class JavaScriptFoldingBuilderBase extends CustomFoldingBuilder {
  /**
   * Import folds start this many characters into the node, so the "import " keyword stays visible
   * in front of the placeholder.
   */
  private static final int IMPORT_OFFSET = "import ".length();
  /**
   * A source-map comment is folded from just after this prefix, so only the encoded payload is
   * hidden.
   */
  private static final String SOURCE_MAPS_PREFIX = "//# sourceMappingURL=data:application/json;base64,";
  /**
   * Token set used to merge runs of consecutive line comments into one fold.
   */
  private static final TokenSet COMMENTS = TokenSet.create(JSTokenTypes.END_OF_LINE_COMMENT);
  /**
   * Default import node types, read only through getImportTokenTypes so subclasses can change
   * them.
   */
  private static final TokenSet IMPORTS = TokenSet.create(ES6ElementTypes.IMPORT_DECLARATION, JSStubElementTypes.IMPORT_STATEMENT);

  @Override
  protected void buildLanguageFoldRegions(@NotNull List<FoldingDescriptor> descriptors,
                                          @NotNull PsiElement root,
                                          @NotNull Document document,
                                          boolean quick) {
    // The node returned for the root is not needed here; the call is made only to fill the
    // descriptor list.
    appendDescriptors(root.getNode(), document, descriptors);
  }

  /**
   * Returns the last node it handled: usually the node itself, but for a merged comment or import
   * run it is the last node of that run, and the caller resumes at that node's next sibling.
   * foldSmallBlock sits inside the branch conditions and can add one-line function folds itself,
   * so a true result from it means "handled or too small", not merely "skip".
   */
  protected ASTNode appendDescriptors(ASTNode node, Document document, List<? super FoldingDescriptor> descriptors) {
    ProgressManager.checkCanceled();
    IElementType type = node.getElementType();
    // A function body that is not small is folded with the collapse-methods setting as its
    // default. When foldSmallBlock returns true here, the next branch is skipped by its
    // isFunctionBlockBody check, so foldSmallBlock runs only once for the node.
    if (isFunctionBlockBody(node) && !foldSmallBlock(node, document, descriptors)) {
      boolean collapsedByDefault = getCodeFoldingSettings().isCollapseMethods();
      addDescriptorForRange(node, descriptors, node.getTextRange(), getBlockPlaceholderText(), collapsedByDefault);
    }
    else if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type) && !isFunctionBlockBody(node) && !foldSmallBlock(node, document, descriptors) ) {
      // Other blocks are never collapsed by default.
      addDescriptorForRange(node, descriptors, node.getTextRange(), getBlockPlaceholderText(), false);
    }
    else if (type ==JSStubElementTypes.OBJECT_LITERAL_EXPRESSION && !foldSmallBlock(node, document, descriptors)) {
      JSObjectLiteralExpression objectLiteralExpression = node.getPsi(JSObjectLiteralExpression.class);
      // The placeholder shows one chosen property, for example "{id: 5...}", falling back to the
      // plain block text when there is no PSI.
      String placeHolder = objectLiteralExpression == null ? getBlockPlaceholderText() : getObjectPlaceholderText(objectLiteralExpression);
      addDescriptorForRange(node, descriptors, node.getTextRange(), placeHolder, getCodeFoldingSettings().isCollapseObjectLiterals());
    } else if (type == JSElementTypes.ARRAY_LITERAL_EXPRESSION && !foldSmallBlock(node, document, descriptors)) {
      addDescriptorForRange(node, descriptors, node.getTextRange(), "[...]", getCodeFoldingSettings().isCollapseArrayLiterals());
    } else if (JSElementTypes.XML_LITERALS.contains(type) && !foldSmallBlock(node, document, descriptors)) {
      ASTNode child = XmlChildRole.START_TAG_NAME_FINDER.findChild(node);
      // For example, a literal whose start tag is div gets "<div/>", and one without a start tag
      // name gets "<xml/>".
      String placeHolder = "<" + (child != null ? child.getText() : "xml") + "/>";
      addDescriptorForRange(node, descriptors, node.getTextRange(), placeHolder, getCodeFoldingSettings().isCollapseXmlLiterals());
    } else if (type == TypeScriptElementTypes.OBJECT_TYPE && !foldSmallBlock(node, document, descriptors)) {
      addDescriptorForRange(node, descriptors, node.getTextRange(), "{...}", false);
    } else if (type == JSElementTypes.SWITCH_STATEMENT) {
      ASTNode lBrace = node.findChildByType(JSTokenTypes.LBRACE);
      ASTNode rBrace = node.findChildByType(JSTokenTypes.RBRACE);
      if (lBrace != null && rBrace != null) {
        // The range runs from the opening brace through the closing brace; with '{' at offset 10
        // and '}' at 40 it is 10..41, so the switch header stays visible.
        TextRange textRange = new TextRange(lBrace.getStartOffset(), rBrace.getStartOffset() + 1);
        // The end offset must lie inside the document and the braces must be on different lines,
        // otherwise nothing is folded.
        if (textRange.getEndOffset() < document.getTextLength()
            && document.getLineNumber(textRange.getStartOffset()) != document.getLineNumber(textRange.getEndOffset())) {
          addDescriptorForRange(node, descriptors, textRange, getBlockPlaceholderText(), false);
        }
      }
    } else if (type == JSElementTypes.CASE_CLAUSE) {
      ASTNode caseKeyword = node.findChildByType(JSTokenTypes.CASE_KEYWORD);
      ASTNode keyword = caseKeyword != null ? caseKeyword : node.findChildByType(JSTokenTypes.DEFAULT_KEYWORD);
      // The colon is searched after the case or default keyword, so a colon inside the case
      // expression is not taken as the label's end.
      ASTNode labelEnd = node.findChildByType(JSTokenTypes.COLON, keyword);
      if (labelEnd != null) {
        ASTNode bodyStart = labelEnd.getTreeNext();
        if (bodyStart != null) {
          // Folds everything after the label's colon up to the end of the clause, including the
          // whitespace right after the colon.
          addDescriptorForRange(node, descriptors,
                                new TextRange(bodyStart.getStartOffset(), node.getTextRange().getEndOffset()),
                                "...", false);
        }
      }
    } else if (type == JSTokenTypes.DOC_COMMENT) {
      addDescriptorForRange(node, descriptors, node.getTextRange(), docCommentPlaceholder(node),
                            getCodeFoldingSettings().isCollapseDocComments());
    } else if (type == JSTokenTypes.C_STYLE_COMMENT) {
      // A block comment is collapsed by default only when it is the file's header comment and the
      // file-header setting is on.
      addDescriptorForRange(node, descriptors, node.getTextRange(), cStyleCommentPlaceholder(node),
                            isCollapseFileHeaderComment(node));
    } else if (type == JSTokenTypes.END_OF_LINE_COMMENT) {
      // Consecutive line comments are merged into one fold; returning the last merged comment
      // makes the child loop continue after it.
      return collapseConsequentNodesOfSpecifiedType(node, descriptors, COMMENTS, endOfLineCommentPlaceholder(node),
                                                    isCollapseFileHeaderComment(node) || isSourceMapsComment(node));
    } else if (isImportNode(type)) {
      // Returns the last import of a merged run, or the node itself when no run was merged.
      return collapseImport(document, node, descriptors);
    } else if (type instanceof JSClassElementTypeBase || type ==JSStubElementTypes.PACKAGE_STATEMENT ||
               type == JSStubElementTypes.TYPESCRIPT_ENUM || type instanceof TypeScriptModuleElementType) {
        // Classes, packages, enums and TypeScript modules fold from their first '{' to the node's
        // end, so the declaration header stays visible.
        ASTNode lbrace = node.findChildByType(JSTokenTypes.LBRACE);
        if (lbrace != null) {
          addDescriptorForRange(node, descriptors,
                                new TextRange(lbrace.getStartOffset(), node.getTextRange().getEndOffset()),
                                 getBlockPlaceholderText(), false);
        }
      }

    if (type instanceof JSFileElementType) {
      node.getPsi().getFirstChild();
    }

    ASTNode child = node.getFirstChildNode();
    while (child != null) {
      IElementType iElementType = child.getElementType();
      // Binary and comma children are handled here rather than through the general recursion.
      if (iElementType == JSElementTypes.BINARY_EXPRESSION || iElementType == JSElementTypes.COMMA_EXPRESSION) {
        JSBinaryExpression expression = (JSBinaryExpression)child.getPsi();
        JSExpression lOperand = expression.getLOperand();
        // For operators flagged by JSSymbolUtil, a left-nested chain such as ((a + b) + c) + d is
        // unwound in a loop: d is visited, then c, and finally a + b is passed to
        // appendDescriptors. Recursion then grows with the chain only through the last call, not
        // once per operator.
        while (JSSymbolUtil.binaryOpTypeToAvoidRecursions(expression.getOperationSign()) &&
               lOperand instanceof JSBinaryExpression
          ) {
          JSExpression rOperand = expression.getROperand();
          ASTNode rOperandNode = rOperand != null ? rOperand.getNode(): null;
          if (rOperandNode != null) {
            appendDescriptors(rOperandNode, document, descriptors);
          }
          expression = (JSBinaryExpression)lOperand;
          lOperand = expression.getLOperand();
        }

        appendDescriptors(expression.getNode(), document, descriptors);
        // The child is advanced by its own next sibling because the chain walk above never
        // consumes a run of siblings.
        child = child.getTreeNext();
      }
      else {
        // Continues after the node returned by the recursive call, which may be the end of a
        // merged comment or import run.
        child = appendDescriptors(child, document, descriptors).getTreeNext();
      }
    }
    return node;
  }

  /**
   * Returns true when no ordinary block fold should be added. That happens when the range ends
   * past the document (a stale tree), starts and ends on one line, was folded as a one-line
   * function, is the body of a module-pattern call, or opens on the same line as its case clause.
   * The one-line check adds descriptors as a side effect.
   */
  private boolean foldSmallBlock(ASTNode node, Document document, List<? super FoldingDescriptor> descriptors) {
    TextRange textRange = node.getTextRange();

    return textRange.getEndOffset() > document.getTextLength() ||
           document.getLineNumber(textRange.getStartOffset()) == document.getLineNumber(textRange.getEndOffset()) ||
           tryFoldOneLineFunction(node, document, descriptors) || isModulePatternChild(node) ||
           blockStatementIsEntireSwitchClause(document, node);
  }

  /**
   * For a function body with at most one statement, adds a compact fold of the whole function in
   * place of a block fold and returns true. The global settings instance gates the feature, while
   * the subclass settings give the collapse default for empty bodies.
   */
  private boolean tryFoldOneLineFunction(@NotNull ASTNode node, @NotNull Document document, @NotNull List<? super FoldingDescriptor> descriptors) {
    if (!JSCodeFoldingSettings.getInstance().isCollapseOneLineFunctions()) {
      return false;
    }

    if (!isFunctionBlockBody(node)) {
      return false;
    }

    ASTNode nodeTreeParent = node.getTreeParent();
    JSFunction function = ObjectUtils.tryCast(nodeTreeParent.getPsi(), JSFunction.class);
    if (function == null) {
      return false;
    }

    JSBlockStatement body = function.getBlock();
    if (body == null) {
      return false;
    }

    JSSourceElement[] statements = body.getStatementListItems();
    if (statements.length > 1) {
      return false;
    }

    ASTNode left = body.getNode().findChildByType(JSTokenTypes.LBRACE);
    ASTNode right = body.getNode().findChildByType(JSTokenTypes.RBRACE);
    if (left == null || right == null) {
      return false;
    }

    // Only non-arrow function expressions get a synthesized header text; other functions keep
    // their own text up to the body and fold from there.
    boolean showAsAnonymous = function instanceof JSFunctionExpression && !function.isArrowFunction();
    TextRange functionRange = function.getTextRange();
    int leftStart;
    String functionLeftText;

    if (showAsAnonymous) {
      leftStart = functionRange.getStartOffset();
      functionLeftText = getFunctionLeftText(function);
    } else {
      // The left fold starts right after the last non-whitespace, non-comment element before the
      // body, for example the ')' of the parameter list.
      PsiElement nonSpaceBeforeLeft = PsiTreeUtil.skipWhitespacesAndCommentsBackward(body);
      leftStart = nonSpaceBeforeLeft != null ? nonSpaceBeforeLeft.getTextRange().getEndOffset() : left.getTextRange().getStartOffset();
      functionLeftText = " { ";
    }
    int rightEnd = functionRange.getEndOffset();

    // Fold function() {};
    if (statements.length == 0) {
      // An empty body is folded only if its braces are at most two lines apart.
      if (!linesAreClose(document, left.getTextRange().getEndOffset(), right.getTextRange().getStartOffset(), 2)) {
        return false;
      }

      FoldingGroup group = FoldingGroup.newGroup("empty-one-liner");
      // Example: an anonymous function with no parameters has header text "() => { ", which gives
      // the placeholder "() => {}".
      String text = StringUtil.trimTrailing(functionLeftText) + "}";
      // The empty-body fold is attached to the function node and covers it from leftStart to the
      // function's end.
      descriptors.add(new FoldingDescriptor(nodeTreeParent, new TextRange(leftStart, rightEnd), group, text,
                                            getCodeFoldingSettings().isCollapseOneLineFunctions(),
                                            Collections.emptySet()));
      return true;
    }

    JSSourceElement statement = statements[0];
    if (statement == null) return false;

    TextRange stRange = statement.getTextRange();
    // The single statement must fit on one line, start at most one line after '{' and end at most
    // one line before '}'.
    if (!linesAreClose(document, stRange.getStartOffset(), stRange.getEndOffset(), 0)) {
      return false;
    }

    if (!linesAreClose(document, left.getTextRange().getEndOffset(), stRange.getStartOffset(), 1)) {
      return false;
    }

    if (!linesAreClose(document, stRange.getEndOffset(), right.getTextRange().getEndOffset(), 1)) {
      return false;
    }

    int leftEnd = stRange.getStartOffset();
    int rightStart = stRange.getEndOffset();
    // Each of the two folded pieces must be longer than one character, otherwise there is no line
    // break or indentation to hide.
    if (leftEnd <= leftStart + 1 || rightEnd <= rightStart + 1) {
      return false;
    }

    // The two descriptors share a group, so they expand and collapse together and leave the
    // statement visible between " { " and " }". They are always collapsed by default.
    FoldingGroup group = FoldingGroup.newGroup("one-liner");
    descriptors.add(new FoldingDescriptor(left, new TextRange(leftStart, leftEnd), group, functionLeftText, true, Collections.emptySet()));
    descriptors.add(new FoldingDescriptor(right, new TextRange(rightStart, rightEnd), group, " }", true, Collections.emptySet()));

    return true;
  }

  /**
   * Builds a header such as "x => { " for one unnamed parameter, "(a, b) => { " for two, or "get
   * name() { " for a named getter. A name is used only for functions that are not function
   * expressions, and a missing name selects the arrow suffix; null and blank parts are dropped and
   * a trailing space is appended.
   */
  private static String getFunctionLeftText(@NotNull JSFunction function) {
    int length = function.getParameters().length;
    String name = function instanceof JSFunctionExpression ? null : function.getName();
    String parameters;
    if (length > 0) {
      boolean wrap = length != 1 || !StringUtil.isEmptyOrSpaces(name);
      parameters = Arrays.stream(function.getParameters()).map(p -> p.getName()).collect(Collectors.joining(", ", wrap ? "(" : "", wrap ? ")" : ""));
    } else {
      parameters = "()";
    }

    JSAttributeList attributes = function.getAttributeList();
    String attributesText = attributes == null ? null : StringUtil.notNullize(attributes.getText()) + " ";

    return Stream.of(
        attributesText,
        function.isGetProperty() ? "get " : (function.isSetProperty() ? "set " : ""),
        function.isGenerator() ? "*" : "",
        name,
        parameters,
        name == null ? " => {" : " {"
      ).filter(m -> !StringUtil.isEmptyOrSpaces(m))
      .collect(Collectors.joining("", "", " "));
  }

  private static boolean linesAreClose(@NotNull Document document, int off1, int off2, int maxDiff) {
    int ln1 = document.getLineNumber(off1);
    int ln2 = document.getLineNumber(off2);

    return Math.abs(ln1 - ln2) <= maxDiff;
  }

  /**
   * Matches a block that begins on the same line as its case clause, such as "case 1: {", whose
   * content the case clause fold already covers.
   */
  private static boolean blockStatementIsEntireSwitchClause(Document document, ASTNode node) {
    ASTNode parent = node.getTreeParent();
    return node.getElementType() == JSElementTypes.BLOCK_STATEMENT && parent.getElementType() == JSElementTypes.CASE_CLAUSE
           && document.getLineNumber(node.getStartOffset()) == document.getLineNumber(parent.getStartOffset());
  }

  /**
   * Detects the body of a parenthesized function expression that is called directly, as in
   * (function () { ... })(), and checks whether the enclosing statement is a module pattern.
   */
  private static boolean isModulePatternChild(final ASTNode node) {
    PsiElement parent = node.getTreeParent().getPsi();
    if (parent instanceof JSFunctionExpression) {
      parent = parent.getParent();
      if (parent instanceof JSParenthesizedExpression) {
        PsiElement currentParent = parent;
        parent = parent.getParent();

        if (parent instanceof JSCallExpression &&
            ((JSCallExpression)parent).getMethodExpression() == currentParent) {
          return isModulePattern(PsiTreeUtil.getParentOfType(parent, JSStatement.class));
        }
      }
    }
    return false;
  }

  /**
   * True only for a top-level statement with no JSElement siblings before or after it; siblings
   * that are not JSElement instances are skipped.
   */
  private static boolean isModulePattern(PsiElement element) {
    if (element != null && element.getParent() instanceof JSFile) {
      PsiElement sibling = element.getNextSibling();

      while (sibling != null && !(sibling instanceof JSElement)) {
        sibling = sibling.getNextSibling();
      }

      if (sibling != null) return false;

      sibling = element.getPrevSibling();

      while (sibling != null && !(sibling instanceof JSElement)) {
        sibling = sibling.getPrevSibling();
      }

      return sibling == null;
    }
    return false;
  }

  private void addDescriptorForRange(@NotNull ASTNode node, @NotNull List<? super FoldingDescriptor> descriptors, @NotNull TextRange range,
                                     @NotNull String placeHolder, boolean collapsedByDefault) {
    // Ranges of length 0 or 1 are dropped because there is nothing to hide.
    if (range.getLength() > 1) {
      FoldingDescriptor descriptor =
        new FoldingDescriptor(node, range, null, placeHolder, collapsedByDefault, Collections.emptySet());
      // Only import folds are marked as removable while collapsed.
      descriptor.setCanBeRemovedWhenCollapsed(isImportNode(node.getElementType()));
      descriptors.add(descriptor);
    }
  }

  /**
   * First tries to merge a run of imports. If that adds nothing, a single multi-line ES6 import is
   * folded after its keyword, so "import {\n a,\n b\n} from 'x';" shows as "import ...".
   */
  private ASTNode collapseImport(@NotNull Document document, @NotNull ASTNode node, @NotNull List<? super FoldingDescriptor> descriptors) {
    int sizeBeforeCollapse = descriptors.size();
    String placeHolder = "...";
    ASTNode nodeResult = collapseConsequentNodesOfSpecifiedType(node, descriptors, getImportTokenTypes(), placeHolder,
                                                          getCodeFoldingSettings().isCollapseImports());
    // A changed list size is the only sign that a merged fold was added; a run that held a custom
    // region marker adds nothing and falls through to the single-import path.
    if (descriptors.size() != sizeBeforeCollapse) {
      return nodeResult; // we actually placed a descriptor
    }
    else {
      if (isMultiline(document, node)) {
        TextRange nodeRange = node.getTextRange();
        addDescriptorForRange(node, descriptors, new TextRange(nodeRange.getStartOffset() + IMPORT_OFFSET, nodeRange.getEndOffset()),
                              placeHolder, getCodeFoldingSettings().isCollapseImports());
      }
      return node;
    }
  }

  protected TokenSet getImportTokenTypes() {
    return IMPORTS;
  }

  /**
   * Only ES6 import declarations can count as multi-line; others always return false.
   */
  private static boolean isMultiline(Document document, ASTNode node) {
    if (!isMultilineNodeType(node)) {
      return false;
    }
    TextRange nodeRange = node.getTextRange();
    int startNumber = document.getLineNumber(nodeRange.getStartOffset());
    int endNumber = document.getLineNumber(nodeRange.getEndOffset());
    return (endNumber - startNumber > 0);
  }

  private static boolean isMultilineNodeType(ASTNode node) {
    return ES6ElementTypes.IMPORT_DECLARATION == node.getElementType();
  }

  /**
   * Extends from startNode over following siblings that match tokens and are separated from it
   * only by whitespace, then folds the whole run. It returns the last matched node, or startNode
   * when nothing was merged.
   */
  @NotNull
  private ASTNode collapseConsequentNodesOfSpecifiedType(@NotNull ASTNode startNode,
                                                         @NotNull List<? super FoldingDescriptor> descriptors,
                                                         @NotNull TokenSet tokens,
                                                         @NotNull String placeHolder,
                                                         boolean collapsedBD) {
    PsiElement endElement = startNode.getPsi();
    PsiElement current = endElement.getNextSibling();

    // A run of line comments ends at a blank line; import runs do not stop there.
    boolean stopAtFirstNontrivialLine = startNode.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT;
    boolean containsCustomRegionMarker = isCustomRegionElement(endElement);

    while (current instanceof PsiWhiteSpace) {
      if (stopAtFirstNontrivialLine) {
        String text = current.getText();
        // Whitespace that starts with a newline and contains a second one, such as "\n\n  ", marks
        // a blank line.
        if (text.startsWith("\n") && text.indexOf('\n', 1) > 0) {
          break;
        }
      }
      current = current.getNextSibling();
      // A non-matching node after whitespace stops the loop because it is not whitespace; the node
      // is not added to the run.
      if (current != null && tokens.contains(current.getNode().getElementType())) {
        endElement = current;
        containsCustomRegionMarker |= isCustomRegionElement(endElement);
        current = current.getNextSibling();
      }
    }

    boolean sourceMaps = isSourceMapsComment(startNode);
    // A lone node is not folded, except a source-map comment, which is folded even by itself.
    if (startNode.getPsi() == endElement && !sourceMaps) {
      return startNode;
    }

    int adjustmentOffset = 0;
    if (isImportNode(startNode.getElementType())) {
      adjustmentOffset = IMPORT_OFFSET;
    } else if (sourceMaps) {
      adjustmentOffset = SOURCE_MAPS_PREFIX.length();
    }
    // Runs from the start of the first node, moved past "import " or the source-map prefix where
    // that applies, to the end of the last matched node.
    TextRange rangeToFold = new TextRange(startNode.getStartOffset() + adjustmentOffset,
                                          endElement.getNode().getStartOffset() + endElement.getTextLength());

    // When any merged element is a custom region marker, no descriptor is added and the region
    // markers are left to the base class's custom folding.
    if (!containsCustomRegionMarker) {
      addDescriptorForRange(startNode, descriptors, rangeToFold, placeHolder, collapsedBD);
    }
    return endElement.getNode();
  }

  private boolean isImportNode(@NotNull IElementType type) {
    return getImportTokenTypes().contains(type);
  }

  private static boolean isSourceMapsComment(@NotNull ASTNode element) {
    return element.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT
           && StringUtil.startsWith(element.getChars(),SOURCE_MAPS_PREFIX);
  }

  @Override
  protected String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
    // Placeholders are always set on the descriptors built here, so no per-node text is needed.
    return null;
  }

  @NotNull
  private static String endOfLineCommentPlaceholder(@NotNull ASTNode node) {
    if (isSourceMapsComment(node)) {
      return "...";
    }

    // Steps from a comment over the whitespace that follows it to the next node; a comment is
    // examined only when whitespace containing a newline follows it, otherwise "//..." is
    // returned.
    for (ASTNode treeNext = node.getTreeNext(); isNewLine(treeNext); treeNext = node == null ? null : node.getTreeNext()) {
      String text = node.getText();

      if (text.startsWith("//")) {
        text = text.substring(2).trim();
        if (text.length() > 1) {
          return "// " + (text.length() > MAX_COMMENT_TEXT_LEFT ? text.substring(0, MAX_COMMENT_TEXT_LEFT) : text) + "...";
        }
      }
      node = treeNext.getTreeNext();
    }

    return "//...";
  }

  @NotNull
  private static String cStyleCommentPlaceholder(@NotNull ASTNode node) {
    ASTNode treePrev = node.getTreePrev();
    ASTNode treeNext = node.getTreeNext();
    if ((treePrev != null && !isNewLine(treePrev)) ||
        (treeNext != null && !isNewLine(treeNext))) {
      return "/*...*/";
    }
    String text = node.getText();
    if (text.startsWith("/*") && text.endsWith("*/") && text.length() >= 4) {
      text = text.substring(2, text.length() - 2);
      String[] parts = text.split("[\r\n]");
      for (String part : parts) {
        part = StringUtil.trimLeading(part.trim(), '*');
        if (part.length() > 1) {
          if (part.length() > MAX_COMMENT_TEXT_LEFT) part = part.substring(0, MAX_COMMENT_TEXT_LEFT);
          return "/* " + part + "...*/";
        }
      }
    }

    return "/*...*/";
  }

  @NotNull
  private static String docCommentPlaceholder(@NotNull ASTNode node) {
    String text = node.getText();

    StringTokenizer tokenizer = new StringTokenizer(text, "\n\r");
    String firstLine = "";
    boolean firstToken = true;
    while (tokenizer.hasMoreTokens()) {
      ProgressManager.checkCanceled();
      String candidate = tokenizer.nextToken();
      Matcher matcher = DOC_COMMENT_CONTENT.matcher(candidate);
      if (matcher.matches()) {
        // Group 1 keeps the whitespace between the stars and the text, and group 2 is the text
        // without trailing stars or slash.
        String content = matcher.group(2);
        if (!StringUtil.isEmpty(content)) {
          firstLine = matcher.group(1) + content + " ";
          break;
        }
      }
      // Set on every line that had no content, so it stays true only when the first line held the
      // content.
      firstToken = false;
    }

    if (firstToken) {
      Matcher matcher = DOC_TYPE_COMMENT.matcher(firstLine);
      if (matcher.matches()) {
        String typeString = matcher.group(1);
        if (StringUtil.isEmpty(typeString)) {
          typeString = matcher.group(2);
        }
        if (!StringUtil.isEmpty(typeString)) {
          return "/*" + typeString + "*/";
        }
      }
      return "/**...*/";
    }
    return "/**" + firstLine + "...*/";
  }

  @SuppressWarnings("RegExpRedundantEscape")
  private final static Pattern DOC_COMMENT_CONTENT = Pattern.compile("^\\s*/?\\**(\\s*)(.*?)\\s*\\**/?$");
  private final static Pattern DOC_TYPE_COMMENT =
    Pattern.compile("\\s*@type\\s+(?:((?:[.#~])?(?:(?:module:|event:|external:)(?:[^.~#\\s:(){}\\[\\]<>?!='\",|&*@`\\p{C}]+|" +
                    "\"(?:[^\"\\\\]|\\\\.)+\"|'(?:[^'\\\\]|\\\\.)+')|[^.~#\\s:(){}\\[\\]<>?!='\",|&*@`\\p{C}]+)" +
                    "(?:[.#~](?:module:|event:|external:)?" +
                    "(?:[^.~#\\s:(){}\\[\\]<>?!='\",|&*@`\\p{C}]+|\"(?:[^\"\\\\]|\\\\.)+\"|" +
                    "'(?:[^'\\\\]|\\\\.)+'))*(?:[.#~])?)|\\{(.+)}) ");

  /**
   * Maximum number of comment characters shown in a placeholder.
   */
  private static final int MAX_COMMENT_TEXT_LEFT = 50;

  private static boolean isNewLine(ASTNode treePrev) {
    return treePrev instanceof PsiWhiteSpace && treePrev.getText().contains("\n");
  }

  /**
   * Default block placeholder, which subclasses may override.
   */
  protected String getBlockPlaceholderText() {
    return "{...}";
  }

  /**
   * Picks a property whose value is a reference expression or a literal; plain names need a quoted
   * literal, while "id" or "name" accept any literal, take priority and stop the search. For
   * {type: 'x', id: 5} the first candidate is type, which id then replaces, giving "{id: 5...}".
   */
  private String getObjectPlaceholderText(@NotNull JSObjectLiteralExpression node) {
      JSProperty[] properties = node.getProperties();
      JSProperty candidate = null;
      for (JSProperty property : properties) {
        String name = property.getName();
        boolean isId = "id".equals(name) || "name".equals(name);
        JSExpression value = property.getValue();
        if (JSSymbolUtil.isAccurateReferenceExpression(value) ||
            (value instanceof JSLiteralExpression && (isId || ((JSLiteralExpression)value).isQuotedLiteral()))) {
          if (candidate == null || isId) {
            candidate = property;
          }

          if (isId) {
            break;
          }
        }
      }

      if (candidate != null) {
        PsiElement nameElement = candidate.getNameIdentifier();
        JSExpression valueElement = candidate.getValue();
        return getFoldedTestByProperty(
          nameElement != null ? nameElement.getText() : "",
          valueElement != null ? valueElement.getText() : "");
      }
      return getBlockPlaceholderText();
  }

  @NotNull
  protected String getFoldedTestByProperty(String nameText, String valueText) {
    return "{" + nameText + ": " + valueText + "...}";
  }

  /**
   * Source of all collapse-by-default flags except the global one-line-function switch.
   */
  protected abstract JSCodeFoldingSettings getCodeFoldingSettings();

  private boolean isCollapseFileHeaderComment(@NotNull ASTNode node) {
    ASTNode parentNode = node.getTreeParent();
    IElementType parentType = parentNode != null ? parentNode.getElementType() : null;
    // Only a comment that is the first child of the file node counts as a file header.
    if (parentType instanceof JSFileElementType && node.getTreePrev() == null && node.getPsi() instanceof PsiComment) {
      return getCodeFoldingSettings().isCollapseFileHeaders();
    }

    return false;
  }

  @Override
  protected boolean isRegionCollapsedByDefault(@NotNull ASTNode node) {
    return false;
  }

  /**
   * True for a block whose parent node is any kind of function, including TypeScript functions.
   */
  private static boolean isFunctionBlockBody(@NotNull ASTNode node) {
    if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(node.getElementType())) {
      ASTNode parent = node.getTreeParent();

      return parent != null && isFunction(parent.getElementType());
    }
    return false;
  }

  private static boolean isFunction(IElementType type) {
    return JSElementTypes.FUNCTION_DECLARATIONS.contains(type) ||
           JSElementTypes.FUNCTION_EXPRESSIONS.contains(type) ||
           JSStubElementTypes.TYPESCRIPT_FUNCTION.equals(type) ||
           JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION.equals(type);
  }

  @Override
  protected final boolean isCustomFoldingCandidate(@NotNull ASTNode node) {
    // Accepts any line comment, or any other comment that contains no line break.
    return node.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT || 
           node.getPsi() instanceof PsiComment && !node.textContains('\n');
  }

  @Override
  protected final boolean isCustomFoldingRoot(@NotNull ASTNode node) {
    IElementType nodeType = node.getElementType();

    return nodeType == JSFileElementTypes.FILE ||
           JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(nodeType) ||
           JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(nodeType);
  }
}
