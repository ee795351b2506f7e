// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.impl;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ITokenTypeRemapper;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.CharTableImpl;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.impl.source.tree.PsiErrorElementImpl;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.CharTable;
import com.intellij.util.diff.FlyweightCapableTreeStructure;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The builder: the whole text is lexed first; the parser then walks the tokens that are not white
 * space or comments, and marks nodes. The marks are kept in order in one list of starts and ends.
 * When the tree is built, every node edge is moved among the white space and comments next to it
 * by its edge binders, and the tokens are put between the edges.
 */
public class PsiBuilderImpl extends UserDataHolderBase implements PsiBuilder {
  private final Project myProject;
  private final CharSequence myText;
  private final TokenSet myWhitespaces;
  private final TokenSet myComments;
  private final CharTable myCharTable = new CharTableImpl();

  private int[] myLexStarts;
  private IElementType[] myLexTypes;
  private int myLexemeCount;
  private int myCurrentLexeme;

  private final List<Production> myProduction = new ArrayList<>();
  private ITokenTypeRemapper myRemapper;
  private ASTNode myTreeBuilt;

  public PsiBuilderImpl(@Nullable Project project, @Nullable ParserDefinition parserDefinition, @NotNull Lexer lexer, @NotNull CharSequence text) {
    myProject = project;
    myText = text;
    myWhitespaces = parserDefinition != null ? parserDefinition.getWhitespaceTokens() : TokenSet.create(TokenType.WHITE_SPACE);
    myComments = parserDefinition != null ? parserDefinition.getCommentTokens() : TokenSet.EMPTY;
    cacheLexemes(lexer);
  }

  private void cacheLexemes(@NotNull Lexer lexer) {
    int capacity = Math.max(16, myText.length() / 4);
    myLexStarts = new int[capacity + 1];
    myLexTypes = new IElementType[capacity];
    lexer.start(myText, 0, myText.length(), 0);
    int count = 0;
    int lastStart = -1;
    int sameStartCount = 0;
    IElementType type;
    while ((type = lexer.getTokenType()) != null) {
      int start = lexer.getTokenStart();
      if (start == lastStart) {
        if (++sameStartCount > 100) break;
      }
      else {
        sameStartCount = 0;
        lastStart = start;
      }
      if (count >= myLexTypes.length) {
        myLexTypes = Arrays.copyOf(myLexTypes, count * 2);
        myLexStarts = Arrays.copyOf(myLexStarts, count * 2 + 1);
      }
      myLexStarts[count] = start;
      myLexTypes[count] = type;
      count++;
      lexer.advance();
    }
    myLexStarts[count] = myText.length();
    myLexemeCount = count;
    if (count > 0) myLexStarts[0] = 0;
  }

  private boolean isHidden(@Nullable IElementType type) {
    return type != null && (myWhitespaces.contains(type) || myComments.contains(type));
  }

  private boolean isHidden(int lexeme) {
    return isHidden(myLexTypes[lexeme]);
  }

  private void skipWhitespace() {
    while (myCurrentLexeme < myLexemeCount && isHidden(myCurrentLexeme)) {
      myCurrentLexeme++;
    }
  }

  @Nullable
  public Project getProject() {
    return myProject;
  }

  @Override
  @NotNull
  public CharSequence getOriginalText() {
    return myText;
  }

  @Override
  public void remapCurrentToken(IElementType type) {
    skipWhitespace();
    if (myCurrentLexeme < myLexemeCount) myLexTypes[myCurrentLexeme] = type;
  }

  @Override
  public void setTokenTypeRemapper(@Nullable ITokenTypeRemapper remapper) {
    myRemapper = remapper;
    if (remapper == null) return;
    for (int i = myCurrentLexeme; i < myLexemeCount; i++) {
      myLexTypes[i] = remapper.filter(myLexTypes[i], myLexStarts[i], myLexStarts[i + 1], myText);
    }
  }

  @Override
  @Nullable
  public IElementType getTokenType() {
    skipWhitespace();
    return myCurrentLexeme < myLexemeCount ? myLexTypes[myCurrentLexeme] : null;
  }

