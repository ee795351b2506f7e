// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A member of a class as a refactoring dialog lists it: its text, and whether it is chosen and
 * made abstract.
 */
public abstract class MemberInfoBase<T extends PsiElement> {
  protected static final Logger LOG = Logger.getInstance(MemberInfoBase.class);

  protected final T myMember;
  protected boolean isStatic;
  protected String displayName;
  private boolean isChecked;
  private boolean toAbstract;
  /**
   * TRUE when the member overrides another, FALSE when it implements one, null otherwise.
   */
  protected Boolean overrides;

  public MemberInfoBase(@NotNull T member) {
    myMember = member;
  }

  @NotNull
  public T getMember() {
    return myMember;
  }

  public boolean isStatic() {
    return isStatic;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isChecked() {
    return isChecked;
  }

  public void setChecked(boolean checked) {
    isChecked = checked;
  }

  public boolean isToAbstract() {
    return toAbstract;
  }

  public void setToAbstract(boolean toAbstract) {
    this.toAbstract = toAbstract;
  }

  public Boolean getOverrides() {
    return overrides;
  }

  public interface Filter<T extends PsiElement> {
    boolean includeMember(T member);
  }

  /**
   * Includes every member.
   */
  @SuppressWarnings("rawtypes")
  public static class EmptyFilter<T extends PsiElement> implements Filter {
    @Override
    public boolean includeMember(PsiElement member) {
      return true;
    }
  }
}
