package com.intellij.plugins.intelliLang.inject;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.injections.JSFormattableInjectionUtil;
import com.intellij.lang.javascript.injections.JSInjectionUtil;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.IncorrectOperationException;

import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offered inside code injected by a language comment that lets the code be reformatted: it writes
 * "format=false" into the comment, so that reformatting the host leaves the injected code as it is.
 */
public class JSDontFormatInjectionAction extends JavaScriptIntention {
  private static final String FORMAT_OFF = "format=false";

  @Override
  @NotNull
  public String getFamilyName() {
    return "Do not reformat injected code";
  }

  @Override
  @NotNull
  public String getText() {
    return getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiFile injectedFile = element.getContainingFile();
    final PsiLanguageInjectionHost host = getInjectionHost(injectedFile);
    if (host == null || !JSFormattableInjectionUtil.isFormattableHost(host)) return false;
    final Ref<PsiElement> commentRef = new Ref<>();
    // Offered only when the injection comes from a language comment and still allows reformatting.
    // Once "format=false" is written it no longer matches.
    return findJSInjection(injectedFile, host, commentRef, true) != null && commentRef.get() instanceof PsiComment;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiFile injectedFile = element.getContainingFile();
    final PsiLanguageInjectionHost host = getInjectionHost(injectedFile);
    if (host == null) return;
    final Ref<PsiElement> commentRef = new Ref<>();
    // The state is checked again, since it may have changed after the intention was offered.
    if (findJSInjection(injectedFile, host, commentRef, true) == null || !(commentRef.get() instanceof PsiComment)) return;
    final PsiComment comment = (PsiComment)commentRef.get();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(comment.getContainingFile());
    if (document == null) return;
    // The option goes at the end of the comment text, before the closing of a block comment.
    final String text = comment.getText();
    final int end = comment.getTextRange().getEndOffset() - (text.endsWith("*/") ? 2 : 0);
    document.insertString(end, (text.endsWith(" */") ? "" : " ") + FORMAT_OFF + (text.endsWith("*/") ? " " : ""));
    // The commit brings the PSI of the comment in line with the edited document.
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  /**
   * The string literal the code of the injected file is injected into.
   */
  @Nullable
  public static PsiLanguageInjectionHost getInjectionHost(@Nullable PsiFile injectedFile) {
    if (injectedFile == null) return null;
    // Null when the file is not injected code.
    return InjectedLanguageManager.getInstance(injectedFile.getProject()).getInjectionHost(injectedFile);
  }

  /**
   * The JavaScript injection that injects the language of the file into the host, given by a
   * language comment (then put into commentRef) or by the settings, when it allows reformatting as
   * asked; otherwise null.
   */
  @Nullable
  public static JSInjection findJSInjection(@NotNull PsiFile injectedFile,
                                            @NotNull PsiLanguageInjectionHost host,
                                            @Nullable Ref<PsiElement> commentRef,
                                            boolean canReformat) {
    final PsiElement topElement = JSInjectionUtil.getTopElement(host);
    // A language comment takes precedence over the injections configured in the settings.
    BaseInjection injection = JSLanguageInjectionSupport.getInstance().findCommentInjection(topElement, commentRef);
    if (injection == null) {
      injection = new JSConfigurationInjector().getInjection(host, topElement);
    }
    if (!(injection instanceof JSInjection)) return null;
    final JSInjection jsInjection = (JSInjection)injection;
    // The injection must be for the file's own language; one for another language does not count.
    if (!injectedFile.getLanguage().getID().equals(jsInjection.getInjectedLanguageId())) return null;
    // Only an injection whose reformat flag equals canReformat is returned, so callers can ask for
    // either state.
    return jsInjection.isCanReformat() == canReformat ? jsInjection : null;
  }
}