  @Override
  @Nullable
  public String getTokenText() {
    skipWhitespace();
    if (myCurrentLexeme >= myLexemeCount) return null;
    return myText.subSequence(myLexStarts[myCurrentLexeme], myLexStarts[myCurrentLexeme + 1]).toString();
  }

  @Override
  public int getCurrentOffset() {
    skipWhitespace();
    return myLexStarts[Math.min(myCurrentLexeme, myLexemeCount)];
  }

  @Override
  public void advanceLexer() {
    if (eof()) return;
    myCurrentLexeme++;
  }

  @Override
  @Nullable
  public IElementType lookAhead(int steps) {
    skipWhitespace();
    int lexeme = myCurrentLexeme;
    while (steps > 0 && lexeme < myLexemeCount) {
      lexeme++;
      while (lexeme < myLexemeCount && isHidden(lexeme)) lexeme++;
      steps--;
    }
    return lexeme < myLexemeCount ? myLexTypes[lexeme] : null;
  }

  @Override
  @Nullable
  public IElementType rawLookup(int steps) {
    int lexeme = myCurrentLexeme + steps;
    return lexeme >= 0 && lexeme < myLexemeCount ? myLexTypes[lexeme] : null;
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    int lexeme = myCurrentLexeme + steps;
    if (lexeme < 0) return -1;
    return myLexStarts[Math.min(lexeme, myLexemeCount)];
  }

  @Override
  public boolean eof() {
    skipWhitespace();
    return myCurrentLexeme >= myLexemeCount;
  }

  @Override
  @NotNull
  public Marker mark() {
    StartMarker marker = new StartMarker(myCurrentLexeme);
    myProduction.add(marker);
    return marker;
  }

  @Override
  public void error(String messageText) {
    // The platform's builder adds nothing when the last production is already an error at the
    // current token, so repeated errors at one place become one; this stub marks a new empty error
    // element on every call.
    mark().error(messageText);
  }

  @Override
  @Nullable
  public LighterASTNode getLatestDoneMarker() {
    for (int i = myProduction.size() - 1; i >= 0; i--) {
      Production production = myProduction.get(i);
      if (production instanceof DoneMarker) return ((DoneMarker)production).myStart;
    }
    return null;
  }

  private int indexOf(@NotNull Production production) {
    for (int i = myProduction.size() - 1; i >= 0; i--) {
      if (myProduction.get(i) == production) return i;
    }
    return -1;
  }

  // --- markers

  private abstract static class Production {
  }

  private final class StartMarker extends Production implements Marker, LighterASTNode {
    private int myLexemeIndex;
    private IElementType myType;
    private DoneMarker myDoneMarker;
    private String myErrorMessage;
    private boolean myCollapsed;
    private WhitespacesAndCommentsBinder myLeftBinder = WhitespacesBinders.DEFAULT_LEFT_BINDER;
    private WhitespacesAndCommentsBinder myRightBinder = WhitespacesBinders.DEFAULT_RIGHT_BINDER;

    StartMarker(int lexemeIndex) {
      myLexemeIndex = lexemeIndex;
    }

    @Override
    @NotNull
    public Marker precede() {
      int index = indexOf(this);
      if (index < 0) throw new IllegalStateException("Marker is not in the builder any more");
      StartMarker marker = new StartMarker(myLexemeIndex);
      myProduction.add(index, marker);
      return marker;
    }

    @Override
    public void drop() {
      int index = indexOf(this);
      if (index >= 0) myProduction.remove(index);
      if (myDoneMarker != null) {
        int doneIndex = indexOf(myDoneMarker);
        if (doneIndex >= 0) myProduction.remove(doneIndex);
        myDoneMarker = null;
      }
    }

    @Override
    public void rollbackTo() {
      int index = indexOf(this);
      if (index < 0) throw new IllegalStateException("Marker is not in the builder any more");
      myCurrentLexeme = myLexemeIndex;
      myProduction.subList(index, myProduction.size()).clear();
    }

    @Override
    public void done(@NotNull IElementType type) {
      finish(type, new DoneMarker(this, myCurrentLexeme), myProduction.size());
    }

    @Override
    public void collapse(@NotNull IElementType type) {
      done(type);
      myCollapsed = true;
    }

