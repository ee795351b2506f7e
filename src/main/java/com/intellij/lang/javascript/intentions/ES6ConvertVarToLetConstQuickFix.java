/*
 * Rewrites a JavaScript `var` statement into `let` or `const`, either from the editor, for one
 * reported problem, or for many problems at once. Every route ends in applyFixImpl. It re-checks
 * availability, then asks defineFixActions, per variable, whether the declaration must move up
 * because it is referenced before it or outside its block. It then either inserts new declarations
 * at the target scope or rewrites the statement in place, and may merge generated declarations
 * with their first assignment. The touched elements collect in myToReformat and myGeneratedLets,
 * and the fluent setters must be called before the fix is applied. The batch route groups fixes by
 * file and passes a name-keyed reference map built once per file, instead of searching per
 * variable.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.BatchQuickFix;
import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.QuickFix;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.JSUnusedGlobalSymbolsInspection;
import com.intellij.lang.javascript.inspections.NewLineEraser;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.FindReferenceUtil;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementPredicate;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSDefaultRenameProcessor;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.BaseUsageViewDescriptor;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertVarToLetConstQuickFix implements LocalQuickFix, IntentionAction, HighPriorityAction, BatchQuickFix<CommonProblemDescriptor> {

  /**
   * Limit handed to the reference search in the full (non-quick) path of canBeConst, so a slow
   * search does not block the decision indefinitely.
   */
  private static final long SEARCH_TIMEOUT = 200;
  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.intentions.ES6ConvertVarToLetConstQuickFix");
  /**
   * A smart pointer rather than the statement itself, so the statement can still be found after
   * other edits to the same file, as in batch mode where several fixes run one after another.
   */
  private final SmartPsiElementPointer<JSVarStatement> myPointer;
  /**
   * Elements created or changed while applying the fix; at the end of applyFixImpl the ones still
   * valid and in the same file are reformatted.
   */
  private final List<PsiElement> myToReformat;
  /**
   * When set, a forced-const fix is offered whenever the statement can be const, and
   * convertDuplicateDeclarations lets the fix proceed even when duplicate declarations are not
   * converted.
   */
  private boolean myForceFix;
  /**
   * When set, the fix gives up if any variable would have to be moved, and duplicate declarations
   * are only accepted when there are none.
   */
  private boolean myConservative;
  /**
   * Passed on to canBeConst: when the name has too many occurrences to search, batch mode answers
   * false and interactive mode answers true.
   */
  private boolean myInBatch;
  private boolean myForceVariant;
  private boolean myForceConstVariant;
  /**
   * Declarations inserted by createDeclarations; later insertions at the same anchor are placed
   * after them, and applyFixImpl moves comments to them and tries to merge them with their first
   * assignment.
   */
  private final Set<PsiElement> myGeneratedLets = new HashSet<>();

  public ES6ConvertVarToLetConstQuickFix(JSVarStatement varStatement) {

    // Created from the statement's project; the pointer is only dereferenced later, when the fix
    // is checked or applied.
    myPointer = SmartPointerManager.getInstance(varStatement.getProject()).createSmartPsiElementPointer(varStatement);
    myToReformat = new SmartList<>();
  }

  /**
   * Returns this so the setters can be chained when the fix is built.
   */
  public ES6ConvertVarToLetConstQuickFix setForceFix(boolean forceFix) {
    myForceFix = forceFix;
    return this;
  }

  @Override
  public boolean startInWriteAction() {
    // invoke and applyFix open their own WriteAction, and the batch path runs inside the
    // refactoring processor, so the platform must not wrap the call.
    return false;
  }

  @Nullable
  @Override
  public PsiElement getElementToMakeWritable(@NotNull PsiFile currentFile) {
    // The whole file, not only the statement, is made writable, because declarations may be
    // inserted anywhere in it.
    return currentFile;
  }

  /**
   * Fixes the keyword regardless of analysis: true means `const`, false means `let`; this also
   * changes the text shown by getText.
   */
  public ES6ConvertVarToLetConstQuickFix forceVariant(boolean forceConstVariant) {
    myForceVariant = true;
    myForceConstVariant = forceConstVariant;
    return this;
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return getText();
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    // A forced variant names its keyword; otherwise the generic "let or const" message is used
    // because the choice is made per variable later.
    if (myForceVariant) {
      return JSBundle.message(myForceConstVariant ? "js.convert.var.to.const.text" : "js.convert.var.to.let.text");
    }
    return JSBundle.message("js.convert.var.to.let.or.const");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {

    // The pointer yields null once the statement has been removed, in which case nothing is
    // offered.
    JSVarStatement node = myPointer.getElement();
    if (node == null) {
      return false;
    }
    return isAvailableImpl(node);
  }

  /**
   * Duplicates are searched in the file for top-level code and in the enclosing function
   * otherwise. Any variable whose duplicates cannot be handled makes the fix unavailable. A forced
   * const needs canBeConst to hold, and unless myForceFix is set also needs no duplicates, because
   * a const cannot be re-declared as an assignment; the let and unforced variants only need the
   * duplicate check.
   */
  private boolean isAvailableImpl(JSVarStatement node) {

    ES6ConvertVarToLetConstInspection.ScopeInfo information = ES6ConvertVarToLetConstInspection.getScopeInformation(node);
    PsiElement scope = information.topLevel ? node.getContainingFile() : information.functionParent;

    boolean thereAreDuplicates = false;
    for (JSVariable variable : node.getVariables()) {
      Pair<List<JSVariable>, Boolean> duplicatesInfo = ES6ConvertVarToLetConstInspection.findDuplicates(variable, scope, information.blockParent);

      if (!duplicatesInfo.getSecond()) {
        return false;
      }
      // Collected over all variables, so one duplicate anywhere in the statement blocks the
      // unforced const variant.
      thereAreDuplicates |= !duplicatesInfo.getFirst().isEmpty();
    }

    if (myForceVariant && myForceConstVariant) {
      if (myForceFix) {
        // The quick flag is false here, so the project-wide use scope is searched rather than only
        // the current file.
        return canBeConst(node, false, myInBatch);
      }
      else if (thereAreDuplicates || !canBeConst(node, false, myInBatch)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {

    JSVarStatement element = myPointer.getElement();
    // The statement may have become invalid since the fix was offered; in that case the call does
    // nothing.
    if (element != null && element.isValid()) {
      WriteAction.run(() -> applyFixImpl(element, null));
    }
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.convert.var.to.let.or.const.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    // Only a descriptor anchored on the `var` keyword of a var statement is handled; any other
    // element is silently ignored.
    if (element != null && element.getNode().getElementType() == JSTokenTypes.VAR_KEYWORD && element.getParent() instanceof JSVarStatement) {
      WriteAction.run(() -> applyFixImpl(((JSVarStatement)element.getParent()), null));
    }
  }

  @Override
  public void applyFix(@NotNull Project project,
                       @NotNull CommonProblemDescriptor[] descriptors,
                       @NotNull List<PsiElement> psiElementsToIgnore,
                       @Nullable Runnable refreshViews) {
    // The processor collects the statements, shows them as usages if needed, and applies every fix
    // with a shared per-file reference map; the ignore list and refresh callback are not
    // consulted.
    BaseRefactoringProcessor processor = new MyBatchRefactoringProcessor(project, descriptors, getFamilyName());
    processor.run();
  }

  /**
   * The referenceMap is null for single fixes, in which case references are searched per variable
   * within the file. The eraser and comments mover are created before any edit so they capture the
   * statement as it is now.
   */
  private void applyFixImpl(@NotNull JSVarStatement varStatement, @Nullable MultiMap<String, PsiReference> referenceMap) {

    // Checked again because the code may have changed since the fix was offered, for instance by
    // an earlier fix in the same batch.
    if (!isAvailableImpl(varStatement)) {
      return;
    }

    NewLineEraser eraser = new NewLineEraser(varStatement);
    CommentsMover commentsMover = new CommentsMover(varStatement);
    PsiFile containingFile = varStatement.getContainingFile();
    JSVariable[] variables = varStatement.getVariables();

    List<Pair<JSVariable, Outcome>> moveList = new ArrayList<>();
    Set<JSVariable> stayLet = new HashSet<>();
    Set<JSVariable> stayConst = new HashSet<>();

    for (JSVariable variable : variables) {

      // defineFixActions may already rewrite duplicate declarations of this variable before its
      // outcome is known.
      Outcome outcome = defineFixActions(variable, referenceMap);

      // One failing variable stops the whole statement, so no keyword is changed for any of its
      // variables.
      if (!outcome.success) {
        return;
      }

      if (outcome.moveUp) {
        moveList.add(Pair.create(variable, outcome));
      }
      else {
        // With && binding tighter than ||, this reads: unforced and const-able, or forced const. A
        // forced let therefore puts every variable into stayLet even when it could be const.
        if (!myForceVariant && outcome.canBeConst || myForceVariant && myForceConstVariant) {
          stayConst.add(variable);
        }
        else {
          stayLet.add(variable);
        }
      }
    }

    // Conservative mode refuses to relocate declarations, so any variable needing a move aborts
    // the keyword rewrite.
    if (myConservative && !moveList.isEmpty()) {
      return;
    }

    // A declaration in a for or for-in header cannot be split, so once one variable must move,
    // every variable of the header moves with the first moved variable's outcome and the header
    // keeps only names or assignments.
    final boolean moveFromFor =
      !moveList.isEmpty() && (varStatement.getParent() instanceof JSForStatement || varStatement.getParent() instanceof JSForInStatement);
    if (moveFromFor) {
      Outcome outcome = moveList.get(0).getSecond();
      moveList.addAll(ContainerUtil.map(stayConst, variable -> Pair.create(variable, outcome)));
      moveList.addAll(ContainerUtil.map(stayLet, variable -> Pair.create(variable, outcome)));
      stayConst.clear();
      stayLet.clear();
    }

    final List<JSVariable> movedVariables = ContainerUtil.map(moveList, pair -> pair.getFirst());
    // Variables whose outcome can be const carry their initializer into the new const declaration,
    // so their original occurrence is removed entirely instead of being turned into an assignment.
    final List<JSVariable> movedWithInitializerVariables =
      ContainerUtil.map(ContainerUtil.filter(moveList, pair -> pair.getSecond().canBeConst), pair -> pair.getFirst());

    for (Pair<JSVariable, Outcome> pair : moveList) {
      createDeclarations(varStatement, pair.getFirst(), pair.getSecond());
    }

    boolean stayLetEmpty = stayLet.isEmpty();
    boolean stayConstEmpty = stayConst.isEmpty();
    if (moveFromFor) {
      for (Pair<JSVariable, Outcome> pair : moveList) {
        replaceVariableWithAssignmentInPlace(pair.getFirst());
      }
    }
    else {
      JSVariableInitializationExtractor extractor = new JSVariableInitializationExtractor(movedVariables, varStatement);
      // Moved variables without a movable initializer stay behind in the extractor, which turns
      // them into plain assignments.
      extractor.deleteExtracted(movedWithInitializerVariables);

      // If no conversion is required or both types of variables are present then simply move declaration with initializer
      if (myForceVariant || stayConstEmpty != stayLetEmpty) {
        // Example: stayConst = {a}, stayLet = {} gives stayLetEmpty true and stayConstEmpty false,
        // so the flags differ and CONST is chosen for the whole statement. When both sets are
        // non-empty, the else branch tells the extractor which variables become const.
        JSVarStatement.VarKeyword keyword = myForceVariant
                                            ? myForceConstVariant ? JSVarStatement.VarKeyword.CONST : JSVarStatement.VarKeyword.LET
                                            : stayLetEmpty ? JSVarStatement.VarKeyword.CONST : JSVarStatement.VarKeyword.LET;

        extractor.withNewKeyword(keyword);
      }
      else {
        extractor.toBeConst(stayConst);
      }
      myToReformat.addAll(extractor.transform());
    }

    // Only declarations inserted by createDeclarations are candidates for merging; in-place
    // rewrites are left as they are.
    if (!myGeneratedLets.isEmpty()) {

      commentsMover.move(myGeneratedLets, myToReformat);

      for (PsiElement let : myGeneratedLets) {
        // The validity check matters because an earlier merge in this loop may already have
        // replaced or removed a generated statement.
        if (let instanceof JSVarStatement && let.isValid() && new MergeDeclarationAndInitializationPredicate().setReferenceMap(referenceMap).satisfiedBy(let)) {
          myToReformat.addAll(mergeDeclarationAndAssignment((JSVarStatement)let));
        }
      }
    }

    // The eraser runs after all edits so it sees the final layout. Reformatting is then limited to
    // elements that survived and still belong to this file, because later steps may have replaced
    // earlier entries.
    eraser.process();
    myToReformat.stream()
                .filter(element -> element.isValid() && containingFile.equals(element.getContainingFile()))
                .forEach(el -> FormatFixer.create(el, FormatFixer.Mode.Reformat).fixFormat());
  }

  /**
   * Returns whether the fix may proceed for this variable. Duplicates are converted only when
   * findDuplicates allows it, conservative mode sees none, and the variant is not a forced const;
   * a forced const would need the duplicates to stay declarations.
   */
  private boolean convertDuplicateDeclarations(@NotNull JSVariable variable,
                                               PsiElement variableScopeElement,
                                               PsiElement variableBlockScope,
                                               @Nullable MultiMap<String, PsiReference> referenceMap) {

    Pair<List<JSVariable>, Boolean> pair = ES6ConvertVarToLetConstInspection.findDuplicates(variable, variableScopeElement, variableBlockScope);
    if (pair.getSecond() && (!myConservative || pair.getFirst().isEmpty()) && !(myForceVariant && myForceConstVariant)) {
      for (JSVariable duplicate : pair.getFirst()) {
        replaceVariableWithAssignmentInPlace(duplicate);
      }

      // The batch reference map was built before these edits, so references inside the newly
      // created assignment statements are added under the variable's name, letting
      // defineFixActions see the new writes.
      if (referenceMap != null && !myToReformat.isEmpty()) {
        for (PsiElement element : myToReformat) {
          if (element instanceof JSExpressionStatement) {
            Collection<JSReferenceExpression> expressions = PsiTreeUtil.findChildrenOfType(element, JSReferenceExpression.class);
            for (JSReferenceExpression expression : expressions) {
              if (variable.getName() != null && variable.getName().equals(expression.getReferenceName())) {
                referenceMap.putValue(variable.getName(), expression);
              }
            }
          }
        }
      }

      return true;
    }

    // Without conversion the fix still proceeds when forced, leaving the duplicates untouched.
    if (myForceFix || myForceVariant && myForceConstVariant) {
      return true;
    }

    return false;
  }

  /**
   * Turns another declaration of the same name into code that no longer declares it. Without an
   * initializer it is deleted, except in a for or for-in header, where the whole var statement is
   * replaced by the bare name, e.g. `for (var k in o)` becomes `for (k in o)`. With an initializer
   * the extractor rewrites it and its output is queued for reformatting.
   */
  private void replaceVariableWithAssignmentInPlace(JSVariable duplicate) {
    final PsiElement parent = duplicate.getParent();
    if (parent instanceof JSVarStatement && duplicate.getName() != null) {
      final JSVarStatement varStatement = (JSVarStatement)parent;
      if (duplicate.getInitializer() == null) {
        if (varStatement.getParent() instanceof JSForStatement || varStatement.getParent() instanceof JSForInStatement) {
          myToReformat.add(
            duplicate.getParent().replace(JSPsiElementFactory.createJSExpression(duplicate.getName(), duplicate))
          );
        }
        else {
          duplicate.delete();
        }
      }
      else {
        myToReformat.addAll(new JSVariableInitializationExtractor(duplicate).transform());
      }
    }
  }

  /**
   * Builds a declaration from a template text with the file's semicolon style, then swaps the
   * placeholder variable for copies of existing variables. `const` is chosen only when forced, or
   * when unforced, const-able and keeping the initializer, since a const without an initializer
   * would be invalid. Example: one variable `x = 5` with moveInitializer false yields `let x;`,
   * because everything from `=` on, except whitespace, is removed from the copy.
   */
  @NotNull
  private JSVarStatement createLetStatement(final boolean canBeConst,
                                            final @NotNull PsiFile file,
                                            final List<JSVariable> existingVariables,
                                            final boolean moveInitializer) {
    String semicolon = JSCodeStyleSettings.getSemicolon(file);

    final String text;
    if (myForceVariant && myForceConstVariant || !myForceVariant && canBeConst && moveInitializer) {
      text = "const a" + semicolon;
    }
    else {
      text = "let a" + semicolon;
    }
    // At least one variable is required; the first one also serves as the context for parsing the
    // template.
    assert !existingVariables.isEmpty();
    final JSVarStatement newStatement = JSPsiElementFactory.createJSStatement(text, existingVariables.get(0), JSVarStatement.class);
    final JSVariable first = newStatement.getVariables()[0];
    PsiElement after = first;
    for (JSVariable variable : existingVariables) {
      // On the first pass `after` still equals the placeholder, so no comma precedes the first
      // copy; each later copy is preceded by one.
      if (after != first) {
        after = newStatement.addAfter(JSChangeUtil.createCommaPsiElement(variable), after);
      }
      JSVariable copy = (JSVariable)variable.copy();

      if (!moveInitializer && copy.getInitializer() != null) {
        PsiElement current = copy.getFirstChild();
        List<PsiElement> elements = new ArrayList<>();
        boolean eqFound = false;
        while (current != null) {
          PsiElement sibling = current.getNextSibling();
          if (current.getNode().getElementType().equals(JSTokenTypes.EQ)) {
            eqFound = true;
          }
          // Whitespace is kept; the reformat at the end of applyFixImpl tidies it.
          if (eqFound && !(current instanceof PsiWhiteSpace)) {
            elements.add(current);
          }
          current = sibling;
        }
        for (PsiElement element : elements) {
          element.delete();
        }
      }
      after = newStatement.addAfter(copy, after);
    }
    // The placeholder is removed only after the copies are added, because it served as the first
    // insertion anchor.
    first.delete();
    myToReformat.add(newStatement);
    return newStatement;
  }

  /**
   * Decides where the new declaration goes and inserts it. At top level the scope is the enclosing
   * embedded content or file, and the anchor is the statement holding the earliest reference
   * before the declaration, or else the var statement's outermost ancestor below the file. Inside
   * a function the scope is the chosen block or the function body, and the anchor is its first
   * source element. Without an anchor the declaration is appended to the scope.
   */
  private void createDeclarations(@NotNull JSVarStatement varStatement, @NotNull JSVariable variable, @NotNull Outcome outcome) {

    PsiElement anchor = null;
    PsiElement scope;
    if (outcome.topLevel) {

      JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(variable, JSEmbeddedContent.class);
      scope = embeddedContent != null ? embeddedContent : variable.getContainingFile();

      if (outcome.firstReference != null) {

        // A reference that is itself a source element is used as the anchor directly.
        if (outcome.firstReference instanceof JSSourceElement) {
          anchor = outcome.firstReference;
        }
        else {
          PsiElement current = outcome.firstReference;
          // Climbs through enclosing source elements until reaching one that is a direct child of
          // the scope; if none is found the anchor stays null and the fallback below applies.
          while (current != null && !scope.equals(current.getParent())) {
            current = PsiTreeUtil.getParentOfType(current, JSSourceElement.class);
          }

          anchor = current;
        }
      }

      if (anchor == null) {
        anchor = getLastParentStatementBeforeFileLevel(varStatement);
      }
    }
    else {
      scope = outcome.myBlockParentAsMoveTarget != null
              ? outcome.myBlockParentAsMoveTarget
              : PsiTreeUtil.getChildOfType(outcome.functionParent, JSBlockStatement.class);
      anchor = PsiTreeUtil.getChildOfType(scope, JSSourceElement.class);
    }

    // A function without a body block and without a target block gives no place to insert, so the
    // variable is left unmoved.
    if (scope == null) {
      return;
    }

    // The initializer moves only with a const; otherwise it stays at the original place and is
    // turned into an assignment by applyFixImpl.
    boolean moveInitializer = variable.getInitializer() != null && outcome.canBeConst;

    JSVarStatement statement = createLetStatement(outcome.canBeConst, variable.getContainingFile(), Collections.singletonList(variable), moveInitializer);

    PsiElement created;
    if (anchor != null) {

      if (myGeneratedLets.contains(anchor)) {

        // skip over the already generated declarations and insert after the last of them
        PsiElement current = anchor;
        while (true) {
          // Whitespace siblings are stepped over, so generated declarations separated only by
          // whitespace count as one run.
          if (current.getNextSibling().getNode().getElementType() == JSTokenTypes.WHITE_SPACE) {
            current = current.getNextSibling();
            continue;
          }

          current = current.getNextSibling();
          // The run of generated declarations has ended; the new one goes after its last member,
          // so declarations keep the order in which they were created.
          if (!myGeneratedLets.contains(current)) {
            while (myGeneratedLets.contains(anchor.getNextSibling())) {
              anchor = anchor.getNextSibling();
            }

            created = scope.addAfter(statement, anchor);
            break;
          }
          anchor = current;
        }
      }
      else {

        PsiElement current = anchor;
        // Walks backwards over comments and whitespace before the anchor. A comment that
        // CommentsMover ties to the anchor becomes the new anchor, so the declaration lands above
        // the comment instead of between it and its statement; the first unrelated comment stops
        // the walk.
        while (current.getPrevSibling() instanceof PsiComment || current.getPrevSibling() instanceof PsiWhiteSpace) {
          current = current.getPrevSibling();
          if (current instanceof PsiComment) {
            PsiElement associatedElement = CommentsMover.findAssociatedElementForComment(((PsiComment)current));
            if (associatedElement != null && PsiTreeUtil.isAncestor(associatedElement, anchor, false)) {
              anchor = current;
            }
            else {
              break;
            }
          }
        }

        created = scope.addBefore(statement, anchor);
      }

      // Only anchored insertions are recorded, so a declaration appended to the end of a scope is
      // never skipped over or merged later.
      myGeneratedLets.add(created);
    }
    else {
      scope.add(statement);
    }
  }

  /**
   * Climbs until the parent is a file or there is no parent, returning the ancestor that sits
   * directly in the file.
   */
  private static PsiElement getLastParentStatementBeforeFileLevel(JSVarStatement statement) {
    PsiElement current = statement;
    while (!(current.getParent() instanceof PsiFile) && current.getParent() != null) {
      current = current.getParent();
    }
    return current;
  }

  /**
   * True only if every variable has an initializer, is named, is not in a classic for header, and
   * has no reference that writes it. In a loop, a reference outside the variable's block scope
   * also rules out const. The first failing variable decides the result; quick searches only the
   * current file.
   */
  public static boolean canBeConst(@NotNull JSVarStatement statement, boolean quick, boolean inBatch) {
    for (JSVariable variable : statement.getVariables()) {
      if (!variable.hasInitializer()) {
        return false;
      }
      if (variable.getInitializer() != null && (statement.getParent() instanceof JSForStatement)) {
        return false;
      }

      if (variable.getName() == null) {
        return false;
      }
      Collection<PsiReference> references;

      if (quick) {
        references = JSDefaultRenameProcessor.findReferencesForScope(variable, false, GlobalSearchScope.fileScope(statement.getContainingFile()));
      }
      else {
        SearchScope scope = statement.getUseScope();
        if (scope instanceof LocalSearchScope) {
          // A local use scope is widened to whole files, because the search below requires a
          // GlobalSearchScope and the cast relies on it.
          scope = GlobalSearchScope.filesScope(statement.getProject(), Arrays.asList(((LocalSearchScope)scope).getVirtualFiles()));
        }
        GlobalSearchScope scopeForSearch = JSUnusedGlobalSymbolsInspection.skipLibraryFiles(statement.getProject(), (GlobalSearchScope)scope);
        PsiSearchHelper.SearchCostResult cheapEnoughToSearch = PsiSearchHelper
          .getInstance(statement.getProject())
          .isCheapEnoughToSearch(variable.getName(), scopeForSearch, null, null);
        // When the name is too common to search cheaply, the answer is a guess: true interactively
        // and false in batch mode.
        if (cheapEnoughToSearch == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
          return !inBatch;
        }
        references = JSDefaultRenameProcessor.findReferencesForScope(variable, false, scopeForSearch, SEARCH_TIMEOUT);
      }


      final PsiElement scope = getBlockDeclarationScope(variable);
      final PsiElement statementParent = statement.getParent();
      for (PsiReference reference : references) {
        if (reference instanceof PsiElement) {
          if (isWriteAccess(((PsiElement)reference))) {
            return false;
          }

          if (statementParent instanceof JSLoopStatement && !PsiTreeUtil.isAncestor(scope, (PsiElement)reference, true)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * The nearest enclosing block, execution scope, switch or loop, i.e. the region a `let`
   * declaration would be visible in.
   */
  @Contract("null -> null")
  private static PsiElement getBlockDeclarationScope(JSVariable variable) {
    return PsiTreeUtil.getParentOfType(
      variable,
      JSBlockStatement.class, JSExecutionScope.class, JSSwitchStatement.class, JSLoopStatement.class);
  }

  /**
   * Returns an Outcome with success false when the variable has no name, is neither top level nor
   * in a block inside a function, or its duplicates cannot be handled. Otherwise each reference is
   * checked for writes, for the earliest position before the declaration, and for whether moving
   * up is needed. moveUp is set when a reference comes earlier in the text, or lies outside the
   * block the `let` would be confined to.
   */
  private Outcome defineFixActions(final JSVariable variable, @Nullable MultiMap<String, PsiReference> referenceMap) {

    final Outcome result = new Outcome();
    final String variableName = variable.getName();

    if (variableName == null) {
      return result;
    }

    ES6ConvertVarToLetConstInspection.ScopeInfo variableScope = ES6ConvertVarToLetConstInspection.getScopeInformation(variable);

    if (!(variableScope.topLevel || (variableScope.functionParent != null && variableScope.blockParent != null))) {
      return result;
    }

    result.functionParent = variableScope.functionParent;
    result.topLevel = variableScope.topLevel;
    result.isEmbedded = variableScope.isEmbedded;

    PsiElement variableScopeElement = getFileOrEmbeddedScopeElement(variable, result);
    // The scope the new `let` would have: the wrapping block, or the whole file when there is
    // none.
    PsiElement futureVariableScopeElement =
      variableScope.wrappingBlockParent == null ? variable.getContainingFile() : variableScope.wrappingBlockParent;

    if (!convertDuplicateDeclarations(variable, variableScopeElement, variableScope.blockParent, referenceMap)) {
      return result;
    }

    boolean changes = false;
    boolean hasReferencesOutsideBlock = false;

    // In batch mode the map is used instead of a search; it is keyed only by name, so it can hold
    // references to other same-named variables in the file.
    Collection<PsiReference> references = referenceMap != null
                                         ? referenceMap.get(variableName)
                                         : JSDefaultRenameProcessor.findReferencesForScope(variable, false,
                                                                                           GlobalSearchScope.fileScope(variable.getContainingFile()));

    Collection<PsiElement> asElements = new ArrayList<>();
    {
      asElements.addAll(ContainerUtil.mapNotNull(references, reference -> reference instanceof PsiElement ? (PsiElement)reference : null));
    }

    for (PsiElement referenceElement : asElements) {

      if (variable.equals(referenceElement)) {
        continue;
      }

      ES6ConvertVarToLetConstInspection.ScopeInfo scopeInfo = ES6ConvertVarToLetConstInspection.getScopeInformation(referenceElement);
      if (referenceMap != null) {
        // Filters out map entries from outside the variable's function, which belong to other
        // variables with the same name.
        if (variableScope.functionParent != null && scopeInfo.functionParent == null) {
          continue;
        }
        else if (variableScope.functionParent != null && scopeInfo.functionParent != null) {
          if (!PsiTreeUtil.isAncestor(variableScope.functionParent, scopeInfo.functionParent, false)) {
            continue;
          }
        }
      }

      if (isWriteAccess(referenceElement)) {
        changes = true;
      }

      boolean beforeInText = beforeInText(referenceElement, variable);
      // Tracks the earliest reference that precedes the declaration; createDeclarations uses it as
      // the top-level insertion anchor.
      if (beforeInText && (result.firstReference == null || beforeInText(referenceElement, result.firstReference))) {
        result.firstReference = referenceElement;
      }

      JSSourceElement parentStatement = PsiTreeUtil.getParentOfType(referenceElement, JSSourceElement.class);
      // References whose nearest enclosing source element is the declaring statement do not force
      // a move.
      if (parentStatement == variable.getParent()) {
        continue;
      }

      if (PsiTreeUtil.isAncestor(variableScope.blockParent, referenceElement, true)) {
        // Inside its own block a reference forces a move if it comes first, or if it lies in the
        // variable's block but outside the wrapping block that would confine the new declaration.
        if (beforeInText || (variableScope.blockParent != variableScope.wrappingBlockParent &&
                             !PsiTreeUtil.isAncestor(variableScope.wrappingBlockParent, referenceElement, true))) {
          result.moveUp = true;
        }
      }
      else if (PsiTreeUtil.isAncestor(variableScopeElement, referenceElement, true)) {
        hasReferencesOutsideBlock = true;
        // Outside the block but within the function or file, a reference forces a move if it comes
        // first or its own block is not inside the future scope.
        if (beforeInText || !PsiTreeUtil.isAncestor(futureVariableScopeElement, scopeInfo.blockParent == null ?
                                                                                variable.getContainingFile() : scopeInfo.blockParent, false)) {
          result.moveUp = true;
        }
      }
    }

    // With all references inside the variable's block, the declaration can go to the top of that
    // block instead of the function body.
    if (!hasReferencesOutsideBlock) {
      result.myBlockParentAsMoveTarget = variableScope.blockParent;
    }

    // A variable never written and having an initializer can become const, e.g. `var n = 1` read
    // only; one `n++` anywhere clears it.
    result.canBeConst = !changes && variable.getInitializer() != null;

    result.success = true;
    return result;
  }

  private static PsiElement getFileOrEmbeddedScopeElement(JSVariable variable, Outcome result) {

    if (result.isEmbedded) {
      JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(variable, JSEmbeddedContent.class);
      if (embeddedContent != null) {
        return embeddedContent;
      }
    }

    // Embedded code is scoped to its embedded content; otherwise the file for top-level variables
    // and the enclosing function for the rest.
    return result.topLevel ? variable.getContainingFile() : result.functionParent;
  }

  private static boolean beforeInText(PsiElement element, PsiElement variable) {
    // Strict comparison of start offsets, so an element starting at the same offset is not counted
    // as before.
    return element.getTextRange().getStartOffset() < variable.getTextRange().getStartOffset();
  }

  private static boolean isWriteAccess(PsiElement element) {
    // Anything other than a pure read counts, so both `x = 1` and `x++` are writes.
    return JSReadWriteAccessDetector.ourInstance.getExpressionAccess(element) != ReadWriteAccessDetector.Access.Read;
  }

  public ES6ConvertVarToLetConstQuickFix setConservative(boolean conservative) {
    myConservative = conservative;
    return this;
  }

  public ES6ConvertVarToLetConstQuickFix setInBatch(boolean inBatch) {
    myInBatch = inBatch;
    return this;
  }

  /**
   * For each generated variable without an initializer, finds its first reference after the
   * declaration. If that reference is the target of an assignment statement in the same parent,
   * the assignment is replaced by a declaration with the value, and the variable is removed from
   * the original statement. Example: `let a;` followed by `a = f();` becomes `let a=f();`. Returns
   * the statements to reformat.
   */
  private static List<PsiElement> mergeDeclarationAndAssignment(JSVarStatement varStatement) {

    List<PsiElement> modified = new LinkedList<>();

    DialectOptionHolder holder = DialectDetector.dialectOfElement(varStatement);
    // Only ECMAScript 4 and TypeScript dialects get a type annotation, taken from the variable's
    // JS type.
    boolean hasType = holder != null && (holder.isECMA4 || holder.isTypeScript);

    final List<JSVariable> toRemove = new SmartList<>();
    final JSVariable[] variables = varStatement.getVariables();

    List<JSVariable> mergeable = Arrays.stream(variables).filter(variable -> !variable.hasInitializer()).collect(Collectors.toList());
    if (mergeable.isEmpty()) {
      return Collections.emptyList();
    }

    NewLineEraser varStatementEraser = new NewLineEraser(varStatement);
    List<NewLineEraser> erasers = new SmartList<>();
    // When every variable merges, the original statement is fully replaced, which decides how
    // comments and newlines are carried over below.
    boolean allVariablesConverted = mergeable.size() == variables.length;
    final CommentsMover commentsMover = new CommentsMover(varStatement);

    mergeable.forEach(variable -> {

      String typePrefix = null;
      if (hasType) {
        if (variable.getJSType() != null) {
          typePrefix = ":" + variable.getJSType().getTypeText(JSType.TypeTextFormat.CODE);
        }
      }

      if (!variable.hasInitializer()) {

        Iterator<PsiElement> referenceIterator = FindReferenceUtil.getReferencesAfter(variable, variable.getTextRange().getEndOffset()).iterator();
        JSReferenceExpression firstReference = referenceIterator.hasNext() ? (JSReferenceExpression)referenceIterator.next() : null;

        if (firstReference != null && firstReference.getParent() instanceof JSDefinitionExpression) {

          JSExpressionStatement assignmentStatement =
            (JSExpressionStatement)firstReference.getParent().getParent().getParent();

          if (assignmentStatement != null && assignmentStatement.getParent().equals(varStatement.getParent())) {

            String assignmentText = ((JSAssignmentExpression)firstReference.getParent().getParent()).getROperand().getText();
            // Builds text such as `let a:number=f();`, keeping the original keyword, the optional
            // type and the assigned value as written.
            String newText = String.format("%s %s%s=%s%s",
                                           varStatement.getVarKeyword().getText(),
                                           firstReference.getReferenceName(), StringUtil.notNullize(typePrefix),
                                           assignmentText, JSCodeStyleSettings.getSemicolon(varStatement.getContainingFile()));

            NewLineEraser eraser = new NewLineEraser(assignmentStatement);
            erasers.add(eraser);

            // The assignment's doc comment is prepended to the new text so it survives the
            // replacement.
            JSStatement statement =
              JSChangeUtil.replaceStatement(assignmentStatement,
                                               JSPsiElementFactory.createJSStatement(appendComments(assignmentStatement, newText), assignmentStatement)
              );
            if (statement == null) {
              return;
            }
            // Only for the first replacement when all variables merge, the comments of the
            // original declaration are moved onto it.
            if (allVariablesConverted && modified.isEmpty()) {
              Set<PsiElement> elements = Collections.singleton(statement);
              commentsMover.move(elements, elements);
            }
            eraser.registerEquivalent(statement);
            modified.add(statement);

            toRemove.add(variable);
          }
        }
      }
    });

    // Variables are deleted after the loop so the iteration and reference lookups above still see
    // the original statement.
    toRemove.forEach(PsiElement::delete);
    if (allVariablesConverted || !commentsMover.hasAfterComments()) {
      varStatementEraser.process();
    }
    erasers.forEach(NewLineEraser::process);
    // The statement may have disappeared with its deleted variables; it is returned for
    // reformatting only while still valid.
    if (varStatement.isValid()) {
      modified.add(varStatement);
    }

    return modified;
  }

  @NotNull
  private static String appendComments(@NotNull final JSStatement statement, @NonNls @NotNull final String text) {
    // When the statement has a JSDoc comment, the text from that comment through the following
    // comments and whitespace is prepended to the new text; otherwise the text is returned
    // unchanged.
    final PsiComment comment = JSDocumentationUtils.findDocComment(statement);
    if (comment instanceof JSDocComment) {
      StringBuilder sb = new StringBuilder();
      PsiElement current = comment;
      while (current instanceof PsiComment || current instanceof PsiWhiteSpace) {
        sb.append(current.getText());
        current = current.getNextSibling();
      }
      return sb.toString() + text;
    }

    return text;
  }

  /**
   * Result of defineFixActions for one variable; success stays false unless the analysis ran to
   * its end.
   */
  private static class Outcome {
    private boolean success = false;
    private boolean moveUp = false;
    private PsiElement myBlockParentAsMoveTarget;
    private JSNamedElement functionParent;
    private boolean topLevel;
    private boolean canBeConst;
    private PsiElement firstReference;
    private boolean isEmbedded;
  }

  /**
   * Holds for a var statement without error elements if a variable lacking an initializer has, as
   * its first later reference, the target of an assignment statement in the same parent. The first
   * variable whose first reference is such an assignment decides the answer.
   */
  private static class MergeDeclarationAndInitializationPredicate implements JSElementPredicate {

    @Nullable
    private MultiMap<String, PsiReference> myReferenceMap;

    public MergeDeclarationAndInitializationPredicate setReferenceMap(@Nullable MultiMap<String, PsiReference> referenceMap) {
      myReferenceMap = referenceMap;
      return this;
    }

    @Override
    public boolean satisfiedBy(@NotNull PsiElement element) {

      if (!(element instanceof JSVarStatement)) {
        return false;
      }
      JSVarStatement varStatement = (JSVarStatement)element;

      if (PsiUtilCore.hasErrorElementChild(varStatement)) {
        return false;
      }

      for (JSVariable variable : varStatement.getVariables()) {

        if (!variable.hasInitializer()) {

          JSReferenceExpression firstReference = getFirstReference(variable);

          if (firstReference != null) {

            final PsiElement parent = firstReference.getParent();
            if (parent instanceof JSDefinitionExpression && parent.getParent() instanceof JSAssignmentExpression) {

              PsiElement expression = parent.getParent().getParent();
              if (expression instanceof JSExpressionStatement) {
                return
                  expression.getParent() != null && expression.getParent().equals(varStatement.getParent());
              }
            }
          }
        }
      }

      return false;
    }

    /**
     * In batch mode picks, among the mapped references of this name, the valid reference
     * expression with the smallest start offset after the variable's end; otherwise takes the
     * first result of a search after the variable. A name missing from the map yields null.
     */
    @Nullable
    private JSReferenceExpression getFirstReference(JSVariable variable) {

      if (myReferenceMap != null) {
        Collection<PsiReference> references = myReferenceMap.get(variable.getName());

        if (!references.isEmpty()) {

          List<PsiReference> list = new ArrayList<>(references);
          Optional<PsiReference> min = list
            .stream()
            .filter(reference -> {

              final PsiElement refElement = reference.getElement();
              return refElement instanceof JSReferenceExpression && refElement.isValid() &&
                     refElement.getTextRange().getStartOffset() > variable.getTextRange().getEndOffset();
            }).min(
              Comparator.comparingInt(o -> o.getElement().getTextRange().getStartOffset()));

          return (JSReferenceExpression)min.orElse(null);
        }
      }
      else {
        Iterator<PsiElement> referenceIterator =
          FindReferenceUtil.getReferencesAfter(variable, variable.getTextRange().getEndOffset()).iterator();

        return referenceIterator.hasNext() ? (JSReferenceExpression)referenceIterator.next() : null;
      }

      return null;
    }
  }

  /**
   * Lets the batch fix run as a refactoring. findUsages collects the statements;
   * performRefactoring builds one reference map per file and applies each fix of that file with
   * it, postponing formatting until all edits are done.
   */
  private static class MyBatchRefactoringProcessor extends BaseRefactoringProcessor {

    /**
     * Fixes grouped by the file of their statement.
     */
    final MultiMap<VirtualFile, ES6ConvertVarToLetConstQuickFix> myFixesMap;
    /**
     * Names of all variables declared by the fixed statements, per file; fillReferenceMap keeps
     * only references to these names.
     */
    final MultiMap<VirtualFile, String> myWords;
    final List<PsiElement> myElements;
    private final Project myProject;
    private final CommonProblemDescriptor[] myDescriptors;
    private final String myFamilyName;

    MyBatchRefactoringProcessor(Project project, CommonProblemDescriptor[] descriptors, String familyName) {
      super(project);
      myProject = project;
      myDescriptors = descriptors;
      myFamilyName = familyName;
      myFixesMap = new MultiMap<>();
      myWords = new MultiMap<>();
      myElements = new ArrayList<>();
    }

    @NotNull
    @Override
    protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
      return new BaseUsageViewDescriptor();
    }

    @NotNull
    @Override
    protected UsageInfo[] findUsages() {

      fillFixesMap(myDescriptors, myFixesMap, myWords, myElements);
      UsageInfo[] infos = ContainerUtil.map2Array(myElements, UsageInfo.class, element -> new UsageInfo(element));

      return infos;
    }

    @Override
    protected void performRefactoring(@NotNull UsageInfo[] usages) {

      PostprocessReformattingAspect.getInstance(myProject).postponeFormattingInside(() -> {

        for (VirtualFile file : myFixesMap.keySet()) {

          Collection<ES6ConvertVarToLetConstQuickFix> fixes = myFixesMap.get(file);
          // All fixes in the group share one file, so the first fix's pointer gives it.
          PsiFile containingFile = fixes.iterator().next().myPointer.getContainingFile();

          LOG.assertTrue(containingFile != null);
          MultiMap<String, PsiReference> referenceMap = new MultiMap<>();

          // Built once per file before any fix runs; convertDuplicateDeclarations adds to it when
          // it creates new assignments.
          fillReferenceMap(myWords, containingFile, referenceMap);

          for (ES6ConvertVarToLetConstQuickFix fix : fixes) {

            final JSVarStatement element = fix.myPointer.getElement();
            if (element != null && element.isValid()) {
              fix.applyFixImpl(element, referenceMap);
            }
          }
        }
      });
    }

    @NotNull
    @Override
    protected String getCommandName() {
      return myFamilyName;
    }

    /**
     * Keeps only unqualified reference expressions whose name was collected for this file, and
     * stores each under the name of the named element it resolves to. Example: with `var a` being
     * fixed, `a` is kept but `obj.a` is not.
     */
    private static void fillReferenceMap(MultiMap<VirtualFile, String> words,
                                         PsiFile containingFile,
                                         MultiMap<String, PsiReference> referenceMap) {

      Collection<JSReferenceExpression> references = PsiTreeUtil.findChildrenOfType(containingFile, JSReferenceExpression.class);
      references =
        ContainerUtil.filter(references, expression -> expression.getQualifier() == null &&
                                                       words.get(containingFile.getVirtualFile()).contains(expression.getReferenceName()));

      for (JSReferenceExpression reference : references) {
        PsiElement resolve = reference.resolve();
        if (resolve != null && resolve.isValid() && resolve instanceof JSNamedElement) {
          referenceMap.putValue(((JSNamedElement)resolve).getName(), reference);
        }
      }
    }

    /**
     * Every fix on every descriptor must be this class, or an AssertionError is thrown. Each valid
     * statement in a valid file becomes a usage element, its variable names are recorded, and the
     * fix is grouped under that file.
     */
    private static void fillFixesMap(@NotNull CommonProblemDescriptor[] descriptors,
                                     MultiMap<VirtualFile, ES6ConvertVarToLetConstQuickFix> fixesMap,
                                     MultiMap<VirtualFile, String> words,
                                     List<PsiElement> elements) {

      for (CommonProblemDescriptor descriptor : descriptors) {
        QuickFix[] fixes = descriptor.getFixes();
        if (fixes != null) {

          for (QuickFix fix : fixes) {

            if (fix instanceof ES6ConvertVarToLetConstQuickFix) {

              SmartPsiElementPointer<JSVarStatement> pointer = ((ES6ConvertVarToLetConstQuickFix)fix).myPointer;
              JSVarStatement element = pointer.getElement();

              if (element != null && element.isValid()) {

                VirtualFile file = pointer.getVirtualFile();
                if (file != null && file.isValid()) {
                  elements.add(element);
                  for (JSVariable variable : element.getVariables()) {
                    words.putValue(file, variable.getName()); //collect all variables in file
                  }

                  fixesMap.putValue(file, ((ES6ConvertVarToLetConstQuickFix)fix));
                }
              }
            }
            else {
              throw new AssertionError();
            }
          }
        }
      }
    }
  }
}
