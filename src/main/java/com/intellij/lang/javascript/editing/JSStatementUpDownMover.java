/*
 * Decides where the editor's move-line-up/down action may carry JavaScript, TypeScript and JSX
 * code, so that statements, class and type members, list items and JSX children move as whole
 * units rather than raw lines. checkAvailable lets the base line mover pick the lines, retargets
 * the request into JavaScript injected in XML files when possible, and then calls moveJSElement.
 * moveJSElement resolves the lines to a pair of sibling PSI elements and dispatches by their kind
 * to helpers that set the destination range toMove2. Those helpers may leave flags on the
 * MoveInfo, which beforeMove reads just before the swap to wrap an unbraced loop or if body in
 * braces or to shift a trailing comma between list items. Line ranges end exclusively, as the
 * endLine - 1 lookups throughout show.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover;
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover;
import com.intellij.codeInsight.editorActions.moveUpDown.XmlMover;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSRefactoringFilterProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * toMove holds the lines being moved and toMove2 the lines they trade places with; a true result
 * with toMove2 left null, as in the rest-destructuring case, claims the request without moving
 * anything.
 */
public class JSStatementUpDownMover extends LineMover {
  /**
   * Holds the loop or if statement whose unbraced body a statement is entering;
   * moveIntoAndSurroundWithBlock sets it and beforeMove reads it to insert braces.
   */
  private static final Key<PsiElement> BLOCK_STATEMENT_CONTAINER_KEY = Key.create("JSStatementUpDownMover.STATEMENT_KEY");
  /**
   * Set by moveListItem to TRUE when the item that will end up last in its list currently has no
   * comma after it; beforeMove then shifts the comma through addComma.
   */
  private static final Key<Boolean> ADD_COMMA_AFTER_LIST_ITEM_KEY = Key.create("JSStatementUpDownMover.ADD_COMMA_KEY");
  /**
   * Accepts any source element, or a comment that belongs to no element, as a landmark to move
   * next to; comments attached to a neighbour are rejected so they travel with that neighbour.
   */
  private static final Condition<PsiElement> SOURCE_ELEMENT_CONDITION = element -> elementOfTypeOrOwnComment(element, JSSourceElement.class);
  /**
   * The same idea for class and object-type bodies: functions, var statements, type members and
   * standalone comments count as neighbours.
   */
  private static final Condition<PsiElement> TYPE_MEMBER_CONDITION =
    element -> elementOfTypeOrOwnComment(element, JSFunction.class, JSVarStatement.class, TypeScriptTypeMember.class);
  /**
   * A rest element has to stay last in a destructuring pattern, so it is never accepted as a
   * neighbour to swap with.
   */
  private final Condition<PsiElement> NON_REST_DESTRUCTURING_PROPERTY_CONDITION = element -> element instanceof JSDestructuringProperty && !((JSDestructuringProperty)element).isRest();

  /**
   * XML mover that knows JSX token types, used only through moveJSXElement.
   */
  private final JSXMover myXmlMover = new JSXMover();

