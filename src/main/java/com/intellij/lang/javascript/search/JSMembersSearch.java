package com.intellij.lang.javascript.search;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the members of subclasses that override a class member, or that implement an interface
 * member: those of the same name and kind (a getter for a getter...).
 */
public final class JSMembersSearch {
  private JSMembersSearch() {
  }

  /**
   * The members that override the member in the subclasses of its class; with checkDeep, in all
   * the subclasses below, otherwise in the direct ones.
   */
  @NotNull
  public static Query<JSPsiElementBase> searchOverridingMembers(@NotNull JSPsiElementBase member, boolean checkDeep) {
    return new MembersQuery(member, checkDeep, false);
  }

  /**
   * The members that implement the interface member in the classes that implement its interface.
   */
  @NotNull
  public static Query<JSPsiElementBase> searchImplementingMembers(@NotNull JSPsiElementBase member, boolean checkDeep) {
    return new MembersQuery(member, checkDeep, true);
  }

  private static final class MembersQuery extends AbstractQuery<JSPsiElementBase> {
    @NotNull private final JSPsiElementBase myMember;
    private final boolean myCheckDeep;
    private final boolean myImplementations;

    private MembersQuery(@NotNull JSPsiElementBase member, boolean checkDeep, boolean implementations) {
      myMember = member;
      myCheckDeep = checkDeep;
      myImplementations = implementations;
    }

    @Override
    protected boolean processResults(@NotNull Processor<? super JSPsiElementBase> consumer) {
      JSClass memberClass = JSUtils.getMemberContainingClass(myMember);
      String name = myMember.getName();
      // A member outside a class, or one without a name, has no overriding members. The result is
      // empty and the search counts as completed.
      if (memberClass == null || name == null) return true;
      // Only an interface member can be implemented, so a class member yields nothing here.
      if (myImplementations && !memberClass.isInterface()) return true;
      Query<JSClass> subclasses = myImplementations
                                  ? JSClassSearch.searchInterfaceImplementations(memberClass, myCheckDeep)
                                  : JSClassSearch.searchClassInheritors(memberClass, myCheckDeep);
      return subclasses.forEach(subclass -> {
        JSPsiElementBase found = findSameMember(subclass, name);
        // A subclass without the member is skipped and the search goes on. Only the consumer can
        // stop it.
        return found == null || consumer.process(found);
      });
    }

    @Nullable
    private JSPsiElementBase findSameMember(@NotNull JSClass jsClass, @NotNull String name) {
      for (JSElement element : jsClass.getMembers()) {
        if (!(element instanceof JSPsiElementBase) || !name.equals(((JSPsiElementBase)element).getName())) continue;
        // A function matches only a function of the same kind, so a getter is matched only by a
        // getter.
        if (myMember instanceof JSFunction) {
          if (!(element instanceof JSFunction)) continue;
          if (((JSFunction)myMember).getKind() != ((JSFunction)element).getKind()) continue;
        }
        // The first member with an equal context is returned. Two null contexts count as equal.
        if (Objects.equals(((JSPsiElementBase)element).getJSContext(), myMember.getJSContext())) {
          return (JSPsiElementBase)element;
        }
      }
      return null;
    }
  }
}
