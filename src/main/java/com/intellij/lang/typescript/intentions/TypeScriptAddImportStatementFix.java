/*
 * Adds an import for an unresolved TypeScript or JavaScript name as a quick fix, an intention and
 * an editor hint. Each entry point (availability, invoke, silent fix, hint) builds a fresh
 * TypeScriptImportAction through createAction from the start element, myName and the filter. Any
 * execution through such an action clears myNeedHint first, so showHint stops offering the popup
 * once an import has run. The constructor runs the candidate search once to cache the hint text
 * and whether it was ambiguous. ImportAllQuickFix walks the export scope and imports every
 * unresolved name that has exactly one candidate, then falls back to the single-name fix.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.daemon.impl.DaemonTooltipWithActionRendererKt;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.javascript.validation.TypeScriptReferenceChecker;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.ui.LightweightHint;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAddImportStatementFix extends LocalQuickFixOnPsiElement implements HintAction, HighPriorityAction {
  @Nullable
  private final String myName;
  private final ES6ImportAction.ImportElementFilter myFilter;
  /**
   * Written by disableHint during executeFor and read by showHint; volatile makes that write
   * visible to a thread that later asks for the hint.
   */
  protected volatile boolean myNeedHint;
  /**
   * Fixed at construction, so getHintMessage keeps choosing the multiple-variant wording even if
   * the candidate set changes later.
   */
  private final boolean mySeveralVariants;
  @Nullable
  private final String myElementText;

  public TypeScriptAddImportStatementFix(@Nullable String name, @NotNull PsiElement context, boolean needHint) {
    this(name, context, needHint, new ES6ImportAction.DefaultElementFilter());
  }

  public TypeScriptAddImportStatementFix(@Nullable String name, @NotNull final PsiElement context) {
    this(name, context, true);
  }

  public TypeScriptAddImportStatementFix(@Nullable final String name,
                                         @NotNull final PsiElement context,
                                         final boolean needHint,
                                         @NotNull final ES6ImportAction.ImportElementFilter filter) {
    super(context);
    myName = name;
    myNeedHint = needHint;
    myFilter = filter;

    // Must follow the field assignments above, because createAction reads getImportedName and
    // getFilter; the search runs without an editor.
    final List<JSElement> candidates = getCandidates(null);
    mySeveralVariants = candidates.size() > 1;
    final JSElement firstItem = ContainerUtil.getFirstItem(candidates);
    if (firstItem != null) {
      final String elementText = new ES6QualifiedNamedElementRenderer<JSElement>().getElementText(firstItem);
      // With several candidates only the rendered element text is kept; with one, the element text
      // plus its container text is passed on, and getSimpleImportText replaces it with an import
      // statement when the element comes from an external module.
      myElementText = mySeveralVariants ? elementText : getSimpleImportText(firstItem, elementText + " " + JSQualifiedNamedElementRenderer.getContainerText(firstItem));
    }
    else {
      myElementText = null;
    }
  }


  @NotNull
  @Nls
  @Override
  public String getText() {
    return getFamilyName();
  }

  @NotNull
  @Nls
  @Override
  public String getFamilyName() {
    return getActionName();
  }

  private void disableHint() {
    myNeedHint = false;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, final PsiFile file) {
    // Ignores project and file and recomputes candidates each time, so availability tracks the
    // current state of the PSI.
    final Collection<JSElement> candidates = getCandidates(editor);
    return !candidates.isEmpty();
  }

  @NotNull
  protected ES6ImportAction.ImportElementFilter getFilter() {
    return myFilter;
  }

  @Nullable
  private String getImportedName() {
    return myName;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    // Unlike the PSI-element variant below, this path executes the action without checking how
    // many candidates there are.
    createAction(editor).execute();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // No editor is available here, so the import only happens when exactly one candidate exists;
    // with zero or several candidates nothing is changed.
    final ES6ImportAction action = createAction(null);
    final Collection<JSElement> candidates = action.getCandidates();
    if (candidates.size() == 1) {
      action.execute();
    }
  }

  @Override
  public boolean fixSilently(@NotNull Editor editor) {
    // Declines silent fixing unless the unambiguous on-the-fly import setting is in effect for the
    // editor's project.
    if (!JSApplicationSettings.getInstance().haTSUnambiguousImportsOnTheFlyEffective(editor.getProject())) return false;

    final Collection<JSElement> candidates = createAction(null).getCandidates();
    if (candidates.size() == 1) {
      // The import runs on a second, newly built action; the count check above was made on a
      // separate instance.
      createAction(null).execute();
      return true;
    }
    return false;
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false tells the platform not to wrap invocation in a write action.
    return false;
  }


  public ImportAllQuickFix createImportAllFix() {
    return new ImportAllQuickFix();
  }

  /**
   * Inner class, so it reuses the outer fix's start element, myName and createAction, and its
   * imports also clear the outer hint flag.
   */
  private class ImportAllQuickFix implements LocalQuickFix, IntentionAction {
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return getImportAllActionName();
    }

    @Override
    public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
      // Checks only the outer fix's own name, not the other unresolved names the invocation would
      // handle.
      return getCandidates(editor).size() >= 1;
    }

    @Override
    public void invoke(@NotNull final Project project, Editor editor, final PsiFile file) throws IncorrectOperationException {
      final PsiElement element = getStartElement();
      // The start element may have been removed or invalidated by edits since the fix was created.
      if (element == null || !element.isValid()) return;
      final JSElement scope = ES6PsiUtil.getExportScope(element);
      if (scope == null) return;

      // putIfAbsent keeps the first element met in the walk for each name; for example, three
      // references to Foo and one <Bar/> tag give two entries, Foo and Bar, so each name is
      // imported once.
      final Map<String, PsiElement> nameToElement = new HashMap<>();
      scope.accept(new JSRecursiveWalkingElementVisitor() {
        @Override
        public void visitJSReferenceExpression(final JSReferenceExpression node) {
          if (isAcceptableUnresolvedReference(node)) {
            nameToElement.putIfAbsent(node.getReferenceName(), node);
          }
          // Calling super keeps the recursive walk going into child elements.
          super.visitJSReferenceExpression(node);
        }

        @Override
        public void visitJSLiteralExpression(final JSLiteralExpression node) {
          if (isAcceptableUnresolvedJSXLiteral(node)) {
            // For a JSX tag the tag-name token's PSI becomes the import context, not the whole
            // literal.
            final ASTNode nameNode = node.getNode().findChildByType(JSTokenTypes.XML_TAG_NAME);
            final PsiElement psiName = nameNode == null ? null : nameNode.getPsi();
            if (psiName != null) {
              nameToElement.putIfAbsent(node.getName(), psiName);
            }
          }
          super.visitJSLiteralExpression(node);
        }
      });

      Set<String> imported = new HashSet<>();
      nameToElement.forEach((name, el) -> {
        // Overriding isValidContext to require only validity replaces the default filter's context
        // check for every collected element.
        final ES6ImportAction action = createAction(editor, el, name, new ES6ImportAction.DefaultElementFilter() {
          @Override
          public boolean isValidContext(@NotNull PsiElement context) {
            return context.isValid();
          }
        });
        List<JSElement> candidates = action.getDistinctCandidatesSync();
        // Names with several distinct candidates, or none, are skipped rather than prompting the
        // user.
        if (candidates.size() == 1) {
          imported.add(name);
          action.executeFor(Objects.requireNonNull(ContainerUtil.getFirstItem(candidates)), null);
        }
      });
      // If the triggering name was not imported in bulk, the ordinary single-name invoke runs with
      // the editor, which does not require a unique candidate.
      if (myName != null && !imported.contains(myName)) {
        TypeScriptAddImportStatementFix.this.invoke(project, editor, file);
      }
    }

    private boolean isAcceptableUnresolvedJSXLiteral(@NotNull JSLiteralExpression node) {
      // Only capitalized tag names such as Foo are considered, never lowercase ones such as div,
      // and only when their references are not already resolved or empty.
      return node instanceof JSXXmlLiteralExpressionImpl &&
             StringUtil.isCapitalized(node.getName()) &&
             !JSXHarmonyLanguageDialect.areReferencesResolvedOrEmpty((JSXmlLiteralExpression)node);
    }
    private boolean isAcceptableUnresolvedReference(@NotNull JSReferenceExpression node) {
      // Qualified references such as a.Foo are never collected.
      if (node.getQualifier() != null) return false;
      final ResolveResult[] results = node.multiResolve(false);
      if (results.length == 0) {
        return true;
      }
      // A single invalid result counts as unresolved only when TypeScriptReferenceChecker accepts
      // its resolve problem key; several results or any valid result are rejected.
      if (results.length == 1 && !Arrays.stream(results).anyMatch(ResolveResult::isValidResult)) {
        final JSResolveResult result = ObjectUtils.tryCast(ArrayUtil.getFirstElement(results), JSResolveResult.class);
        if (result == null) return false;
        return TypeScriptReferenceChecker.isAcceptableResolveKey(node, result.getResolveProblemKey(), result.getElement());
      }
      return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getStartElement();
      if (element == null) return;
      // Runs without an editor.
      invoke(project, null, element.getContainingFile());
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }
  }

  public boolean showHint(@NotNull final Editor editor) {
    // No popup when the setting is off, after an import already cleared myNeedHint, or when the
    // name is null or one character long; for example, "a" never gets a hint.
    if (!JSApplicationSettings.getInstance().showTSImportPopupEffective(editor.getProject()) || !myNeedHint || myName == null || myName.length() <= 1) return false;
    final Project project = editor.getProject();
    if (project == null) return false;
    final PsiElement element = getStartElement();
    // Also suppressed when the element carries NO_HINT_KEY set to TRUE or the filter rejects its
    // context.
    if (element != null && myElementText != null && myFilter.isValidContext(element) && !Boolean.TRUE.equals(element.getUserData(ES6ImportAction.NO_HINT_KEY))) {
      // Maps the element's range from injected text to the host document so the hint is anchored
      // in the host editor.
      final TextRange range = InjectedLanguageManager.getInstance(element.getProject()).injectedToHost(element, element.getTextRange());
      final ES6ImportAction action = createAction(editor);
      showHint(project, editor, range, action);
      return true;
    }
    return false;
  }

  private void showHint(@NotNull Project project, @NotNull final Editor editor, @NotNull TextRange range, @NotNull final ES6ImportAction action) {
    // Without a keyboard shortcut for the run-action set there is no way to trigger import-all
    // from the hint, so the plain hint without the import-all part is shown instead.
    CustomShortcutSet importAll = DaemonTooltipWithActionRendererKt.getRunActionCustomShortcutSet();
    final String allShortcutText = KeymapUtil.getFirstKeyboardShortcutText(importAll);
    if (StringUtil.isEmptyOrSpaces(allShortcutText)) {
      showSimpleHint(editor, range, action);
      return;
    }

    final String message = getHintMessage(allShortcutText);
    if (message == null) return;

    final JComponent label = HintUtil.createQuestionLabel(message, AllIcons.General.ContextHelp);
    // The shortcut is registered on the editor component when the action is created and
    // unregistered in hide, so it only works while this hint is visible.
    AnAction anAction = createImportAllAction(editor, project, importAll);

    final LightweightHint hint = new LightweightHint(label) {
      @Override
      public void hide() {
        anAction.unregisterCustomShortcutSet(editor.getContentComponent());
        super.hide();
      }
    };

    HintManagerImpl.getInstanceImpl()
      .showQuestionHint(editor, range.getStartOffset(), range.getEndOffset(), hint, action, HintManager.ABOVE);
  }

  private void showSimpleHint(@NotNull Editor editor, @NotNull TextRange range, @NotNull ES6ImportAction action) {
    final String message = getHintMessage(null);
    if (message == null) return;

    HintManager.getInstance().showQuestionHint(editor, message, range.getStartOffset(), range.getEndOffset(), action);
  }

  @NotNull
  private AnAction createImportAllAction(@NotNull Editor editor, @NotNull Project project, @NotNull CustomShortcutSet importAll) {
    AnAction anAction = new AnAction() {
      {
        registerCustomShortcutSet(importAll, editor.getContentComponent());
      }
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The shortcut can fire after the project has been closed.
        if (project.isDisposed()) return;
        final ImportAllQuickFix fix = createImportAllFix();
        final PsiElement element = getStartElement();
        if (element == null || !element.isValid()) return;
        final PsiFile file = element.getContainingFile();
        // Rechecks availability at key press, since the file may have changed while the hint was
        // shown.
        if (fix.isAvailable(project, editor, file)) {
          fix.invoke(project, editor, file);
        }
      }
    };
    return anAction;
  }

  @Nullable
  private String getHintMessage(@Nullable String allShortcut) {
    if (myElementText == null) return null;
    // The intention shortcut's text is inserted into the message so the user sees how to accept
    // the import.
    String importShortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("ShowIntentionActions"));
    // The import-all part is appended only when a non-blank shortcut text is given; showSimpleHint
    // passes null and gets none.
    String suffix = StringUtil.isEmptyOrSpaces(allShortcut) ? "" : " " + JSBundle.message("ts.add.import.hint.all.part", allShortcut);

    // Picks the ambiguous or single-candidate message key from the flag cached in the constructor.
    return mySeveralVariants
           ? (JSBundle.message("ts.add.import.hint.multiple.text", myElementText, importShortcut) + suffix)
           : (JSBundle.message("ts.add.import.hint.text", myElementText, importShortcut) + suffix);
  }

  // For an element exported from an external module, builds the import statement text shown in the hint;
  // otherwise the given display name is used.
  @Nullable
  private String getSimpleImportText(@NotNull JSElement toImport, @NotNull String nameToShow) {
    PsiElement module = ES6PsiUtil.getExportScope(toImport);
    if (module == null || !ES6PsiUtil.isExternalModule(module)) return nameToShow;

    String fromText = getFromText(toImport, module);
    // A null path propagates to myElementText and disables the hint.
    if (fromText == null) return null;

    // A default export is shown as a bare name, otherwise in braces: for a non-default Foo this
    // yields import {Foo} from followed by the module text.
    boolean isDefault = ES6ImportHandler.isExportedWithDefault(toImport);
    // The whole statement is wrapped in the opposite of the code-style quote character.
    String quote = ES6ImportPsiUtil.invertQuote(JSCodeStyleSettings.getQuote(toImport));
    return quote + "import " + (isDefault ? getImportedName() : "{" + getImportedName() + "}") + " from " + fromText + quote;
  }

  @Nullable
  private String getFromText(@NotNull JSElement toImport, @NotNull PsiElement module) {
    // A TypeScript module declaration supplies its own external module text; other scopes get a
    // module path computed relative to the start element.
    if (module instanceof TypeScriptModule) {
      return ((TypeScriptModule) module).getExternalModuleText();
    }
    JSModuleNameInfo moduleName = ES6CreateImportUtil.getExternalFileModuleName(toImport, getStartElement(), false);
    return (moduleName == null ? null : moduleName.getPath());
  }

  @NotNull
  private List<JSElement> getCandidates(@Nullable Editor editor) {
    return createAction(editor).getCandidates();
  }

  @NotNull
  private ES6ImportAction createAction(@Nullable Editor editor) {
    return createAction(editor, getStartElement(), getImportedName(), getFilter());
  }

  @NotNull
  private ES6ImportAction createAction(@Nullable Editor editor,
                                       @Nullable PsiElement element,
                                       @Nullable String importedName,
                                       @NotNull final ES6ImportAction.ImportElementFilter filter) {
    // Every action from this factory, including those run by import-all, calls disableHint before
    // importing so the hint is not offered again.
    return new TypeScriptImportAction(editor, element, importedName, filter) {
      @Override
      public void executeFor(@NotNull JSElement candidate, @Nullable Consumer<? super JSElement> postProcess) {
        disableHint();
        super.executeFor(candidate, postProcess);
      }
    };
  }

  /**
   * Shared by getText and getFamilyName, and usable by callers without an instance.
   */
  public static String getActionName() {
    return JSBundle.message("ts.add.import.statement.family.name");
  }

  @NotNull
  public static String getImportAllActionName() {
    return JSBundle.message("ts.add.import.all.family.name");
  }
}
