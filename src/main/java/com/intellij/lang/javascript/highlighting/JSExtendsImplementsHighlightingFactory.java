/*
 * Highlights, when the caret is on an extends or implements keyword of a reference list, the
 * methods of the enclosing class that relate to the listed types. The factory builds a handler
 * only when such a keyword's parent is a JSReferenceList. The handler offers the classes that list
 * refers to as targets and lets the user pick one or all through a chooser. It then scans the
 * enclosing class's own functions: for an extends list it marks functions that override an
 * inherited member, and for any other list it marks functions that implement a method declared in
 * one of the chosen classes.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.highlighting.ChooseOneOrAllRunnable;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSExtendsImplementsHighlightingFactory extends HighlightUsagesHandlerFactoryBase {
  @Override
  public HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement target) {
    // A target with no AST node, a token of another type, or a keyword whose parent is not a
    // reference list falls through to null, so this factory offers no handler there.
    ASTNode node = target.getNode();
    if (node != null) {
      IElementType elementType = node.getElementType();
      if (elementType == JSTokenTypes.EXTENDS_KEYWORD || elementType == JSTokenTypes.IMPLEMENTS_KEYWORD) {
        final PsiElement parent = target.getParent();
        if (parent instanceof JSReferenceList) {
          return new JSExtendsImplementsHighlightUsagesHandler(editor, file, (JSReferenceList)parent);
        }
      }
    }
    return null;
  }

  private static class JSExtendsImplementsHighlightUsagesHandler extends HighlightUsagesHandlerBase<JSClass> {
    private final JSReferenceList myReferenceList;

    JSExtendsImplementsHighlightUsagesHandler(final Editor _editor, final PsiFile _file, final JSReferenceList referenceList) {
      super(_editor, _file);
      myReferenceList = referenceList;
    }

    @Override
    public List<JSClass> getTargets() {
      // Targets are the classes the list refers to; an empty array gives an empty target list.
      return Arrays.asList(myReferenceList.getReferencedClasses());
    }

    @Override
    protected void selectTargets(final List<JSClass> targets, final Consumer<List<JSClass>> selectionConsumer) {
      new ChooseOneOrAllRunnable<JSClass>(targets, myEditor, "Choose Class", JSClass.class) {
        @Override
        protected void selected(JSClass @NotNull ... classes) {
          selectionConsumer.consume(Arrays.asList(classes));
        }

        @Override
        protected PsiElementListCellRenderer<JSClass> createRenderer() {
          return new JSQualifiedNamedElementRenderer<>();
        }
      }.run();
    }

    @Override
    public void computeUsages(final List<JSClass> targets) {
      // Usages are the functions of the class that owns the list, not of the listed types; with no
      // enclosing class nothing is highlighted.
      final JSClass jsClass = PsiTreeUtil.getParentOfType(myReferenceList, JSClass.class);

      if (jsClass != null) {
        // The list kind picks the branch below: extends lists check overriding, and any other list
        // is treated as an implements list.
        final boolean extendsList = JSElementTypes.EXTENDS_LISTS.contains(myReferenceList.getNode().getElementType());
        for (JSFunction fun : jsClass.getFunctions()) {
          // The processor returns false on the first overridden member it is given, which stops
          // iteration and makes the call return false, so the negation selects functions that
          // override something; the chosen targets are not consulted in this branch.
          if (extendsList && !JSInheritanceUtil.iterateOverriddenMembersUp(fun, false,
                                                                           (jsFunction, inheritanceKind) -> false, true)) {
            final ASTNode identifier = fun.findNameIdentifier();
            // Falls back to the range of the function's first child when it has no name
            // identifier.
            myReadUsages.add(identifier == null ? fun.getFirstChild().getTextRange() : identifier.getTextRange());
          }
          else if (!extendsList) {
            boolean isImplemented = false;

            for (JSFunction ifun : JSInheritanceUtil.findImplementedMethods(fun)) {
              final PsiElement parent = JSResolveUtil.findParent(ifun);

              // A method counts only if its declaring class is one of the selected targets, so
              // choosing a single class from the chooser limits highlighting to methods declared
              // there.
              if (parent instanceof JSClass && targets.indexOf((JSClass)parent) != -1) {
                isImplemented = true;
                break;
              }
            }
            final ASTNode identifier = fun.findNameIdentifier();
            if (isImplemented) {
              myReadUsages.add(identifier == null ? fun.getFirstChild().getTextRange() : identifier.getTextRange());
            }
          }
        }
      }
    }
  }
}