    @Override
    public void doneBefore(@NotNull IElementType type, @NotNull Marker before) {
      StartMarker beforeMarker = (StartMarker)before;
      int index = indexOf(beforeMarker);
      if (index < 0) throw new IllegalStateException("Marker is not in the builder any more");
      finish(type, new DoneMarker(this, beforeMarker.myLexemeIndex), index);
    }

    @Override
    public void doneBefore(@NotNull IElementType type, @NotNull Marker before, String errorMessage) {
      StartMarker beforeMarker = (StartMarker)before;
      int index = indexOf(beforeMarker);
      if (index < 0) throw new IllegalStateException("Marker is not in the builder any more");
      StartMarker error = new StartMarker(beforeMarker.myLexemeIndex);
      myProduction.add(index, error);
      error.finish(TokenType.ERROR_ELEMENT, new DoneMarker(error, beforeMarker.myLexemeIndex), index + 1);
      error.myErrorMessage = errorMessage;
      doneBefore(type, error);
    }

    @Override
    public void error(String message) {
      done(TokenType.ERROR_ELEMENT);
      myErrorMessage = message;
    }

    @Override
    public void errorBefore(String message, @NotNull Marker before) {
      doneBefore(TokenType.ERROR_ELEMENT, before);
      myErrorMessage = message;
    }

    @Override
    public void setCustomEdgeTokenBinders(@Nullable WhitespacesAndCommentsBinder left, @Nullable WhitespacesAndCommentsBinder right) {
      if (left != null) myLeftBinder = left;
      if (right != null) myRightBinder = right;
    }

    private void finish(@NotNull IElementType type, @NotNull DoneMarker doneMarker, int index) {
      if (myDoneMarker != null) throw new IllegalStateException("Marker is already done: " + myType);
      myType = type;
      myDoneMarker = doneMarker;
      myProduction.add(index, doneMarker);
    }

    @Override
    public IElementType getTokenType() {
      return myType;
    }

    @Override
    public int getStartOffset() {
      return myLexStarts[Math.min(myLexemeIndex, myLexemeCount)];
    }

    @Override
    public int getEndOffset() {
      return myDoneMarker == null ? getStartOffset() : myLexStarts[Math.min(myDoneMarker.myLexemeIndex, myLexemeCount)];
    }

    @Override
    public String toString() {
      return "Marker(" + myType + ")";
    }
  }

  private static final class DoneMarker extends Production {
    private final StartMarker myStart;
    private final int myLexemeIndex;

    DoneMarker(@NotNull StartMarker start, int lexemeIndex) {
      myStart = start;
      myLexemeIndex = lexemeIndex;
    }
  }

  // --- tree building

  @Override
  @NotNull
  public ASTNode getTreeBuilt() {
    if (myTreeBuilt == null) {
      myTreeBuilt = buildTree();
    }
    return myTreeBuilt;
  }

  @Override
  @NotNull
  public FlyweightCapableTreeStructure<LighterASTNode> getLightTree() {
    // The platform's builder reads its light tree straight from the markers without making AST
    // nodes; this stub builds (and caches) the full AST through getTreeBuilt first and wraps each
    // node as it is visited.
    return new LightTree(getTreeBuilt());
  }

