/*
 * Offers an intention inside injected JS whose host is formattable but whose injected PSI can't be
 * reformatted, and only when such an injection is actually found. When run, it asks the injection
 * support for an action that adds a language comment for that injection and runs it. isAvailable
 * and invoke look up the host and injection the same way, and invoke quietly returns if any lookup
 * gives null.
 */
package com.intellij.plugins.intelliLang.inject;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.injections.JSFormattableInjectionUtil;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnnotateInjectionWithCommentIntentionAction extends JavaScriptIntention {

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.inject.with.comment.intention.family.name");
  }

  @Override
  @NotNull
  public String getText() {
    // The intention text is the same message as the family name.
    return getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // The element sits inside the injected fragment, so its file is the injected file, and the
    // host is found from that file.
    final PsiFile injectedFile = element.getContainingFile();
    final PsiLanguageInjectionHost host = JSDontFormatInjectionAction.getInjectionHost(injectedFile);
    return host != null && JSFormattableInjectionUtil.isFormattableHost(host)
           && !JSFormattableInjectionUtil.isReformattableInjectedPsi(injectedFile) 
           && findNotFormattableJSInjection(injectedFile, host) != null;
  }

  @Nullable
  private static JSInjection findNotFormattableJSInjection(@NotNull PsiFile file, @NotNull PsiLanguageInjectionHost host) {
    // Uses the injection lookup from JSDontFormatInjectionAction, passing null and false as its
    // last two arguments.
    return JSDontFormatInjectionAction.findJSInjection(file, host,null, false);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiFile injectedFile = element.getContainingFile();
    final PsiLanguageInjectionHost host = JSDontFormatInjectionAction.getInjectionHost(injectedFile);
    if (host == null) return;
    final JSInjection injection = findNotFormattableJSInjection(injectedFile, host);
    if (injection == null) return;
    // The action depends on the injected language id; a null action means no comment can be added,
    // so nothing happens.
    final Runnable action = JSLanguageInjectionSupport.getAddCommentAction(host, injection.getInjectedLanguageId());
    if (action == null) return;
    action.run();
  }
}