  /**
   * Only JS and XML files are handled, and only after the base mover has filled toMove and
   * toMove2. The final checks reject a destination overlapping the moved lines: moving down,
   * toMove must end at or before toMove2 starts; moving up, it must start at or after toMove2
   * ends.
   */
  @Override
  public boolean checkAvailable(@NotNull final Editor editor, @NotNull final PsiFile file, @NotNull final StatementUpDownMover.MoveInfo info, final boolean down) {
    if (!(file instanceof JSFile) && !(file instanceof XmlFile)) return false;
    if (!super.checkAvailable(editor, file, info, down)) return false;
    // In an XML file, JavaScript injected into the host under the caret is moved in the injected
    // file's own line numbers, but only when both the moved and the destination lines lie inside
    // the host's text range.
    if (file instanceof XmlFile) {
      PsiLanguageInjectionHost languageInjectionHost =
        PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), PsiLanguageInjectionHost.class);
      if (languageInjectionHost != null) {
        final Document document = editor.getDocument();
        final int movedLineStartOffset = document.getLineStartOffset(info.toMove.startLine);
        final TextRange possibleInjectionRange = languageInjectionHost.getTextRange();
        // The endLine checks keep getLineStartOffset in range, because an exclusive endLine may
        // equal the line count.
        if (info.toMove.endLine < document.getLineCount() &&
            possibleInjectionRange.containsRange(movedLineStartOffset, document.getLineStartOffset(info.toMove.endLine)) &&
            info.toMove2.endLine < document.getLineCount() &&
            possibleInjectionRange.containsRange(document.getLineStartOffset(info.toMove2.startLine), document.getLineStartOffset(info.toMove2.endLine))) {
          final Ref<StatementUpDownMover.MoveInfo> result = new Ref<>();
          InjectedLanguageManager.getInstance(file.getProject()).enumerate(languageInjectionHost, (injectedPsi, places) -> {
            if (injectedPsi instanceof JSFile) {
              StatementUpDownMover.MoveInfo myInfo = new StatementUpDownMover.MoveInfo();
              Editor injectedEditor = InjectedLanguageUtil.getInjectedEditorForInjectedFile(editor, injectedPsi);
              final int lineNumberDiff = editor.getDocument().getLineNumber(editor.getCaretModel().getOffset()) -
                                    injectedEditor.getDocument().getLineNumber(injectedEditor.getCaretModel().getOffset());
              myInfo.toMove = new LineRange(info.toMove.startLine - lineNumberDiff, info.toMove.endLine - lineNumberDiff);
              myInfo.toMove2 = new LineRange(info.toMove2.startLine - lineNumberDiff, info.toMove2.endLine - lineNumberDiff);
              // Only a successful injected result is kept; if none is found the code falls through
              // to the ordinary path below, working on the XML file itself.
              if (moveJSElement(injectedEditor, injectedPsi, myInfo, down)){
                myInfo.toMove = new LineRange(myInfo.toMove.startLine + lineNumberDiff, myInfo.toMove.endLine + lineNumberDiff);
                myInfo.toMove2 = new LineRange(myInfo.toMove2.startLine + lineNumberDiff, myInfo.toMove2.endLine + lineNumberDiff);
                result.set(myInfo);
              }
            }
          });
          StatementUpDownMover.MoveInfo newInfo = result.get();
          if (newInfo != null) {
            info.toMove = newInfo.toMove;
            info.toMove2 = newInfo.toMove2;
            return true;
          }
        }
      }
    }
    // A language can switch this mover off through its refactoring filter; languages without their
    // own filter use the default one.
    JSRefactoringFilterProvider refactoringFilterProvider =
      JSRefactoringFilterProvider.INSTANCE.forLanguage(file.getLanguage());
    if (refactoringFilterProvider == null) refactoringFilterProvider = JSRefactoringFilterProvider.DEFAULT_INSTANCE;
    if (!refactoringFilterProvider.isRefactoringEnabled(JSStatementUpDownMover.class)) return false;

    boolean result = moveJSElement(editor, file, info, down);
    if (info.toMove2 == null) return result;
    // E.g. moving lines [5,7) down against toMove2 [6,8) is rejected because 7 > 6.
    if (down && info.toMove.endLine > info.toMove2.startLine) return false;
    if (!down && info.toMove.startLine < info.toMove2.endLine) return false;
    return result;
  }

  /**
   * Resolves the moved lines to elements, widens toMove to their full lines plus attached
   * comments, and picks a strategy from the kind of the first element; each branch either sets
   * toMove2 or refuses.
   */
  private boolean moveJSElement(@NotNull Editor editor, @NotNull PsiFile file, @NotNull StatementUpDownMover.MoveInfo info, boolean down) {
    final Document document = editor.getDocument();
    // If a single leaf token spans from the moved lines through the destination, such as a
    // multi-line string or comment, the request is left to other movers.
    if (isSameNode(file, info, document, down)) return false;


    final ElementRange movedRange = getMovableElementRange(editor, file, info.toMove, document);
    if (isNotValidStatementRange(movedRange)) {
      return false;
    }
    PsiElement elementAtStart = movedRange.first;
    // JSX markup is delegated to the XML mover, confined to its enclosing JSX expression.
    if (elementAtStart instanceof XmlElement && DialectDetector.isJSX(elementAtStart)) {
      return moveJSXElement(editor, file, info, down);
    }
    // Elements of languages that are not kinds of JavaScript are not handled here.
    if (!DialectDetector.languageOfElement(elementAtStart).isKindOf(JavascriptLanguage.INSTANCE)) {
      return false;
    }
    // The union keeps both the user's lines and the element's comments; e.g. lines [4,5) with an
    // element range of [3,6) give [3,6).
    info.toMove = new LineRange(Math.min(info.toMove.startLine, movedRange.rangeToMove.startLine),
                                Math.max(movedRange.rangeToMove.endLine, info.toMove.endLine));


    // List-like items swap with the nearest sibling of the same kind and may need their comma
    // shifted.
    if (elementAtStart instanceof TypeScriptEnumField) {
      return moveListItem(info, down, document, movedRange, TypeScriptEnumField.class);
    } else if (elementAtStart instanceof JSProperty) {
      return moveListItem(info, down, document, movedRange, JSProperty.class);
    }
    else if (elementAtStart instanceof ES6ImportExportSpecifier) {
      return moveListItem(info, down, document, movedRange, ES6ImportExportSpecifier.class);
    }
    else if (elementAtStart instanceof JSDestructuringProperty) {
      // The rest element is pinned: the request is claimed with no destination, so it stays last.
      if (((JSDestructuringProperty)elementAtStart).isRest()) {
        info.toMove2 = null;
        return true;
      }
      return moveListItem(info, down, document, movedRange, NON_REST_DESTRUCTURING_PROPERTY_CONDITION);
    }
    else if (isArrayElement(elementAtStart)) {
      return moveListItem(info, down, document, movedRange, JSExpression.class);
    }
    else if (isDestructuringArrayElement(elementAtStart)) {
      return moveListItem(info, down, document, movedRange, JSVariable.class);
    }

    // Members of classes and object types jump over the whole neighbouring member rather than one
    // line. When no member lies in that direction, an ES6 class implementation member is blocked
    // and anything else falls back to moving by one line.
    final PsiElement parent = elementAtStart.getParent();
    if (parent instanceof JSClass || parent instanceof TypeScriptObjectType) {
      PsiElement meaningfulSibling = findSiblingByCondition(movedRange, TYPE_MEMBER_CONDITION, down);
      if (meaningfulSibling != null) return moveNextTo(meaningfulSibling, info, document);
      
      if (JSClassUtils.isES6ClassImplementation(elementAtStart)) return info.prohibitMove();

      return moveElementsByLine(info, document, movedRange, down);
    }
    if (elementAtStart instanceof JSSourceElement) {
      return moveSourceElements(info, down, document, movedRange);
    }
    return moveElementsByLine(info, document, movedRange, down);
  }

  /**
   * Runs the JSX-aware XML mover on a fresh MoveInfo and accepts its ranges only when the
   * destination stays inside the same top-level JSX tag as the moved lines.
   */
  private boolean moveJSXElement(@NotNull Editor editor, @NotNull PsiFile file, @NotNull StatementUpDownMover.MoveInfo info, boolean down) {
    StatementUpDownMover.MoveInfo xmlMoveInfo = new StatementUpDownMover.MoveInfo();
    boolean handledByXmlMover = myXmlMover.checkAvailable(editor, file, xmlMoveInfo, down);

    // No destination from the XML mover means an edge was reached, so the move is blocked rather
    // than passed on to line movement.
    if (xmlMoveInfo.toMove2 == null) return info.prohibitMove();
    XmlTag rootJSXTag = getRootJSXTag(editor, file, xmlMoveInfo.toMove);
    if (rootJSXTag == null) return false;
    final PsiElement atDestinationStart = file.findElementAt(editor.getDocument().getLineStartOffset(xmlMoveInfo.toMove2.startLine));
    final PsiElement atDestinationEnd = file.findElementAt(editor.getDocument().getLineEndOffset(xmlMoveInfo.toMove2.endLine - 1));
    // Both ends of the destination must lie inside the root tag, so a child never leaves the
    // markup for the surrounding script.
    if (atDestinationStart != null && atDestinationEnd != null &&
        PsiTreeUtil.isAncestor(rootJSXTag, atDestinationStart, false) && PsiTreeUtil.isAncestor(rootJSXTag, atDestinationEnd, false)) {
      info.toMove = xmlMoveInfo.toMove;
      info.toMove2 = xmlMoveInfo.toMove2;
      return handledByXmlMover;
    }
    else return info.prohibitMove();
  }

  /**
   * Convenience overload that turns a sibling class into an instanceof condition.
   */
  private static <T extends PsiElement> boolean moveListItem(@NotNull final StatementUpDownMover.MoveInfo info, final boolean down,
                                                             @NotNull final Document document, @NotNull final ElementRange movedRange,
                                                             @NotNull final Class<? extends T> siblingClass) {
    return moveListItem(info, down, document, movedRange, Conditions.instanceOf(siblingClass));
  }

  /**
   * Finds the nearest matching sibling in the move direction and swaps with its full lines; with
   * no such sibling the item is at the list's edge and the move is blocked.
   */
  private static boolean moveListItem(@NotNull final StatementUpDownMover.MoveInfo info, final boolean down,
                                      @NotNull final Document document, @NotNull final ElementRange movedRange,
                                      @NotNull Condition<PsiElement> siblingCondition) {
    final PsiElement arraySibling = findSiblingByCondition(movedRange, siblingCondition, down);
    if (arraySibling != null) {
      // The element that will sit last after the swap is the sibling when moving down and the
      // moved item when moving up; it needs a comma only if no later item and no comma follow it.
      // E.g. lines 'a,' and 'b', moving 'a,' down: b qualifies, so the flag is set and addComma
      // yields 'b,' then 'a'.
      PsiElement toCheckForComma = down ? arraySibling : movedRange.second;
      boolean isLastElementWithoutComma = findSiblingByCondition(toCheckForComma, siblingCondition, true) == null &&
          TreeUtil.findSibling(toCheckForComma.getNode(), JSTokenTypes.COMMA) == null;
      info.putUserData(ADD_COMMA_AFTER_LIST_ITEM_KEY, isLastElementWithoutComma);

      return moveNextTo(arraySibling, info, document);
    }
    return info.prohibitMove();
  }

  /**
   * Climbs from the leaf at the start of the first line and the leaf at the end of the last line
   * to the outermost tag whose parent is not XML; returns that tag only when both ends share it,
   * otherwise null.
   */
  @Nullable
  private static XmlTag getRootJSXTag(@NotNull Editor editor, @NotNull PsiFile file, @Nullable LineRange lineRange) {
    if (lineRange == null) return null;
    PsiElement leafAtStart = file.findElementAt(editor.getDocument().getLineStartOffset(lineRange.startLine));
    PsiElement leafAtEnd = file.findElementAt(editor.getDocument().getLineEndOffset(lineRange.endLine - 1));
    final PsiElement atStart = PsiTreeUtil.findFirstParent(leafAtStart, element -> element instanceof XmlTag && !(element.getParent() instanceof XmlElement));
    final PsiElement atEnd = PsiTreeUtil.findFirstParent(leafAtEnd, element -> element instanceof XmlTag && !(element.getParent() instanceof XmlElement));
    return atStart == atEnd ? (XmlTag) atStart : null;
  }

  private static boolean moveSourceElements(StatementUpDownMover.MoveInfo info, boolean down, Document document, ElementRange movedRange) {
    // Elements directly inside a package statement are refused.
    if (movedRange.first.getParent() instanceof JSPackageStatement) {
      return false;
    }
    // Statements get block-aware handling; other source elements jump over the next source element
    // or standalone comment, or move by one line.
    if (movedRange.first instanceof JSStatement) {
      return moveStatements(info, down, document, movedRange);
    }
    PsiElement sibling = findSiblingByCondition(movedRange, SOURCE_ELEMENT_CONDITION, down);
    if (sibling != null) {
      return moveNextTo(sibling, info, document);
    }
    return moveElementsByLine(info, document, movedRange, down);
  }

  /**
   * Tries in order: entering an adjacent loop or if, crossing between braced then and else
   * branches, leaving the enclosing block, entering an adjacent multi-line function, jumping over
   * the sibling, and finally moving by one line.
   */
  private static boolean moveStatements(StatementUpDownMover.MoveInfo info, boolean down, Document document, ElementRange movedRange) {
    PsiElement sibling = findSiblingByCondition(movedRange, SOURCE_ELEMENT_CONDITION, down);
    // For an if, the body chosen depends on direction: the then branch when entering from above,
    // the last else branch when entering from below.
    if (isBlockStatementContainer(sibling)) {
      PsiElement body = getStatementBodyOrNull(sibling, down);
      if (!(body instanceof JSBlockStatement)) {
        return moveIntoAndSurroundWithBlock(info, down, document, sibling);
      }
      return moveIntoBlock((JSBlockStatement)body, info, document, down);
    }
    // With no sibling in that direction the statements sit at an edge of their block and leave it;
    // block is the parent shared by first and second, since the range was validated.
    if (sibling == null && movedRange.first.getParent() instanceof JSBlockStatement) {
      PsiElement block = movedRange.second.getParent();
      final JSIfStatement ifStatement = block.getParent() instanceof JSIfStatement ? (JSIfStatement)block.getParent() : null;
      if (ifStatement != null) {
        JSBlockStatement thenBlock = ObjectUtils.tryCast(ifStatement.getThen(), JSBlockStatement.class);
        JSBlockStatement elseBlock = ObjectUtils.tryCast(ifStatement.getElse(), JSBlockStatement.class);
        // Between a braced then and a braced else, statements pass from one branch to the other:
        // the destination covers the lines from the then block's closing brace through the else
        // block's opening brace.
        if (elseBlock != null && thenBlock != null &&
            (block == ifStatement.getThen() && down || block == ifStatement.getElse() && !down)) {
          TextRange additionalBlockRange = blockHeaderRange(elseBlock);
          //noinspection ConstantConditions
          @SuppressWarnings("ConstantConditions") ASTNode rBrace = thenBlock.getNode().findChildByType(JSTokenTypes.RBRACE);
          // The start is replaced by the then block's closing brace, because blockHeaderRange
          // starts at the whole if statement; when no brace node exists the then block's end is
          // used.
          additionalBlockRange = new TextRange(rBrace == null ? thenBlock.getTextRange().getEndOffset() : rBrace.getStartOffset(),
                                               additionalBlockRange.getEndOffset());
          int start = document.getLineNumber(additionalBlockRange.getStartOffset());
          int end = advanceToRange(document, additionalBlockRange.getEndOffset());
          info.toMove2 = new LineRange(start, end);
          return true;
        }
      }
      return moveOut((JSBlockStatement)block, info, document, down);
    }
    if (sibling != null) {
      // A sibling that defines a multi-line function is entered rather than jumped over, unless
      // the moved statements define functions themselves.
      JSFunction possibleFunction = findPossibleFunction(sibling);
      if (possibleFunction != null && isMultiline(possibleFunction, document) &&
          findPossibleFunction(movedRange.first) == null && findPossibleFunction(movedRange.second) == null) {
        final JSBlockStatement body = possibleFunction.getBlock();
        if (body != null) {
          return moveIntoBlock(body, info, document, down);
        }
      }
      return moveNextTo(sibling, info, document);
    }

    return moveElementsByLine(info, document, movedRange, down);
  }

  private static boolean moveElementsByLine(@NotNull StatementUpDownMover.MoveInfo info, @NotNull Document document,
                                            @NotNull ElementRange movedRange, boolean down) {
    int destinationLine;
    if (down) {
      destinationLine = movedRange.rangeToMove.endLine + 1;
      // Blocked when the line after the range lies past the document's end.
      if (destinationLine > document.getLineCount()) return info.prohibitMove();
      info.toMove2 = new LineRange(movedRange.rangeToMove.endLine, destinationLine);
    } else {
      info.toMove2 = new LineRange(Math.max(movedRange.rangeToMove.startLine - 1, 0), movedRange.rangeToMove.startLine);
    }
    return true;
  }

  @Nullable
  private static PsiElement findSiblingByCondition(@NotNull ElementRange range, @NotNull Condition<PsiElement> condition, boolean down) {
    return findSiblingByCondition(down ? range.second : range.first, condition, down);
  }

  @Nullable
  private static PsiElement findSiblingByCondition(@NotNull PsiElement startElement, @NotNull Condition<PsiElement> condition, boolean down) {
    // Walks raw siblings, so whitespace and tokens are passed over only because the condition
    // rejects them; null when nothing in that direction matches.
    PsiElement child = down ? startElement.getNextSibling() : startElement.getPrevSibling();
    while (child != null) {
      if (condition.value(child)) return child;
      child = down ? child.getNextSibling() : child.getPrevSibling();
    }
    return null;
  }

  @SafeVarargs
  private static boolean elementOfTypeOrOwnComment(PsiElement element, Class<? extends PsiElement>... classes) {
    if (element instanceof PsiComment) {
      return findLeadingCommentOwner((PsiComment)element) == null && findTrailingEndOfLineCommentOwner((PsiComment) element) == null;
    }
    return ContainerUtil.or(classes, aClass -> aClass.isInstance(element));
  }

  /**
   * The destination is the single adjacent line, clamped to [0, line count]; the container is
   * stored so beforeMove can wrap its body in braces.
   */
  private static boolean moveIntoAndSurroundWithBlock(final StatementUpDownMover.MoveInfo info,
                                                      final boolean down,
                                                      final Document document,
                                                      PsiElement sibling) {
    if (down) {
      final int lineNumber = info.toMove.endLine;
      info.toMove2 = new LineRange(lineNumber, Math.min(lineNumber + 1, document.getLineCount()));
    }
    else {
      final int lineNumber = info.toMove.startLine;
      info.toMove2 = new LineRange(Math.max(0, lineNumber - 1), lineNumber);
    }
    info.putUserData(BLOCK_STATEMENT_CONTAINER_KEY, sibling);
    return true;
  }

  /**
   * Leaving a block mirrors entering it: moving down swaps with the block's closing-brace tail and
   * moving up with its header, so the direction is flipped before calling moveIntoBlock.
   */
  private static boolean moveOut(@NotNull JSBlockStatement blockStatement, @NotNull StatementUpDownMover.MoveInfo info,
                                 @NotNull Document document, boolean down) {
    return moveIntoBlock(blockStatement, info, document, !down);
  }

  /**
   * Moving down swaps the statements with the lines from the container's start through the opening
   * brace; moving up, with the lines from the closing brace through the container's end, so they
   * land just inside the braces.
   */
  private static boolean moveIntoBlock(@NotNull JSBlockStatement body, @NotNull StatementUpDownMover.MoveInfo info,
                                       @NotNull Document document, boolean down) {
    if (down) {
      TextRange blockHeaderRange = blockHeaderRange(body);
      int start = document.getLineNumber(blockHeaderRange.getStartOffset());
      int end = advanceToRange(document, blockHeaderRange.getEndOffset());

      info.toMove2 = new LineRange(start, end);
    }
    else {
      TextRange range = blockTailRange(body);
      int start = document.getLineNumber(range.getStartOffset());
      int end = advanceToRange(document, range.getEndOffset());
      info.toMove2 = new LineRange(start, end);
    }
    return true;
  }

  /**
   * The destination covers the neighbour's lines plus its attached comments and must pass the same
   * validity rules as the moved range.
   */
  private static boolean moveNextTo(@NotNull final PsiElement destination, @NotNull final StatementUpDownMover.MoveInfo info,
                                    @NotNull final Document document) {
    ElementRange destinationRange =
      new ElementRange(destination, destination, new LineRange(expandRangeBefore(destination), expandRangeAfter(destination), document));
    if (isNotValidStatementRange(destinationRange)) {
      return false;
    }
    info.toMove2 = destinationRange.rangeToMove;
    return true;
  }

  /**
   * Returns the function a statement defines: a function itself, or a function expression, with
   * parentheses stripped, that is the right side of an assignment, the only argument of a call, or
   * the initializer of a one-variable declaration; otherwise null.
   */
  @Nullable
  private static JSFunction findPossibleFunction(@NotNull PsiElement element) {
    if (element instanceof JSFunction) return (JSFunction)element;
    JSExpression candidate = null;
    JSStatement statement = element instanceof JSStatement ? (JSStatement)element : null; 
    if (statement instanceof JSExpressionStatement) {
      JSExpression expression = ((JSExpressionStatement)statement).getExpression();
      if (expression instanceof JSAssignmentExpression) {
        candidate = ((JSAssignmentExpression)expression).getROperand();
      }
      else if (expression instanceof JSCallExpression && ((JSCallExpression)expression).getArguments().length == 1) {
        candidate = ArrayUtil.getFirstElement(((JSCallExpression)expression).getArguments());
      }
    }
    else if (statement instanceof JSVarStatement) {
      JSVariable[] variables = ((JSVarStatement)statement).getVariables();
      if (variables.length == 1) {
        candidate = variables[0].getInitializer();
      }
    }
    return ObjectUtils.tryCast(JSUtils.unparenthesize(candidate), JSFunctionExpression.class);
  }

  @Override
  public void beforeMove(@NotNull final Editor editor, @NotNull final StatementUpDownMover.MoveInfo info, final boolean down) {
    // The base step runs first; braces are added before the comma is shifted.
    super.beforeMove(editor, info, down);
    PsiElement blockStatementContainer = info.getUserData(BLOCK_STATEMENT_CONTAINER_KEY);
    // Braces are added only when the container spans several lines; a one-line container is left
    // as it is.
    if (blockStatementContainer != null && isMultiline(blockStatementContainer, editor.getDocument())) {
      surroundWithCodeBlock(blockStatementContainer, editor, info, down);
    }
    if (Boolean.TRUE == info.getUserData(ADD_COMMA_AFTER_LIST_ITEM_KEY)) {
      addComma(editor, info, down);
    }
  }

  /**
   * True when the element's start and end offsets fall on different lines.
   */
  private static boolean isMultiline(final PsiElement element, final Document document) {
    final TextRange textRange = element.getTextRange();
    final int start = document.getLineNumber(textRange.getStartOffset());
    final int end = document.getLineNumber(textRange.getEndOffset());
    return end - start != 0;
  }

  /**
   * Moving down, the comma goes onto the destination's last line, the former last item; moving up,
   * onto the moved item's last line. The other item then loses its trailing comma. A comma already
   * present at the first spot ends the work with nothing changed.
   */
  private static void addComma(@NotNull final Editor editor, @NotNull final StatementUpDownMover.MoveInfo info, final boolean down) {
    Project project = editor.getProject();
    if (project == null) {
      return;
    }
    final Document document = editor.getDocument();
    int offset = adjustOffsetForComma(editor, project, document.getLineEndOffset((down ? info.toMove2.endLine : info.toMove.endLine)- 1), true);
    if (offset == -1) return;
    document.insertString(offset, ",");
    // This spot always lies above the inserted comma, so its offset, taken from PSI not yet
    // committed, is not shifted by the insertion.
    offset = adjustOffsetForComma(editor, project, document.getLineEndOffset((down ? info.toMove.endLine : info.toMove2.endLine) - 1), false);
    String text = document.getText(new TextRange(offset - 1, offset));
    if (text.equals(",")) {
      document.deleteString(offset - 1, offset);
    }
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  /**
   * Moves the offset back from a line end over trailing whitespace and comments so a comma lands
   * right after code; e.g. for 'b // note' the result is the offset just after 'b'. Returns -1
   * when stopIfComma is set and the code already ends with a comma.
   */
  private static int adjustOffsetForComma(@NotNull Editor editor, Project project, int offset, boolean stopIfComma) {
    // Without an EditorEx there is no file to inspect, so the line end is used as it is.
    if (!(editor instanceof EditorEx)) return offset;
    PsiFile file = PsiManager.getInstance(project).findFile(((EditorEx)editor).getVirtualFile());
    if (file == null) return offset;
    PsiElement element = file.findElementAt(offset - 1);
    while (element instanceof PsiWhiteSpace || element instanceof PsiComment) {
      offset = element.getTextOffset();
      element = element.getPrevSibling();
    }
    if (stopIfComma && PsiUtilCore.getElementType(element) == JSTokenTypes.COMMA) return -1;
    return offset;
  }

  private static void surroundWithCodeBlock(@NotNull final PsiElement blockStatementContainer, @NotNull final Editor editor,
                                            @NotNull final StatementUpDownMover.MoveInfo info, final boolean down) {
    // Nothing is inserted when the body for that direction is missing or already braced.
    PsiElement body = getStatementBodyOrNull(blockStatementContainer, down);
    if (body == null || body instanceof JSBlockStatement) return;

    int startOffset;
    int endOffset;

    final Document document = editor.getDocument();
    Project project = blockStatementContainer.getProject();
    PsiFile containingFile = blockStatementContainer.getContainingFile();

    if (down) {
      startOffset = document.getLineEndOffset(info.toMove2.startLine);
      // Body offsets come from PSI that predates the '{' insertion, which always lies before
      // endOffset, so +1 puts '}' right after the shifted body end; the same shift applies on the
      // upward branch.
      endOffset = body.getTextRange().getEndOffset() + 1;
    }
    else {
      startOffset = body.getTextRange().getStartOffset();
      endOffset = document.getLineEndOffset(info.toMove.endLine - 1) + 1;
    }
    document.insertString(startOffset, "{");
    document.insertString(endOffset, "}");
    PsiDocumentManager.getInstance(project).commitDocument(document);

    // endOffset + 2 covers both inserted braces.
    CodeStyleManager.getInstance(project).reformatRange(containingFile, startOffset, endOffset + 2);
  }

  @Nullable
  private static PsiElement getStatementBodyOrNull(PsiElement statement, boolean down) {
    if (statement instanceof JSLoopStatement) {
      return ((JSLoopStatement)statement).getBody();
    }
    else if (statement instanceof JSIfStatement) {
      final JSIfStatement ifStatement = (JSIfStatement)statement;
      if (down) return ifStatement.getThen();
      JSStatement elseBranch = ifStatement.getElse();
      return getStatementBodyOrNull(elseBranch == null? ifStatement.getThen() : elseBranch, false);
    }
    else {
      return statement;
    }
  }

  /**
   * Returns true when one leaf covers both the start of the first line and the end of the last
   * line of the combined moved and destination region.
   */
  private static boolean isSameNode(PsiFile file, StatementUpDownMover.MoveInfo info, Document document, boolean down) {
    int startOffset;
    int endOffset;

    if (down) {
      startOffset = document.getLineStartOffset(info.toMove.startLine);
      endOffset = document.getLineEndOffset(info.toMove2.endLine - 1);
    }
    else {
      startOffset = document.getLineStartOffset(info.toMove2.startLine);
      endOffset = document.getLineEndOffset(info.toMove.endLine - 1);
    }

    return file.findElementAt(startOffset) == file.findElementAt(endOffset);
  }

  private static int advanceToRange(final Document document, final int offset) {
    int afterNextLf = CharArrayUtil.shiftForwardUntil(document.getCharsSequence(), offset, "\n") + 1;
    return afterNextLf < document.getTextLength() ? document.getLineNumber(afterNextLf): document.getLineCount();
  }

  @NotNull
  private static TextRange blockTailRange(@NotNull final JSBlockStatement blockStatement) {
    ASTNode rBrace = blockStatement.getNode().findChildByType(JSTokenTypes.RBRACE);
    assert rBrace != null;

    return new TextRange(rBrace.getTextRange().getStartOffset(), blockStatement.getParent().getTextRange().getEndOffset());
  }
  @NotNull
  private static TextRange blockHeaderRange(@NotNull final JSBlockStatement blockStatement) {
    ASTNode lBrace = blockStatement.getNode().findChildByType(JSTokenTypes.LBRACE);
    assert lBrace != null;
    return new TextRange(blockStatement.getNode().getTreeParent().getStartOffset(), lBrace.getTextRange().getEndOffset());
  }

  /**
   * Comment owners take their leading comment; a line comment extends upward over the run of line
   * comments before it; anything else stays as it is.
   */
  private static PsiElement expandRangeBefore(PsiElement first) {
    if (isCommentOwner(first)) {
      return JSPsiImplUtils.findLeadingCommentOrSelf(first);
    }
    else {
      return ObjectUtils.coalesce(expandLineCommentBlock(first.getNode(), false), first);
    }
  }

  /**
   * True only for whitespace that starts with a line break and contains no other, e.g. "\n  " but
   * not "\n\n" or "  \n", so a blank line separates a comment from its neighbour.
   */
  private static boolean isTrivialWs(final PsiWhiteSpace prevElement) {
    String text = prevElement.getText();
    if (text.startsWith("\n") && text.indexOf("\n", 1) == -1) return true;
    return false;
  }

  /**
   * Comment owners take a trailing end-of-line comment; a line comment extends downward over the
   * run of line comments after it.
   */
  private static PsiElement expandRangeAfter(PsiElement second) {
    if (isCommentOwner(second)) {
      return ObjectUtils.coalesce(JSPsiImplUtils.findTrailingEndOfLineComment(second), second);
    }
    else {
      return ObjectUtils.coalesce(expandLineCommentBlock(second.getNode(), true), second);
    }
  }

  /**
   * Element kinds that claim the comment directly above them and a trailing end-of-line comment,
   * so those comments move with them.
   */
  private static boolean isCommentOwner(@Nullable PsiElement nextElement) {
    return nextElement instanceof JSExpressionStatement
           || nextElement instanceof JSQualifiedNamedElement
           || nextElement instanceof TypeScriptTypeMember
           || nextElement instanceof JSVarStatement;
  }

  @Nullable
  private static PsiElement expandLineCommentBlock(ASTNode node, boolean down) {
    if (node.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT) {
      ASTNode prev;
      do {
        prev = node;
        node = down ? node.getTreeNext() : node.getTreePrev();
        if (node instanceof PsiWhiteSpace && isTrivialWs((PsiWhiteSpace) node)) node = down ? node.getTreeNext() : node.getTreePrev();
      } while(node != null && node.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT);
      return prev.getPsi();
    }
    return null;
  }

  @Contract("null -> true")
  private static boolean isNotValidStatementRange(@Nullable ElementRange range) {
    if (range == null || range.first.getParent() != range.second.getParent()) {
      return true;
    }
    if (isAdjacentToError(range.first, false)) return true;
    if (isAdjacentToError(range.second, true)) return true;

    return false;
  }

  /**
   * Checks the first leaf before the element, or after it when down, passing over whitespace and
   * over a semicolon that follows whitespace; an error element there refuses the range.
   */
  private static boolean isAdjacentToError(@NotNull PsiElement element, boolean down) {
    PsiElement prevLeaf = down ? PsiTreeUtil.nextLeaf(element) : PsiTreeUtil.prevLeaf(element);
    while(prevLeaf instanceof PsiWhiteSpace) {
      prevLeaf = down ? PsiTreeUtil.nextLeaf(prevLeaf) : PsiTreeUtil.prevLeaf(prevLeaf);
      if (prevLeaf != null && prevLeaf.getNode() != null && prevLeaf.getNode().getElementType() == JSTokenTypes.SEMICOLON) {
        prevLeaf = down ? PsiTreeUtil.nextLeaf(prevLeaf) : PsiTreeUtil.prevLeaf(prevLeaf);
      }
    }
    if (prevLeaf instanceof PsiErrorElement) return true;
    return false;
  }

  @Nullable
  private static ElementRange getMovableElementRange(@NotNull Editor editor, @NotNull PsiFile file, @NotNull LineRange toMove, @NotNull Document document) {
    Pair<PsiElement, PsiElement> range = getElementRange(editor, file, toMove);
    if (range == null) return null;
    PsiElement statement = getMovableElement(range.first, true);
    PsiElement statement2 = getMovableElement(range.second, false);
    // If one end lies inside the other, e.g. the last line falls inside a multi-line function
    // whose first line starts the range, both ends become the outer element.
    if (statement2 != null && PsiTreeUtil.isAncestor(statement, statement2, false)) {
      statement2 = statement;
    }
    if (statement != null && PsiTreeUtil.isAncestor(statement2, statement, false)) {
      statement = statement2;
    }
    if (statement != null && statement2 != null) {
      LineRange rangeToMove = new LineRange(expandRangeBefore(statement), expandRangeAfter(statement2), document);
      return new ElementRange(statement, statement2, rangeToMove);
    }
    return null;
  }

  @Nullable
  private static PsiElement findLeadingCommentOwner(@NotNull PsiComment comment) {
    PsiElement nextElement = comment.getNextSibling();
    if (nextElement instanceof PsiWhiteSpace && isTrivialWs((PsiWhiteSpace) nextElement))  nextElement = nextElement.getNextSibling();
    if (isCommentOwner(nextElement)) return nextElement;
    return null;
  }

  @Nullable
  private static PsiElement findTrailingEndOfLineCommentOwner(@NotNull PsiComment comment) {
    if (comment.getNode().getElementType() != JSTokenTypes.END_OF_LINE_COMMENT) {
      return null;
    }
    PsiElement prev = comment.getPrevSibling();
    return prev == null || prev instanceof PsiWhiteSpace && prev.textContains('\n') ? null : comment;
  }

  private static boolean isBlockStatementContainer(PsiElement parent) {
    return parent instanceof JSLoopStatement || parent instanceof JSIfStatement;
  }

  @Nullable
  private static PsiElement getMovableElement(PsiElement element, final boolean isFirst) {
    if (element == null) {
      return null;
    }
    // A line ending on a comma or semicolon uses the element before it, skipping one whitespace; a
    // separator with nothing before it yields null.
    if (element.getNode().getElementType() == JSTokenTypes.COMMA || element.getNode().getElementType() == JSTokenTypes.SEMICOLON) {
      PsiElement prevElement = element.getPrevSibling();
      if (prevElement instanceof PsiWhiteSpace) {
        prevElement = prevElement.getPrevSibling();
      }
      if (prevElement == null) {
        return null;
      }
      element = prevElement;
    }
    if (element instanceof JSVarStatement && element.getParent() instanceof TypeScriptEnum) {
      JSVariable[] variables = ((JSVarStatement)element).getVariables();
      return isFirst ? ArrayUtil.getFirstElement(variables) : ArrayUtil.getLastElement(variables);
    }
    // The array-item test runs first, so a function expression that is an array item is movable;
    // other function expressions are passed so the search continues to their enclosing statement,
    // and blocks and package statements are never chosen.
    return PsiTreeUtil.findFirstParent(element, false, parent -> {
      if (isArrayElement(parent) || isDestructuringArrayElement(parent)) return true;
      else if (parent instanceof JSFunctionExpression) return false;
      else if (parent instanceof JSSourceElement) return !(parent instanceof JSBlockStatement) && !(parent instanceof JSPackageStatement);
      return parent instanceof PsiComment || parent instanceof JSProperty
             || parent instanceof JSDestructuringProperty
             || parent instanceof TypeScriptTypeMember || parent instanceof TypeScriptEnumField 
             || parent instanceof ES6ImportExportSpecifier || parent instanceof XmlElement;
    });
  }

  private static boolean isDestructuringArrayElement(@Nullable PsiElement parent) {
    return parent instanceof JSVariable && parent.getParent() instanceof JSDestructuringArray;
  }

  private static boolean isArrayElement(@Nullable PsiElement parent) {
    return parent instanceof JSExpression && parent.getParent() instanceof JSArrayLiteralExpression;
  }

  /**
   * Two sibling ends of a moved unit and the full lines they occupy, attached comments included.
   */
  private static class ElementRange {
    @NotNull
    public final PsiElement first;
    @NotNull
    public final PsiElement second;
    @NotNull
    public final LineRange rangeToMove;

    ElementRange(@NotNull PsiElement first, @NotNull PsiElement second, @NotNull LineRange rangeToMove) {
      this.first = first;
      this.second = second;
      this.rangeToMove = rangeToMove;
    }
  }

  /**
   * XML mover adapted to JSX, where tags use JavaScript token types and may contain embedded
   * script.
   */
  static class JSXMover extends XmlMover {
    private static final TokenSet START_TAG_END_TOKEN_SET = TokenSet.create(XmlTokenType.XML_TAG_END, JSTokenTypes.XML_START_TAG_LIST);
    private static final TokenSet END_TAG_START_TOKEN_SET = TokenSet.create(XmlTokenType.XML_END_TAG_START, JSTokenTypes.XML_END_TAG_LIST);

    @NotNull
    @Override
    protected TextRange getTagContentRange(@NotNull XmlTag parent) {
      ASTNode startTagEnd = parent.getNode().findChildByType(START_TAG_END_TOKEN_SET);
      ASTNode endTagStart = parent.getNode().findChildByType(END_TAG_START_TOKEN_SET, startTagEnd);
      if (startTagEnd == null || endTagStart == null) {
        TextRange textRange = parent.getValue().getTextRange();
        assert textRange != null;
        return textRange;
      }
      return new TextRange(startTagEnd.getTextRange().getEndOffset(), endTagStart.getTextRange().getStartOffset());
    }

    @Override
    protected XmlElement getDestinationElement(@NotNull PsiFile file,
                                               @NotNull XmlElement sourceElement,
                                               int offset, boolean forward) {
      return getMeaningfulElementAtOffset(file, offset, forward, 
                                          candidate -> sourceElement instanceof XmlAttribute ? candidate instanceof XmlAttribute : isMovableXmlTagChild(candidate));
    }

    @Override
    protected XmlElement getSourceElement(@NotNull PsiFile file, int offset, boolean forward) {
      return getMeaningfulElementAtOffset(file, offset, forward, candidate -> candidate instanceof XmlAttribute ? true : isMovableXmlTagChild(candidate));
    }

    /**
     * Embedded script counts only when it sits directly in a tag; other elements count when they
     * are tag children.
     */
    private static boolean isMovableXmlTagChild(@NotNull PsiElement candidate) {
      return candidate instanceof JSEmbeddedContent ? candidate.getParent() instanceof XmlTag : candidate instanceof XmlTagChild;
    }
  }
}