  @NotNull
  private ASTNode buildTree() {
    int size = myProduction.size();
    for (Production production : myProduction) {
      if (production instanceof StartMarker && ((StartMarker)production).myDoneMarker == null) {
        throw new IllegalStateException("Unbalanced tree: a marker is not done: " + production);
      }
    }
    if (size == 0) throw new IllegalStateException("Parser produced no markers. Text:\n" + myText);

    int[] edges = new int[size];
    int last = 0;
    StartMarker root = (StartMarker)myProduction.get(0);
    boolean rootCoversAll = myProduction.get(size - 1) == root.myDoneMarker;
    for (int i = 0; i < size; i++) {
      Production production = myProduction.get(i);
      int edge;
      if (rootCoversAll && i == 0) {
        edge = 0;
      }
      else if (rootCoversAll && i == size - 1) {
        edge = myLexemeCount;
      }
      else if (production instanceof StartMarker) {
        StartMarker marker = (StartMarker)production;
        edge = isEmpty(marker) ? emptyEdge(marker, marker.myLeftBinder) : leftEdge(marker);
      }
      else {
        StartMarker marker = ((DoneMarker)production).myStart;
        edge = isEmpty(marker) ? Math.max(emptyEdge(marker, marker.myRightBinder), edgeOf(marker, edges, i)) : rightEdge(marker);
      }
      edge = Math.max(edge, last);
      edges[i] = edge;
      last = edge;
    }

    CompositeElement holder = new CompositeElement(TokenType.DUMMY_HOLDER);
    List<CompositeElement> stack = new ArrayList<>();
    stack.add(holder);
    int lexeme = 0;
    for (int i = 0; i < size; i++) {
      Production production = myProduction.get(i);
      int edge = edges[i];
      CompositeElement top = stack.get(stack.size() - 1);
      lexeme = insertLeaves(top, lexeme, edge);
      if (production instanceof StartMarker) {
        StartMarker marker = (StartMarker)production;
        if (marker.myCollapsed || marker.myType instanceof ILazyParseableElementTypeBase && marker.myType != root.myType) {
          int doneIndex = indexOfFrom(marker.myDoneMarker, i);
          int end = edges[doneIndex];
          top.rawAddChildren(createTokenNode(marker.myType, edge, end));
          lexeme = end;
          i = doneIndex;
          continue;
        }
        CompositeElement node = createComposite(marker);
        top.rawAddChildren(node);
        stack.add(node);
      }
      else {
        stack.remove(stack.size() - 1);
      }
    }
    insertLeaves(holder, lexeme, myLexemeCount);

    TreeElement first = holder.getFirstChildNode();
    if (first == null) throw new IllegalStateException("Parser produced no nodes");
    if (first.getTreeNext() == null) first.rawRemove();
    return first;
  }

  private int indexOfFrom(@NotNull Production production, int from) {
    for (int i = from; i < myProduction.size(); i++) {
      if (myProduction.get(i) == production) return i;
    }
    throw new IllegalStateException("Done marker is missing");
  }

  private int edgeOf(@NotNull StartMarker marker, int[] edges, int doneIndex) {
    for (int i = doneIndex - 1; i >= 0; i--) {
      if (myProduction.get(i) == marker) return edges[i];
    }
    return 0;
  }

  private boolean isEmpty(@NotNull StartMarker marker) {
    for (int i = marker.myLexemeIndex; i < marker.myDoneMarker.myLexemeIndex; i++) {
      if (!isHidden(i)) return false;
    }
    return true;
  }

  /** The hidden tokens in [from, to), as the list a binder reads. */
  @NotNull
  private List<IElementType> hiddenTokens(int from, int to) {
    return new AbstractList<IElementType>() {
      @Override
      public IElementType get(int index) {
        return myLexTypes[from + index];
      }

      @Override
      public int size() {
        return to - from;
      }
    };
  }

  private int bind(@NotNull WhitespacesAndCommentsBinder binder, int from, int to) {
    if (from >= to) return from;
    int position = binder.getEdgePosition(hiddenTokens(from, to), from == 0 || to == myLexemeCount,
                                          i -> myText.subSequence(myLexStarts[from + i], myLexStarts[from + i + 1]));
    return from + Math.max(0, Math.min(position, to - from));
  }

  private int leftEdge(@NotNull StartMarker marker) {
    int start = marker.myLexemeIndex;
    while (start < myLexemeCount && isHidden(start)) start++;
    int runStart = start;
    while (runStart > 0 && isHidden(runStart - 1)) runStart--;
    return bind(marker.myLeftBinder, runStart, start);
  }

  private int rightEdge(@NotNull StartMarker marker) {
    int end = marker.myDoneMarker.myLexemeIndex;
    while (end > marker.myLexemeIndex && isHidden(end - 1)) end--;
    int runEnd = end;
    while (runEnd < myLexemeCount && isHidden(runEnd)) runEnd++;
    return bind(marker.myRightBinder, end, runEnd);
  }

