package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offers to work on the member a class member overrides or implements instead of the member
 * itself.
 */
public final class JSSuperMemberUtil {
  private JSSuperMemberUtil() {
  }

  /**
   * The member to work on: when the member overrides or implements a member of a base class, the
   * user chooses between the base member and the member itself (in tests the base member is
   * taken).
   *
   * @param actionTitle the title of the action, shown as the title of the question
   * @param actionVerb  what the action does, e.g. "find usages of"
   * @return the chosen member, or null when the user cancels
   */
  @Nullable
  public static JSQualifiedNamedElement checkSuperMember(@NotNull JSQualifiedNamedElement element,
                                                         @NotNull String actionTitle,
                                                         @NotNull String actionVerb) {
    // Other elements cannot be checked for overriding and are returned as they are.
    if (!(element instanceof JSPsiElementBase)) return element;
    JSPsiElementBase top = JSInheritanceUtil.findTopOverriddenMember(element);
    // An overridden member takes precedence; only when there is none is the first implemented
    // member used.
    if (top == null) top = ContainerUtil.getFirstItem(JSInheritanceUtil.findImplementedMembers(element));
    // No base member, or the base member is the element itself: there is nothing to ask.
    if (!(top instanceof JSQualifiedNamedElement) || top == element) return element;
    // Tests never show the dialog and always get the base member.
    if (ApplicationManager.getApplication().isUnitTestMode()) return (JSQualifiedNamedElement)top;

    JSClass baseClass = JSUtils.getMemberContainingClass(top);
    // Names the class of the base member, or the base member itself when it is in no class.
    String baseName = baseClass != null ? baseClass.getQualifiedName() : ((JSQualifiedNamedElement)top).getQualifiedName();
    String message = "Member " + element.getName() + " overrides or implements a member of " + baseName + ".\n" +
                     "Do you want to " + actionVerb + " the base member?";
    int answer = Messages.showYesNoCancelDialog(element.getProject(), message, actionTitle, "Base Member", "This Member",
                                                Messages.CANCEL_BUTTON, Messages.getQuestionIcon());
    if (answer == Messages.YES) return (JSQualifiedNamedElement)top;
    if (answer == Messages.NO) return element;
    // Cancelling or closing the dialog gives null, and callers must then stop the action.
    return null;
  }
}
