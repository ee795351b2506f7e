/*
 * Describes JavaScript and ActionScript code to the duplicate locator: which languages it covers,
 * and how PSI nodes are hashed, weighted and filtered before fragments reach the duplicates index.
 * When building the index, the visitor from createVisitor hashes leaves, variable names and most
 * references to zero, so code with renamed identifiers still matches. It keeps only the names of
 * called methods and of members reached through a reference qualifier. shouldPutInIndex passes
 * each fragment's first element to isAcceptableElement, and acceptsContentForIndexing keeps
 * minified files out of the index.
 */
package com.intellij.dupLocator;

import com.intellij.dupLocator.treeHash.DuplicatesProfileBase;
import com.intellij.dupLocator.treeHash.FragmentsCollector;
import com.intellij.dupLocator.treeHash.NodeSpecificHasherBase;
import com.intellij.dupLocator.util.PsiFragment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSMinifiedFileUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.indexing.FileContent;

import org.jetbrains.annotations.NotNull;

public class JSDuplicatesProfile extends DuplicatesProfileBase {
  @Override
  public boolean isMyLanguage(@NotNull final Language language) {
    return language.isKindOf(JavascriptLanguage.INSTANCE);
  }

  @Override
  @NotNull
  public DuplicatesPresentation getPresentation() {
    return new JSDuplicatesPresentation();
  }

  @Override
  public PsiElementRole getRole(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();
    // Only the name identifier itself gets a role; an initializer, parameter or any other child of
    // a variable or function returns null.
    if (parent instanceof JSVariable && ((JSVariable)parent).getNameIdentifier() == element) return PsiElementRole.VARIABLE_NAME;
    if (parent instanceof JSFunction && ((JSFunction)parent).getNameIdentifier() == element) return PsiElementRole.FUNCTION_NAME;
    return null;
  }

  @Override
  @NotNull
  public DuplocateVisitor createVisitor(@NotNull final FragmentsCollector collector, final boolean forIndexing) {
    return new NodeSpecificHasherBase(DuplocatorSettings.getInstance(), collector, this, forIndexing) {
      @Override
      public int getNodeHash(PsiElement node) {
        // The overrides below apply only when hashing for the index; otherwise every node uses the
        // base hash.
        if (myForIndexing) {
          if (node instanceof LeafPsiElement) {
            // Every leaf token hashes to 0, so identifiers, literals and punctuation do not affect
            // the index hash.
            return 0;
          }
          if (node instanceof JSReferenceExpression) {
            PsiElement parent = node.getParent();

            // In a call such as a.push(x), the method expression a.push hashes to
            // "push".hashCode(), whatever the receiver is.
            if (parent instanceof JSCallExpression && (((JSCallExpression)parent).getMethodExpression()) == node) {
              final String name = ((JSReferenceExpression)node).getReferencedName();
              if (name != null) {
                return name.hashCode();
              }
            }
            else if (((JSReferenceExpression)node).getQualifier() instanceof JSReferenceExpression) {
              final String name = ((JSReferenceExpression)node).getReferencedName();
              if (name != null) {
                return name.hashCode();
              }
            }

            // Unqualified references outside call position, and references with a null name, hash
            // to 0, so renaming them keeps the hash.
            return 0;
          } else if (node instanceof JSVariable) {
            // skip names
            return 0;
          }
        }

        return super.getNodeHash(node);
      }
    };
  }

  @Override
  @NotNull
  public Language getLanguage(@NotNull final PsiElement element) {
    return getLanguageForElement(element);
  }

  @Override
  public int getNodeCost(@NotNull final PsiElement element) {
    // Statements, functions and classes weigh 2 and expressions weigh 1; every other element, e.g.
    // a leaf token, adds nothing.
    if ((element instanceof JSStatement) || (element instanceof JSFunction) || (element instanceof JSClass)) {
      return 2;
    }
    else if (element instanceof JSExpression) {
      return 1;
    }

    return 0;
  }

  @Override
  public boolean shouldPutInIndex(PsiFragment fragment, int cost, DuplocatorState state) {
    PsiElement[] elements = fragment.getElements();
    // An empty fragment is never indexed; otherwise only its first element decides.
    if (elements.length == 0) return false;
    return isAcceptableElement(elements[0]);
  }

  private static boolean isAcceptableElement(PsiElement element) {
    if (element instanceof JSStatement) {
      if (element instanceof JSBlockStatement) {
        ASTNode node = element.getNode();
        // findChildByType returns the first statement child; a block with none is rejected.
        final ASTNode firstChild = node.findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
        if (firstChild == null) return false;
        ASTNode last = node.getLastChildNode();

        // Walks back from the last child, skipping braces and other non-statement nodes, to reach
        // the last statement.
        while (last != null) {
          if (!JSExtendedLanguagesTokenSetProvider.STATEMENTS.contains(last.getElementType())) {
            last = last.getTreePrev();
            continue;
          }
          // If the first and last statements are the same node, the block holds exactly one
          // statement and is judged by that statement.
          if (last == firstChild) {
            return isAcceptableElement(last.getPsi());
          }
          break;
        }

        // A block with several statements that forms a function body is rejected; the function
        // itself is accepted below.
        if (element.getParent() instanceof JSFunction) return false;
      }
      // Compound statements such as if or for are accepted; the six listed kinds fall through and
      // end up rejected.
      if (!(element instanceof JSExpressionStatement) &&
          !(element instanceof JSLabeledStatement) &&
          !(element instanceof JSContinueStatement) &&
          !(element instanceof JSBreakStatement) &&
          !(element instanceof JSVarStatement) &&
          !(element instanceof JSReturnStatement)
         ) {
        return true;
      }
    }

    // Accepts a bare expression statement's expression, e.g. foo(x) in foo(x);, but not an
    // assignment such as a = b.
    if (element instanceof JSExpression && element.getParent() instanceof JSExpressionStatement && !(element instanceof JSAssignmentExpression)) {
      return true;
    }

    if (element instanceof JSFunction) return true;
    return false;
  }

  @Override
  public TokenSet getLiterals() {
    return JSTokenTypes.LITERALS;
  }

  public static Language getLanguageForElement(PsiElement psiElement) {
    // ActionScript elements map to ECMA_SCRIPT_L4; everything else maps to plain JavaScript.
    return DialectDetector.isActionScript(psiElement)
           ? JavaScriptSupportLoader.ECMA_SCRIPT_L4 : JavascriptLanguage.INSTANCE;
  }

  @Override
  public boolean supportDuplicatesIndex() {
    return true;
  }

  @Override
  public boolean acceptsContentForIndexing(FileContent inputData) {
    // The file text is passed as a supplier, so it is read only if the minification check asks for
    // it.
    return !JSMinifiedFileUtil.isFileContentMinified(inputData.getFileName(), () -> inputData.getContentAsText());
  }
}