  private int emptyEdge(@NotNull StartMarker marker, @NotNull WhitespacesAndCommentsBinder binder) {
    int position = marker.myLexemeIndex;
    int runStart = position;
    while (runStart > 0 && isHidden(runStart - 1)) runStart--;
    int runEnd = position;
    while (runEnd < myLexemeCount && isHidden(runEnd)) runEnd++;
    return bind(binder, runStart, runEnd);
  }

  private int insertLeaves(@NotNull CompositeElement parent, int from, int to) {
    for (int i = from; i < to && i < myLexemeCount; i++) {
      parent.rawAddChildren(createTokenNode(myLexTypes[i], i, i + 1));
    }
    return Math.max(from, to);
  }

  /** The node of the tokens [from, to) as one token of the type. */
  @NotNull
  private TreeElement createTokenNode(@NotNull IElementType type, int from, int to) {
    int startOffset = myLexStarts[Math.min(from, myLexemeCount)];
    int endOffset = myLexStarts[Math.min(to, myLexemeCount)];
    CharSequence text = myCharTable.intern(myText, startOffset, endOffset);
    if (type instanceof ICustomParsingType) {
      return (TreeElement)((ICustomParsingType)type).parse(text, myCharTable);
    }
    if (type instanceof ILazyParseableElementType) {
      return ASTFactory.lazy((ILazyParseableElementType)type, text);
    }
    if (type instanceof ILazyParseableElementTypeBase) {
      return new LazyParseableElement(type, text);
    }
    LeafElement leaf = ASTFactory.leaf(type, text);
    if (leaf.getClass() == com.intellij.psi.impl.source.tree.LeafPsiElement.class) {
      if (myWhitespaces.contains(type)) return new PsiWhiteSpaceImpl(type, text);
      if (myComments.contains(type)) return new PsiCommentImpl(type, text);
    }
    return leaf;
  }

  @NotNull
  private static CompositeElement createComposite(@NotNull StartMarker marker) {
    if (marker.myType == TokenType.ERROR_ELEMENT) {
      return new PsiErrorElementImpl(marker.myErrorMessage == null ? "" : marker.myErrorMessage);
    }
    return ASTFactory.composite(marker.myType);
  }

  /**
   * The built tree seen as light nodes.
   */
  private static final class LightTree implements FlyweightCapableTreeStructure<LighterASTNode> {
    private final LightNode myRoot;

    LightTree(@NotNull ASTNode root) {
      myRoot = new LightNode(root);
    }

    @Override
    @NotNull
    public LighterASTNode getRoot() {
      return myRoot;
    }

    @Override
    @Nullable
    public LighterASTNode getParent(@NotNull LighterASTNode node) {
      ASTNode parent = ((LightNode)node).myNode.getTreeParent();
      return parent == null || parent.getElementType() == TokenType.DUMMY_HOLDER ? null : new LightNode(parent);
    }

    @Override
    public int getChildren(@NotNull LighterASTNode parent, @NotNull com.intellij.openapi.util.Ref<LighterASTNode[]> into) {
      List<LighterASTNode> children = new ArrayList<>();
      for (ASTNode child = ((LightNode)parent).myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        children.add(new LightNode(child));
      }
      into.set(children.toArray(LighterASTNode.EMPTY_ARRAY));
      return children.size();
    }

    @Override
    public void disposeChildren(LighterASTNode[] nodes, int count) {
    }

    @Override
    @NotNull
    public CharSequence toString(@NotNull LighterASTNode node) {
      return ((LightNode)node).myNode.getChars();
    }

    @Override
    public int getStartOffset(@NotNull LighterASTNode node) {
      return node.getStartOffset();
    }

    @Override
    public int getEndOffset(@NotNull LighterASTNode node) {
      return node.getEndOffset();
    }
  }

  private static final class LightNode implements LighterASTNode {
    private final ASTNode myNode;

    LightNode(@NotNull ASTNode node) {
      myNode = node;
    }

    @Override
    public IElementType getTokenType() {
      return myNode.getElementType();
    }

    @Override
    public int getStartOffset() {
      return myNode.getStartOffset();
    }

    @Override
    public int getEndOffset() {
      return myNode.getStartOffset() + myNode.getTextLength();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof LightNode && ((LightNode)o).myNode == myNode;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(myNode);
    }

    @Override
    public String toString() {
      return myNode.toString();
    }
  }
}
