/*
 * Walks a function, script or other execution scope and reports its data and control flow to a
 * JSControlFlowProcessor as a stream of events: value reads and writes, branchings and their
 * branches, finished statements and encountered functions. One anonymous recursive visitor carries
 * the walk; each override decides in what order child nodes are visited, because that order is the
 * order the processor sees reads and writes. Loops are visited once and then partly revisited with
 * writes suppressed, to stand for a later iteration. A flag and a stack of blocks skip statements
 * that follow a return, break, continue or throw in the same block.
 */
package com.intellij.lang.javascript.psi.controlflow;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThrowExpression;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSWhileStatement;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class JSControlFlowUtils {

  public static void processControlFlowFor(JSExecutionScope element, final JSControlFlowProcessor controlFlowProcessor) {
    // Children are visited, not the scope itself, so the scope node produces no events of its own.
    element.acceptChildren(new JSRecursiveElementVisitor() {

      // Set after a jump statement directly inside a block, so the remaining statements of that
      // block are skipped; it is reset in visitJSStatement when that block is popped from the
      // blocks stack.
      boolean ceaseCurrentBlock = false;
      // True while the children of a definition expression are visited, so references nested in a
      // destructuring target are reported as writes rather than reads.
      boolean isInsideDefinitionExpression = false;
      // True while a for-in loop with no declaration statement is visited, so references in its
      // variable expression and body take the same write handling as definition targets.
      boolean isInsideForWithAssignment = false;
      // Stack of the block statements currently entered; the top is the block whose rest is
      // skipped once ceaseCurrentBlock is set.
      final List<JSElement> blocks = new ArrayList<JSElement>();
      // Set only while replayLoopPart revisits part of a loop; it suppresses the writes reported
      // by assignments and postfix increments.
      private boolean mySkipWritesWhenReplay;

      @Override
      public void visitJSDefinitionExpression(final JSDefinitionExpression node) {
        final boolean wasInsideDefinitionExpression = isInsideDefinitionExpression;
        isInsideDefinitionExpression = true;
        // Children are visited first so reads inside the target are reported before the write; the
        // previous flag value is restored afterwards so nested definitions do not clear an outer
        // one.
        super.visitJSDefinitionExpression(node);
        isInsideDefinitionExpression = wasInsideDefinitionExpression;

        final PsiElement parent = node.getParent();
        final JSExpression expression = node.getExpression();
        if (parent instanceof JSAssignmentExpression) {
          final JSAssignmentExpression assignmentExpression = (JSAssignmentExpression)parent;
          final JSExpression rOperand = assignmentExpression.getROperand();
          if (rOperand != null) {
            // A compound assignment such as x += 1 reads x and then writes x, with x itself as the
            // source; a plain x = y writes x with y as the source.
            if (assignmentExpression.getOperationSign() != JSTokenTypes.EQ) {
              controlFlowProcessor.valueRead(expression);
              if (!mySkipWritesWhenReplay) controlFlowProcessor.valueWritten(expression, expression);
            }
            else if (!mySkipWritesWhenReplay) controlFlowProcessor.valueWritten(expression, rOperand);
          }
        }
        else if (parent instanceof JSForInStatement) {
          final JSExpression collectionExpression = ((JSForInStatement)parent).getCollectionExpression();
          if (collectionExpression != null) {
            // A bare for-in target such as for (x in obj) is written from the collection, obj
            // here.
            controlFlowProcessor.valueWritten(expression, collectionExpression);
          }
        }
      }

      @Override
      public void visitJSTryStatement(JSTryStatement node) {
        final JSStatement statement = node.getStatement();
        final JSStatement finallyStatement = node.getFinallyStatement();

        // Events are reported only when the try body exists; the try body and each catch block are
        // reported as branches, the catch blocks inside a nested branching with no condition.
        if (statement != null) {
          controlFlowProcessor.branchingStarted(statement);
          controlFlowProcessor.branchStarted(null, statement);
          statement.accept(this);
          controlFlowProcessor.branchingStarted(null);
          for (JSCatchBlock c : node.getAllCatchBlocks()) {
            controlFlowProcessor.branchStarted(null, c);
            c.accept(this);
            controlFlowProcessor.branchFinished(c);
          }
          controlFlowProcessor.branchingFinished(null);
          controlFlowProcessor.branchFinished(statement);
          controlFlowProcessor.branchingFinished(statement);
          // The finally block is visited after both branchings close, since it runs whichever path
          // was taken.
          if (finallyStatement != null) {
            finallyStatement.accept(this);
          }
        }
      }

      @Override
      public void visitJSReturnStatement(final JSReturnStatement node) {
        super.visitJSReturnStatement(node);
        // Only a return that sits directly in a block stops that block; in if (x) return; the
        // parent is the if, so the block carries on.
        if (node.getParent() instanceof JSBlockStatement) ceaseCurrentBlock = true;
      }

      public void visitJSBreakStatement(final JSBreakStatement node) {
        final JSStatement statementToBreak = node.getStatementToBreak();
        if (statementToBreak instanceof JSLoopStatement) {
        }

        if (node.getParent() instanceof JSBlockStatement) ceaseCurrentBlock = true;
      }

      public void visitJSContinueStatement(final JSContinueStatement node) {
        final JSStatement statementToContinue = node.getStatementToContinue();
        if (statementToContinue instanceof JSLoopStatement) {
        }

        if (node.getParent() instanceof JSBlockStatement) ceaseCurrentBlock = true;
      }

      // Left empty so the walk does not descend into a class declared inside the scope.
      @Override
      public void visitJSClass(final JSClass aClass) {

      }

      @Override
      public void visitJSThrowStatement(final JSThrowStatement node) {
        super.visitJSThrowStatement(node);
        if (node.getParent() instanceof JSBlockStatement) ceaseCurrentBlock = true;
      }

      @Override
      public void visitJSThrowExpression(final JSThrowExpression node) {
        super.visitJSThrowExpression(node);
        // A throw expression can be nested deep in a statement, so the enclosing statement is
        // found and tested for being a direct block child.
        final JSStatement statement = PsiTreeUtil.getParentOfType(node, JSStatement.class);
        if (statement != null && statement.getParent() instanceof JSBlockStatement) ceaseCurrentBlock = true;
      }

      @Override
      public void visitJSVariable(final JSVariable node) {
        final PsiElement identifier = node.getNameIdentifier();
        // Parameters are reported below as written with a null source.
        if (!(node instanceof JSParameter)) {
          JSExpression initializer = node.getInitializer();
          if (initializer != null) {
            // The initializer is visited before the write so that in var a = a + 1 the read comes
            // before the write.
            initializer.accept(this);
            if (!(identifier instanceof JSReferenceExpression)) {
              controlFlowProcessor.valueWritten(node, initializer);
            } else {
              identifier.accept(this);
            }
          }
          else if ((initializer = JSDestructuringUtil.getNearestDestructuringInitializer(node)) != null) {
            controlFlowProcessor.valueWritten(node, initializer);
          } else {
            if (identifier != null) identifier.accept(this);
            final PsiElement varStatement = JSDestructuringUtil.getParentSkippingDestructuring(node);
            final PsiElement parent = varStatement != null ? varStatement.getParent() : null;
            // Only for a declaration that is the for-in's own declaration statement, as in for
            // (var k in obj), is the variable written from the collection.
            if (parent instanceof JSForInStatement && ((JSForInStatement)parent).getDeclarationStatement() == varStatement) {
              final JSExpression collectionExpression = ((JSForInStatement)parent).getCollectionExpression();
              if (collectionExpression != null) {
                controlFlowProcessor.valueWritten(node, collectionExpression);
              }
            }
          }
        }
        else {
          if (identifier != null) identifier.accept(this);
          controlFlowProcessor.valueWritten(node, null);
        }
      }

      @Override
      public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
        final JSExpression loperand = node.getLOperand();
        final JSExpression roperand = node.getROperand();
        if (roperand != null) {
          // Right operand first, so in x = x + 1 the read of x precedes the write to x.
          roperand.accept(this);
        }
        if (loperand != null) {
          loperand.accept(this);
        }
      }

      private boolean isFalse(final JSExpression condition) {
        return ControlFlowUtils.isFalse(condition);
      }

      private boolean isTrue(final JSExpression condition) {
        return ControlFlowUtils.isTrue(condition);
      }

      @Override
      public void visitJSDoWhileStatement(final JSDoWhileStatement node) {
        final JSStatement body = node.getBody();
        if (body != null) {
          final JSExpression condition = node.getCondition();
          controlFlowProcessor.branchingStarted(condition);
          // A do-while body always runs once, so a constant condition, true or false, leaves the
          // body outside any branch.
          if (isFalse(condition) || isTrue(condition)) {
            body.accept(this);
            // The condition is evaluated after the body, so it is visited only here, through the
            // replay, which drops its writes.
            replayLoopPart(condition);
          }
          else {
            controlFlowProcessor.branchStarted(condition, body);
            body.accept(this);
            replayLoopPart(condition);
            controlFlowProcessor.branchFinished(body);
          }
          controlFlowProcessor.branchingFinished(condition);
        }
      }

      @Override
      public void visitJSWhileStatement(JSWhileStatement node) {
        final JSExpression condition = node.getCondition();
        if (condition != null) {
          condition.accept(this);
        }
        // A constant-false while loop never runs its body, so nothing past the condition is
        // reported, not even a branching.
        if (isFalse(condition)) return;
        controlFlowProcessor.branchingStarted(condition);
        final JSStatement body = node.getBody();
        if (body == null) {
          controlFlowProcessor.branchingFinished(condition);
          return;
        }
        // With a constant-true condition the body is entered unconditionally, so no branch is
        // opened around it.
        if (isTrue(condition)) {
          body.accept(this);
          // Revisiting the condition and then the body stands for a second iteration: reads there
          // can see values written at the end of the first pass, while their writes are not
          // reported again.
          replayLoopPart(condition);
          replayLoopPart(body);
        }
        else {
          controlFlowProcessor.branchStarted(condition, body);
          body.accept(this);
          replayLoopPart(condition);
          replayLoopPart(body);
          controlFlowProcessor.branchFinished(body);
        }
        controlFlowProcessor.branchingFinished(condition);
      }

      // Revisits one loop part with mySkipWritesWhenReplay set, then clears it; a null part is
      // skipped. Reads are reported as normal.
      private void replayLoopPart(final JSElement condition) {
        if (condition != null) {
          mySkipWritesWhenReplay = true;
          condition.accept(this);
          mySkipWritesWhenReplay = false;
        }
      }

      @Override
      public void visitJSForInStatement(final JSForInStatement node) {
        final JSExpression expression = node.getCollectionExpression();
        if (expression != null) {
          // The collection is evaluated once, before the loop, so it is visited outside the
          // branch.
          expression.accept(this);
        }

        // The loop may run zero times, so its whole header and body form one branch with a null
        // condition.
        controlFlowProcessor.branchingStarted(null);
        controlFlowProcessor.branchStarted(null, node);

        final boolean wasInsideForWithAssignment = isInsideForWithAssignment;
        {
          final JSVarStatement statement = node.getDeclarationStatement();
          // With no declaration, as in for (x in obj) or a destructuring target, references in the
          // variable expression are treated as written.
          if (statement == null) {
            isInsideForWithAssignment = true;
          }

          if (statement != null) {
            statement.accept(this);
          }

          final JSExpression variableExpression = node.getVariableExpression();
          if (variableExpression != null) {
            variableExpression.accept(this);
          }

          final JSStatement body = node.getBody();
          if (body != null) {
            body.accept(this);
          }
          // Replays the body once with writes suppressed to stand for a later iteration.
          replayLoopPart(body);
          if (statement == null) {
            isInsideForWithAssignment = wasInsideForWithAssignment;
          }
        }
        controlFlowProcessor.branchFinished(node);
        controlFlowProcessor.branchingFinished(null);
      }

      @Override
      public void visitJSForStatement(final JSForStatement node) {
        {
          // The initializer runs once, before the loop, so it stays outside the branching.
          final JSVarStatement declaration = node.getVarDeclaration();
          if (declaration != null) {
            declaration.accept(this);
          }
          else {
            final JSExpression initialization = node.getInitialization();
            if (initialization != null) {
              initialization.accept(this);
            }
          }
        }
        final JSExpression condition = node.getCondition();
        final JSStatement body = node.getBody();
        final JSExpression update = node.getUpdate();
        if (condition != null) {
          condition.accept(this);
        }
        // A constant-false condition stops here: body and update are never reported.
        if (isFalse(condition)) return;
        controlFlowProcessor.branchingStarted(condition);

        // A missing condition, as in for (;;), falls to the unconditional path like a
        // constant-true one.
        if (condition != null && !isTrue(condition)) {
          controlFlowProcessor.branchStarted(condition, body);
          if (body != null) body.accept(this);
          if (update != null) {
            // The update is visited after the body, matching its runtime order, and before the
            // replay of the next iteration.
            update.accept(this);
          }
          replayLoopPart(condition);
          replayLoopPart(body);
          controlFlowProcessor.branchFinished(body);
        }
        else {
          if (body != null) body.accept(this);
          if (update != null) {
            update.accept(this);
          }
          replayLoopPart(condition);
          replayLoopPart(body);
        }
        controlFlowProcessor.branchingFinished(condition);
      }

      @Override
      public void visitJSConditionalExpression(final JSConditionalExpression node) {
        processConditional(true, node.getCondition(), node.getThen(), node.getElse());
      }

      @Override
      public void visitJSIfStatement(final JSIfStatement node) {
        // An if that is the else of another if gets no branching of its own, so in if (a) A else
        // if (b) B else C the branches B and C are reported inside the branching opened for a.
        processConditional(!(node.getParent() instanceof JSIfStatement), node.getCondition(), node.getThen(), node.getElse());
      }

      private void processConditional(final boolean separateBranch, @Nullable final JSExpression condition, @Nullable final JSElement then, @Nullable final JSElement anElse) {
        if (condition != null) {
          // The condition is always evaluated, so it is visited before any branching starts.
          condition.accept(this);
        }
        if (separateBranch) {
          controlFlowProcessor.branchingStarted(condition);
        }
        final boolean conditionIsAlwaysTrue = isTrue(condition);
        // A constant-false condition skips the then part; a constant-true one visits it without a
        // branch and skips the else part.
        if (!isFalse(condition)) {
          if (then != null) {
            if (!conditionIsAlwaysTrue) {
              controlFlowProcessor.branchStarted(condition, then);
            }
            then.accept(this);
            if (!conditionIsAlwaysTrue) {
              controlFlowProcessor.branchFinished(then);
            }
          }
        }
        if (!conditionIsAlwaysTrue) {
          if (anElse != null) {
            controlFlowProcessor.branchStarted(condition, anElse);
            anElse.accept(this);
            controlFlowProcessor.branchFinished(anElse);
          }
        }
        if (separateBranch) {
          controlFlowProcessor.branchingFinished(condition);
        }
      }

      @Override
      public void visitJSSwitchStatement(final JSSwitchStatement node) {
        final JSExpression expression = node.getSwitchExpression();
        // The switch body is reported as one branch; its switch expression and clauses are visited
        // inside it by the default traversal.
        controlFlowProcessor.branchingStarted(expression);

        controlFlowProcessor.branchStarted(expression, node);
        super.visitJSSwitchStatement(node);
        controlFlowProcessor.branchFinished(node);

        controlFlowProcessor.branchingFinished(expression);
      }

      @Override
      public void visitJSStatement(final JSStatement node) {
        // A statement that follows a jump in the same block is neither visited nor finished.
        if (!ceaseCurrentBlock) {
          if (node instanceof JSBlockStatement) blocks.add(node);

          super.visitJSStatement(node);
          // Reported after the children, so nested statements finish before their container.
          controlFlowProcessor.finishStatement(node);
        }
        // Leaving the block that contained the jump re-enables visiting for the enclosing block;
        // this runs even when the block itself was skipped.
        if (blocks.size() > 0 && blocks.get(blocks.size() - 1) == node) {
          blocks.remove(blocks.size() - 1);
          ceaseCurrentBlock = false;
        }
      }

      @Override
      public void visitJSReferenceExpression(final JSReferenceExpression node) {
        final PsiElement parent = node.getParent();
        // A reference under a definition expression is reported by visitJSDefinitionExpression.
        if (!(parent instanceof JSDefinitionExpression)) {
          if (parent instanceof JSVariable) {
            // A variable's own name reference is written from its initializer and reports nothing
            // when there is none.
            if (JSResolveUtil.isSelfReference(node)) {
              final JSExpression initializer = ((JSVariable)parent).getInitializer();
              if (initializer != null) {
                controlFlowProcessor.valueWritten(node, initializer);
              }
            }
            else {
              controlFlowProcessor.valueRead(node);
            }
          }
          else if (parent instanceof JSForInStatement && ((JSForInStatement)parent).getVariableExpression() == node) {
            final JSForInStatement forInStatement = (JSForInStatement)parent;
            controlFlowProcessor.valueWritten(node, forInStatement.getCollectionExpression());
          }
          else {
            if (isInsideDefinitionExpression || isInsideForWithAssignment) {
              // Inside an assignment target the destructuring source is used when one is found,
              // otherwise the reference counts as a read.
              final JSExpression initializer = JSDestructuringUtil.getDestructuringAssignmentSource(node);
              if (initializer != null) {
                controlFlowProcessor.valueWritten(node, initializer);
              } else {
                controlFlowProcessor.valueRead(node);
              }
            }
            else if (!(parent instanceof JSFunction)){
              controlFlowProcessor.valueRead(node);
            }
          }
        }
        // The default traversal still runs, so a qualifier such as a in a.b is visited too.
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSPrefixExpression(final JSPrefixExpression node) {
        final IElementType operationSign = node.getOperationSign();
        // For ++x or --x the operand is read, written with itself as source, and read again as the
        // result of the expression.
        if (operationSign == JSTokenTypes.PLUSPLUS || operationSign == JSTokenTypes.MINUSMINUS) {
          final JSExpression expression = node.getExpression();
          controlFlowProcessor.valueRead(expression);
          controlFlowProcessor.valueWritten(expression, expression);
          controlFlowProcessor.valueRead(expression);
        }

        super.visitJSPrefixExpression(node);
      }

      @Override
      public void visitJSLiteralExpression(final JSLiteralExpression node) {
        // A JSX literal is reported as a read of itself.
        if (node instanceof JSXXmlLiteralExpressionImpl) controlFlowProcessor.valueRead(node); // read JSX
        super.visitJSLiteralExpression(node);
      }

      @Override
      public void visitJSPostfixExpression(final JSPostfixExpression node) {
        // Children first, so reads inside the operand precede the increment.
        super.visitJSPostfixExpression(node);

        final IElementType operationSign = node.getOperationSign();
        if (operationSign == JSTokenTypes.PLUSPLUS || operationSign == JSTokenTypes.MINUSMINUS) {
          final JSExpression expression = node.getExpression();
          controlFlowProcessor.valueRead(expression);
          // For x++ the read comes before the write, and the write is dropped while a loop part is
          // replayed.
          if (!mySkipWritesWhenReplay) controlFlowProcessor.valueWritten(expression, expression);
        }
      }

      // Reports each nested function to the processor and returns true.
      public boolean visitAsFunction(JSFunction function) {
        controlFlowProcessor.functionEncountered(function);
        return true;
      }
    });
  }

}
