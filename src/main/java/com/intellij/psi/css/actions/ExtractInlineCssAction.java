/*
 * Moves declarations out of an inline style attribute's CSS block into a new ruleset, then removes
 * them from the markup. isAvailable accepts only a CSS block whose direct parent is an XML
 * attribute value, in a file that supports embedded CSS. invoke picks either the declaration under
 * the caret or the whole block, and uses a chooser when the block has more than one declaration
 * outside unit-test mode. extractDeclarations derives selector candidates from the host tag, lets
 * the user pick a style target in a popup, and hands a callback to the chosen StyleCreator. Once a
 * ruleset exists, the callback deletes the source declarations and updates the tag's class, id and
 * style attribute inside one command.
 */
package com.intellij.psi.css.actions;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSupportLoader;
import com.intellij.psi.css.actions.ruleset.CreateStyleCallback;
import com.intellij.psi.css.actions.ruleset.CssSelectTargetPopupFactory;
import com.intellij.psi.css.actions.ruleset.StyleCreator;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.util.AbstractTagUtil;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.BaseRefactoringIntentionAction;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.StringTokenizer;
import com.intellij.xml.util.HtmlUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtractInlineCssAction extends BaseRefactoringIntentionAction {

  /**
   * Read from project user data only in unit-test mode, where it replaces the default selector
   * handed to the style creator.
   */
  public static final Key<String> EXPLICITLY_CHOSEN_SELECTOR = Key.create("EXPLICITLY_CHOSEN_SELECTOR");

  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.css.actions.extract.ExtractInlineCssAction");
  /**
   * Command group ID for the creation command, and both name and group ID of the later cleanup
   * command.
   */
  private static final String EXTRACT_INLINE_CSS_ID_STRING = "extractInlineCss";

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiFile containingFile = element.getContainingFile();
    if (containingFile == null || !CssSupportLoader.isInFileThatSupportsEmbeddedCss(containingFile)) {
      return false;
    }

    // getParentOfType is strict, so the element itself is not tested, only its ancestors.
    final CssBlock cssBlock = PsiTreeUtil.getParentOfType(element, CssBlock.class);
    return cssBlock != null &&
           cssBlock.getParent() instanceof XmlAttributeValue;
  }

  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element)
    throws IncorrectOperationException {
    final PsiFile file = element.getContainingFile();
    // Non-strict lookups, so the caret element may itself be the declaration or the block.
    final CssDeclaration declaration = PsiTreeUtil.getNonStrictParentOfType(element, CssDeclaration.class);
    final CssBlock block = PsiTreeUtil.getNonStrictParentOfType(element, CssBlock.class);

    // A chooser is offered only when the block holds more than one declaration, because with one
    // declaration both options would extract the same text; unit-test mode always takes the whole
    // block.
    if (!ApplicationManager.getApplication().isUnitTestMode() && declaration != null && block != null && block.getDeclarations().length > 1) {
      IntroduceTargetChooser.showChooser(
          editor,
          Lists.newArrayList(declaration, block),
          new Pass<CssElement>() {
            @Override
            public void pass(CssElement expression) {
              // A chosen block contributes all its declarations, while a chosen declaration
              // becomes a one-element array.
              extractDeclarations(project, editor, file, block, expression instanceof CssBlock
                                                               ? ((CssBlock)expression).getDeclarations()
                                                               : new CssDeclaration[]{(CssDeclaration)expression});
            }
          },
          target -> target.getText()
      );
    }
    else if (block != null) {
      extractDeclarations(project, editor, file, block, block.getDeclarations());
    }
    else {
      // Reached when the caret is not inside any CSS block.
      showExtractErrorMessage(project, editor);
    }
  }

  private void extractDeclarations(@NotNull final Project project,
                                   @NotNull Editor editor,
                                   @NotNull PsiFile file,
                                   @NotNull CssBlock ownerBlock,
                                   @NotNull CssDeclaration[] declarations) {
    // Nothing to extract, so no popup or creator is started.
    if (declarations.length == 0) {
      return;
    }

    // setup selector
    final XmlTag tag = AbstractTagUtil.findInjectionHostTagByCssElement(ownerBlock);
    List<String> selectorNameCandidates = AbstractTagUtil.getPossibleSelectorsForTag(tag);
    // Falls back to ".class" when the tag yields no candidate selectors.
    final String defaultSelectorValue = Iterables.getFirst(selectorNameCandidates, ".class");

    // setup attribute
    final XmlAttribute styleAttribute = PsiTreeUtil.getParentOfType(ownerBlock, XmlAttribute.class);
    if (styleAttribute == null) {
      showExtractErrorMessage(project, editor);
      return;
    }

    final CreateStyleCallback createStyleCallback = new ExtractInlineCssCallback(project, ownerBlock, declarations, styleAttribute, editor);
    // Tests skip the popup: the style creator must already be stored in project user data, and the
    // candidate list shrinks to the single chosen selector.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      StyleCreator styleCreator = project.getUserData(StyleCreator.EXPLICITLY_CHOSEN_STYLE_CREATOR);
      final String selector = StringUtil.notNullize(project.getUserData(EXPLICITLY_CHOSEN_SELECTOR), defaultSelectorValue);
      assert styleCreator != null;
      styleCreator.createStyleDeclarationInteractively(editor, selector, Lists.newArrayList(selector), createStyleCallback, declarations);
    }
    else {
      final List<String> finalSelectorNameCandidates = selectorNameCandidates;
      final Pass<StyleCreator> styleCreatorPass = new Pass<StyleCreator>() {
        @Override
        public void pass(@Nullable final StyleCreator creator) {
          // Wraps interactive creation in an undoable command on the editor's document, named by
          // getText and grouped by the extract ID.
          CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            @Override
            public void run() {
              LOG.assertTrue(creator != null);
              creator.createStyleDeclarationInteractively(editor, defaultSelectorValue, finalSelectorNameCandidates, createStyleCallback,
                                                          declarations);
            }
          }, getText(), EXTRACT_INLINE_CSS_ID_STRING, editor.getDocument());
        }
      };

      CssSelectTargetPopupFactory.createSelectTargetPopup(getText(), file, true, styleCreatorPass).showInBestPositionFor(editor);
    }
  }

  @NotNull
  public String getText() {
    return CssBundle.message("css.extract.embedded.css.action");
  }

  @NotNull
  public String getFamilyName() {
    return CssBundle.message("css.extract.embedded.css.family");
  }

  /**
   * Each declaration is deleted together with its semicolon when the next visible leaf is one; a
   * final declaration written without ";" is deleted alone.
   */
  private static void deleteSourceDeclarations(@NotNull final CssBlock ownerBlock,
                                               @NotNull final CssDeclaration... declarations) {
    for (CssDeclaration declaration : declarations) {
      final PsiElement semicolon = PsiTreeUtil.nextVisibleLeaf(declaration);
      if (semicolon != null &&
          semicolon.getNode().getElementType() == CssElementTypes.CSS_SEMICOLON) {
        ownerBlock.deleteChildRange(declaration, semicolon);
      }
      else {
        declaration.delete();
      }
    }
  }

  /**
   * Adds the selector's class and id names to the tag, then drops the style attribute if its value
   * is null or only whitespace; otherwise the remaining attribute is marked for reformatting.
   */
  private static void cleanUpXmlAfterExtracting(@NotNull final String selectorText,
                                                @NotNull final XmlAttribute attribute) {

    final XmlTag tag = attribute.getParent();
    if (tag != null) {
      appendMissingIdOrClassDeclarations(tag, selectorText);

      final String value = attribute.getValue();
      if (value == null || value.trim().isEmpty()) {
        final PsiElement prevSibling = attribute.getPrevSibling();
        if (prevSibling instanceof PsiWhiteSpace) {
          // Deleting the preceding whitespace along with the attribute keeps a stray space from
          // being left inside the tag.
          tag.deleteChildRange(prevSibling, attribute);
        }
        else {
          attribute.delete();
        }
      }
      else {
        CodeEditUtil.markToReformat(attribute.getNode(), true);
      }
    }
  }

  private static void appendMissingIdOrClassDeclarations(@NotNull XmlTag parent,
                                                         String newSelectorName) {
    // Delimiters are returned as tokens, so each single-character token switches between class and
    // id mode; for "div.menu#main" the tokens are "div", ".", "menu", "#", "main", giving class
    // "menu" and id "main", while "div" is skipped because neither mode is set yet.
    StringTokenizer st = new StringTokenizer(newSelectorName, "#.", true);

    boolean inClass = false;
    boolean inId = false;
    while (st.hasMoreTokens()) {
      final String token = st.nextToken();
      if (token.length() == 1) {
        if (token.charAt(0) == '.') {
          inClass = true;
          inId = false;
        }
        else {
          inId = true;
          inClass = false;
        }
      }
      else if (inClass) {
        final XmlAttribute classAttribute = parent.getAttribute("class");
        if (classAttribute == null) {
          parent.setAttribute("class", token);
        }
        else {
          final String classes = Strings.nullToEmpty(classAttribute.getValue());
          // A class already present among the split names is not appended again; otherwise the new
          // name is added after a space.
          if (!ContainerUtil.newHashSet(HtmlUtil.splitClassNames(classes)).contains(token)) {
            parent.setAttribute("class", classAttribute.getValue() + " " + token);
          }
        }
      }
      else if (inId) {
        // The id is overwritten unless it already equals the token, so with several "#" parts the
        // last one wins.
        final String idAttribute = parent.getAttributeValue("id");

        if (idAttribute != null &&
            idAttribute.equals(token)) {
          continue;
        }

        parent.setAttribute("id", token);
      }
    }
  }

  /**
   * Returning false keeps the popup and interactive creation outside a write action; writes happen
   * in the commands and the callback's own write action.
   */
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * The same selection-error hint covers each failure path: no block, no enclosing attribute, or
   * no ruleset created.
   */
  private void showExtractErrorMessage(@NotNull Project project, @Nullable Editor editor) {
    CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.message("introduce.selection.error"), getText(), null);
  }

  /**
   * Captures the state from extractDeclarations so that the source can be cleaned up once the
   * style creator reports back through after.
   */
  private class ExtractInlineCssCallback implements CreateStyleCallback {
    private final Project myProject;
    private final CssBlock myOwnerBlock;
    private final CssDeclaration[] myDeclarations;
    private final XmlAttribute myStyleAttribute;
    private final Editor myEditor;

    ExtractInlineCssCallback(Project project, CssBlock ownerBlock, CssDeclaration[] declarations, XmlAttribute styleAttribute, Editor editor) {
      myProject = project;
      myOwnerBlock = ownerBlock;
      myDeclarations = declarations;
      myStyleAttribute = styleAttribute;
      myEditor = editor;
    }

    @Override
    public void after(@NotNull final String newSelector, @Nullable CssRuleset createdRuleset) {
      // A null ruleset means creation failed, so the inline declarations stay untouched and only
      // the error hint is shown.
      if (createdRuleset != null) {
        CommandProcessor.getInstance().executeCommand(myProject, new Runnable() {
          @Override
          public void run() {
            // Deletion and XML cleanup share one write action inside one command, so a single undo
            // restores both.
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
              @Override
              public void run() {
                deleteSourceDeclarations(myOwnerBlock, myDeclarations);
                cleanUpXmlAfterExtracting(newSelector, myStyleAttribute);
              }
            });
          }
        }, EXTRACT_INLINE_CSS_ID_STRING, EXTRACT_INLINE_CSS_ID_STRING, myEditor.getDocument());
      }
      else {
        showExtractErrorMessage(myProject, myEditor);
      }
    }
  }
}
