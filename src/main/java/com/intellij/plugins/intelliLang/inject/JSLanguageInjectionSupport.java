/*
 * Connects JavaScript and its dialects to the language-injection framework. It decides which hosts
 * qualify, builds injection objects from stored XML, and offers add and edit actions, including a
 * tagged-template variant that is edited in a dialog panel. In-place injection works through line
 * comments: addInjectionInPlace registers a fixer that later runs getAddCommentAction, which
 * inserts a "//…language=ID" comment before the enclosing statement or property and then clears
 * temporary injections on the literal's concatenation parts. findCommentInjection reads such
 * comments back into a JSInjection, and removeInjectionInPlace passes the found injection and its
 * comment to the project Configuration for an undoable removal.
 */
package com.intellij.plugins.intelliLang.inject;

import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.injections.JSInjectionUtil;
import com.intellij.lang.javascript.patterns.JSPatterns;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.Ref;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.intellij.plugins.intelliLang.Configuration;
import org.intellij.plugins.intelliLang.IntelliLangBundle;
import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.InjectLanguageAction;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.intellij.plugins.intelliLang.inject.LanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.TemporaryPlacesRegistry;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageInjectionSupport extends AbstractLanguageInjectionSupport {
  public static final String SUPPORT_ID = "js";

  @NotNull
  public static JSLanguageInjectionSupport getInstance() {
    // Looks up the support registered under "js" and casts it; assertNotNull fails if no such
    // support is registered.
    return (JSLanguageInjectionSupport)ObjectUtils.assertNotNull(InjectorUtils.findInjectionSupport(SUPPORT_ID));
  }

  @NotNull
  @Override
  public String getId() {
    return SUPPORT_ID;
  }

  @NotNull
  public Class[] getPatternClasses() {
    // Pattern classes that injection pattern text can draw on, such as the taggedString(...)
    // pattern built by JSTaggedLiteralInjection.
    return new Class[]{
      JSPatterns.class,
      XmlPatterns.class,
    };
  }

  @Override
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    final Language language = host.getLanguage();
    // Plain JavaScript is matched by identity, while any JSLanguageDialect instance is matched by
    // type.
    return language == JavascriptLanguage.INSTANCE || language instanceof JSLanguageDialect;
  }

  @Override
  public String getHelpId() {
    return "reference.settings.language.injection.generic.javascript";
  }

  @Override
  public boolean addInjectionInPlace(final Language language, PsiLanguageInjectionHost psiElement) {
    if (!psiElement.isValidHost()) {
      return false;
    }

    // This uses the same owner lookup as addCommentBeforeHost, so a host with no enclosing
    // statement or property is rejected here before a fixer is offered.
    final PsiElement containingJSStatement = findCommentOwner(psiElement);
    if (containingJSStatement==null) {
      return false;
    }
    // Nothing is edited now; the fixer runs later and reports true only when a comment action
    // could be built for the host.
    InjectLanguageAction.addFixer(psiElement, (element) -> {
      final PsiLanguageInjectionHost host = (PsiLanguageInjectionHost)element;
      final Runnable operation = getAddCommentAction(host, language.getID());
      if (operation == null) return false;
      operation.run();
      return true;
    }, IntelliLangBundle.message("intelliLang.suggest.insert.comment"));
    // Returns false on this path as well, because the change happens only when the registered
    // fixer runs.
    return false;
  }

  @Override
  public AnAction[] createAddActions(Project project, Consumer<? super BaseInjection> consumer) {
    // Keeps the base-class add actions and appends the tagged-literal one; cancelling its dialog
    // passes nothing to the consumer.
    final AnAction[] anActions = super.createAddActions(project, consumer);
    final AnAction simpleJSAction = new AnAction("JS Tagged Literal Injection", null, AllIcons.FileTypes.JavaScript) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {

        JSTaggedLiteralInjection taggedLiteralInjection = new JSTaggedLiteralInjection();
        final JSTaggedLiteralInjection newInjection = editTaggedLiteralInjection(taggedLiteralInjection, project);
        if (newInjection != null) {

          consumer.consume(newInjection);
        }
      }
    };
    return ArrayUtil.append(anActions, simpleJSAction);
  }


  @Override
  public AnAction createEditAction(Project project, Factory<? extends BaseInjection> producer) {
    return new AnAction() {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        final BaseInjection originalInjection = producer.create();
        if (originalInjection instanceof JSTaggedLiteralInjection) {
          // The dialog edits a copy, so cancelling leaves the original untouched; on confirm the
          // result is copied back into the original object in place.
          final BaseInjection newInjection = editTaggedLiteralInjection((JSTaggedLiteralInjection)originalInjection.copy(), project);
          if (newInjection != null) {
            originalInjection.copyFrom(newInjection);
          }
        }
        else {
          // Any injection that is not a tagged-literal one takes the shared edit path.
          JSLanguageInjectionSupport.perform(project, producer);
        }
      }
    };
  }

  @Nullable
  static Runnable getAddCommentAction(@NotNull final PsiLanguageInjectionHost host, @NotNull String languageID) {
    if (!host.isValidHost()) return null;

    // Parts are collected from the top of the literal chain before the write command runs, so
    // every piece of a concatenation is covered.
    final PsiElement expr = JSInjectionUtil.getTopElement(host);
    List<JSLiteralExpression> parts = JSInjectionUtil.getConcatenationParts(expr);
    final LanguageInjectionSupport tempInjectionSupport =
      TemporaryPlacesRegistry.getInstance(host.getProject()).getLanguageInjectionSupport();
    // The write command is limited to the host's file. It inserts the comment first and then
    // removes temporary injections per part, since a temporary injection may sit on any one piece.
    return () -> WriteCommandAction.writeCommandAction(host.getProject(), new PsiFile[]{host.getContainingFile()}).run(() -> {
      addCommentBeforeHost(host, "//" + JSCodeStyleSettings.getLineCommentPrefix(host) + "language=" + languageID);

      // Trying to uninject in case there's already some temp injection.
      for (JSLiteralExpression part : parts) {
        tempInjectionSupport.removeInjection(part);
      }
    });
  }

  static void addCommentBeforeHost(@NotNull PsiLanguageInjectionHost host, @NotNull String commentText) {
    PsiElement statement = findCommentOwner(host);
    // Silently does nothing when the host has no owning statement or property.
    if (statement == null) return;
    PsiElement prevSibling = statement.getPrevSibling();
    // Despite its name, the flag is true when the statement already starts a line (it has no
    // previous sibling, or the preceding whitespace contains a newline). A newline is added only
    // when the flag is false, for example when the statement follows other code on the same line.
    boolean isNewLineNeeded = prevSibling == null || prevSibling instanceof PsiWhiteSpace && prevSibling.textContains('\n');
    if (!isNewLineNeeded) {
      JSChangeUtil.addWs(statement.getParent().getNode(), statement.getNode(), "\n");
    }
    PsiComment comment = JSPsiElementFactory.createPsiComment(commentText, host);
    statement.getParent().addBefore(comment, statement);
  }

  @Override
  public boolean useDefaultCommentInjector() {
    return false;
  }

  @Nullable
  @Override
  public JSInjection findCommentInjection(@NotNull final PsiElement host, @Nullable Ref<? super PsiElement> commentRef) {
    // A substitute Ref is used so the lookup can always store the comment; a caller passing null
    // simply does not receive it.
    commentRef = ObjectUtils.coalesce(commentRef, new Ref<>());
    // A host nested inside another injection host yields no comment injection; getParentOfType
    // skips the element itself.
    if (PsiTreeUtil.getParentOfType(host, PsiLanguageInjectionHost.class) != null) {
      return null;
    }

    final InjectorUtils.CommentInjectionData injectionData = InjectorUtils.findCommentInjectionData(host, false, commentRef);
    if (injectionData == null) return null;

    final JSInjection injection = new JSInjection("comment");
    injection.setPrefix(injectionData.getPrefix());
    injection.setSuffix(injectionData.getSuffix());
    injection.setInjectedLanguageId(injectionData.getInjectedLanguageId());
    injection.setDisplayName(injectionData.getDisplayName());
    injection.setSupportsConcatenation(true);
    // An absent "format" value means reformatting is allowed; parseBoolean enables it only for
    // "true" in any case, so format=no turns it off.
    injection.setCanReformat(Boolean.parseBoolean(injectionData.getValues().getOrDefault("format", "true")));

    return injection;
  }

  @Override
  public boolean removeInjectionInPlace(PsiLanguageInjectionHost psiElement) {
    final Configuration configuration = Configuration.getProjectInstance(psiElement.getProject());

    final Ref<PsiElement> commentRef = new Ref<>();
    final BaseInjection injection = findCommentInjection(psiElement, commentRef);
    if (injection == null) {
      return false;
    }

    // No injections are added; the found injection is removed, along with its comment when one was
    // recorded, and an empty list is used when none was.
    configuration.replaceInjectionsWithUndo(
      psiElement.getProject(), psiElement.getContainingFile(),
      ContainerUtil.emptyList(), Collections.singletonList(injection), ContainerUtil.createMaybeSingletonList(commentRef.get())
    );

    return true;
  }

  @Nullable
  private JSTaggedLiteralInjection editTaggedLiteralInjection(@NotNull JSTaggedLiteralInjection taggedLiteralInjection, @NotNull Project project) {
    final JSTaggedLiteralPanel panel = new JSTaggedLiteralPanel(taggedLiteralInjection, project);
    panel.reset();
    // reset loads the injection into the panel; on OK the same, now edited, object is returned,
    // and on cancel the result is null.
    return showEditInjectionDialog(project, panel, null, getHelpId()) ? taggedLiteralInjection : null;
  }

  @Override
  public BaseInjection createInjection(Element element) {
    // The constant is used as a child element name: stored XML with a templateTag child becomes
    // the tagged variant, and anything else becomes a plain JSInjection under this support's id.
    if (element.getChildren(JSTaggedLiteralInjection.TEMPLATE_TAG_ATTRIBUTE_NAME).size() > 0) {
      return new JSTaggedLiteralInjection();
    }

    return new JSInjection(getId());
  }


  @Nullable
  private static PsiElement findCommentOwner(@NotNull final PsiLanguageInjectionHost injectionHost) {
    final PsiElement topElement = JSInjectionUtil.getTopElement(injectionHost);
    // Finds the nearest enclosing JS source element or property above the top of the literal
    // chain; the comment is placed before that element.
    return PsiTreeUtil.getParentOfType(topElement, new Class[]{JSSourceElement.class, JSProperty.class});
  }
}
