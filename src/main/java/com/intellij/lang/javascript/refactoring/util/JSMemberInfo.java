/*
 * Wraps JavaScript and TypeScript class members as refactoring member entries. The wrapped members
 * are functions, fields, field parameters, TypeScript interface members, and interfaces named in
 * an extends or implements clause. Each entry carries a display label, a static flag and an
 * override marker. extractClassMembers walks a class and builds entries through a caller's filter,
 * and extractStaticMembers and extractSameMembers wrap it with narrower filters. selectMembers
 * extracts the entries, sorts them by source position and checks the element the user picked.
 * getSelected later gathers the checked entries and adds each checked getter's setter, and
 * getStatics and the sortByOffset overloads post-process the resulting arrays or lists.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.classMembers.MemberInfoBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMemberInfo extends MemberInfoBase<JSAttributeListOwner> {
  public static final JSMemberInfo[] EMPTY_ARRAY = new JSMemberInfo[0];

  /**
   * True only for an interface entry built by the class constructor with extendsNotImplements set;
   * every member entry stores false.
   */
  private final boolean myExtendsList;
  /**
   * Format flags passed unchanged to every JSFormatUtil call here; their meaning belongs to
   * JSFormatUtil.
   */
  private static final int DEFAULT_FORMAT_OPTIONS = 7;

  private JSMemberInfo(@NotNull JSField field) {
    super(field);
    myExtendsList = false;
    isStatic = isStatic(field);
    displayName = getFieldName(field);
    overrides = determineOverrides(field);
  }

  /**
   * Unlike the field and function constructors, static is forced to false here instead of being
   * read from the modifiers.
   */
  public JSMemberInfo(@NotNull JSParameter parameter) {
    super(parameter);
    myExtendsList = false;
    isStatic = false;
    displayName = JSFormatUtil.formatField(parameter, DEFAULT_FORMAT_OPTIONS);
    overrides = determineOverrides(parameter);
  }

  @NotNull
  public static String getFieldName(@NotNull JSField field) {
    return JSFormatUtil.formatField(field, DEFAULT_FORMAT_OPTIONS);
  }

  private JSMemberInfo(@NotNull JSFunction method) {
    super(method);
    myExtendsList = false;
    isStatic = isStatic(method);
    displayName = getFunctionName(method);
    overrides = determineOverrides(method);
  }

  private JSMemberInfo(@NotNull TypeScriptTypeMember member) {
    super(member);
    myExtendsList = false;
    isStatic = isStatic(member);
    displayName = getInterfaceMemberName(member);
    overrides = determineOverrides(member);
  }

  /**
   * Entry for an interface listed in an extends or implements clause. The message key is chosen by
   * extendsNotImplements, the interface name fills the label, and overrides is fixed to FALSE.
   */
  private JSMemberInfo(@NotNull JSClass aClass, boolean extendsNotImplements) {
    super(aClass);
    myExtendsList = extendsNotImplements;
    displayName = RefactoringBundle.message(extendsNotImplements ? "member.info.extends.0" : "member.info.implements.0", aClass.getName());
    overrides = Boolean.FALSE;
  }

  @NotNull
  public static String getFunctionName(@NotNull JSFunction method) {
    return JSFormatUtil.formatMethod(method, 263, DEFAULT_FORMAT_OPTIONS);
  }

  private static String getInterfaceMemberName(@NotNull TypeScriptTypeMember member) {
    return JSFormatUtil.formatTypeMember(member, 263, DEFAULT_FORMAT_OPTIONS);
  }

  /**
   * Returns a three-valued marker: TRUE when the element overrides a nearest member above it,
   * FALSE when it is a function that implements an interface method but overrides nothing, and
   * null otherwise. The override test runs first, so a function that both overrides and implements
   * gets TRUE.
   */
  @Nullable
  private static Boolean determineOverrides(JSElement method) {
    if (method instanceof JSPsiElementBase) {
      if (!JSInheritanceUtil.findNearestOverriddenMembers((JSPsiElementBase)method, true).isEmpty()) return Boolean.TRUE;
    }
    if (method instanceof JSFunction) {
      if (!JSInheritanceUtil.findImplementedMethods((JSFunction)method).isEmpty()) return Boolean.FALSE;
    }
    return null;
  }

  /**
   * The caller's filter is reached only for static variables and functions, because the type and
   * static tests short-circuit first. Interface entries are therefore never produced by this
   * method.
   */
  public static void extractStaticMembers(@NotNull JSClass clazz,
                                          @NotNull List<? super JSMemberInfo> result,
                                          @NotNull final Filter<? super JSAttributeListOwner> filter) {
    extractClassMembers(clazz, result, new Filter<JSAttributeListOwner>() {
      @Override
      public boolean includeMember(JSAttributeListOwner member) {
        return (member instanceof JSVariable || member instanceof JSFunction) && isStatic(member) && filter.includeMember(member) ;
      }
    });
  }

  public static void extractClassMembers(@NotNull JSClass<?> clazz,
                                         @NotNull List<? super JSMemberInfo> result,
                                         @NotNull Filter<? super JSAttributeListOwner> filter) {
    // A TypeScript interface yields only its body's type members, each passed through the filter.
    // If there is no body, nothing is added, and the extends-list and getMembers walks below are
    // skipped.
    if (clazz instanceof TypeScriptInterface) {
      TypeScriptObjectType body = ((TypeScriptInterface)clazz).getBody();
      if (body == null) return;
      for (TypeScriptTypeMember element : body.getTypeMembers()) {
        if (filter.includeMember(element)) {
          result.add(new JSMemberInfo(element));
        }
      }
      return;
    }
    // An interface lists its parent interfaces in extends, while a class lists them in implements.
    // clazz.isInterface() is then passed to the constructor, so entries from an interface read as
    // "extends" and entries from a class read as "implements".
    JSReferenceList interfacesList = clazz.isInterface() ? clazz.getExtendsList() : clazz.getImplementsList();

    if (interfacesList != null) {
      for (JSClass anInterface : interfacesList.getReferencedClasses()) {
        if (!filter.includeMember(anInterface)) continue;

        // Referenced types that are not interfaces are skipped even when the filter accepted them.
        if (anInterface.isInterface()) {
          result.add(new JSMemberInfo(anInterface, clazz.isInterface()));
        }
      }
    }

    for (JSElement element : clazz.getMembers()) {
      if (element instanceof JSFunction) {
        JSFunction method = (JSFunction)element;

        // The filter is asked before the constructor and setter checks, so it also sees
        // constructors that are then dropped.
        if (!filter.includeMember(method)) continue;

        if (method.getKind() == JSFunction.FunctionKind.CONSTRUCTOR) continue;
        // A setter whose class also has a same-named getter gets no entry of its own. The getter's
        // entry stands for the pair, and setChecked and getSelected bring the setter back.
        if (method.isSetProperty() && clazz.findFunctionByNameAndKind(method.getName(), JSFunction.FunctionKind.GETTER) != null) {
          continue;
        }
        // Drops functions whose file differs from the class's file, unless that file has a context
        // element.
        if (method.getContainingFile().getContext() == null && !method.getContainingFile().equals(clazz.getContainingFile())) continue;
        result.add(new JSMemberInfo(method));
      }
      if (element instanceof JSField) {
        JSField field = (JSField) element;

        if (!filter.includeMember(field)) {
          continue;
        }

        result.add(new JSMemberInfo(field));
      }
      if (element instanceof JSParameter) {
        JSParameter parameter = (JSParameter)element;

        if (!filter.includeMember(parameter)) continue;
        // Only parameters that TypeScriptPsiUtil reports as field parameters become entries; other
        // parameters among the members are skipped.
        if (TypeScriptPsiUtil.isFieldParameter(parameter)) {
          result.add(new JSMemberInfo(parameter));
        }
      }
    }
  }

  public boolean isExtendsNotImplements() {
    return myExtendsList;
  }

  /**
   * Checks the entry when its member is in selected, or when it is a getter whose same-named
   * setter in the containing class is selected. Selecting a setter therefore checks the getter
   * entry that represents the pair.
   */
  public void setChecked(Collection<JSElement> selected) {
    final JSAttributeListOwner member = getMember();
    setChecked(selected.contains(member) ||
               member instanceof JSFunction && ((JSFunction)member).isGetProperty() &&
               selected.contains(JSUtils.getMemberContainingClass(member).findFunctionByNameAndKind(member.getName(), JSFunction.FunctionKind.SETTER)));
  }

  @NotNull
  public static JSMemberInfo[] getSelected(Collection<? extends JSMemberInfo> memberInfos, JSClass clazz, Condition<? super JSMemberInfo> filter) {
    ArrayList<JSMemberInfo> result = new ArrayList<>();

    for (JSMemberInfo memberInfo : memberInfos) {
      if (filter.value(memberInfo) && memberInfo.isChecked()) {
        result.add(memberInfo);

        JSAttributeListOwner member = memberInfo.getMember();
        // a selected getter also brings along its setter
        if (member instanceof JSFunction && ((JSFunction)member).isGetProperty()) {
          final JSFunction setter = clazz.findFunctionByNameAndKind(member.getName(), JSFunction.FunctionKind.SETTER);
          if (setter != null) {
            JSMemberInfo setterInfo = new JSMemberInfo(setter);
            setterInfo.setChecked(true);
            setterInfo.setToAbstract(memberInfo.isToAbstract());
            result.add(setterInfo);
          }
        }
      }
    }
    return result.toArray(new JSMemberInfo[0]);
  }

  /**
   * Returns the static members from the given JSMemberInfo array.
   *
   * @param members to get static members from
   * @return newly created collection of static members
   */
  @NotNull
  public static Collection<JSAttributeListOwner> getStatics(@NotNull JSMemberInfo[] members) {
    Collection<JSAttributeListOwner> staticMembers = new ArrayList<>();
    for (JSMemberInfo memberInfo : members) {
      if (memberInfo.isStatic()) {
        staticMembers.add(memberInfo.getMember());
      }
    }
    return staticMembers;
  }

  /**
   * Sorts the array in place.
   */
  public static void sortByOffset(JSMemberInfo[] memberInfos) {
    Arrays.sort(memberInfos, BY_OFFSET_COMPARATOR);
  }

  /**
   * Sorts the list in place; the list must be modifiable.
   */
  public static void sortByOffset(List<? extends JSMemberInfo> memberInfos) {
    Collections.sort(memberInfos, BY_OFFSET_COMPARATOR);
  }

  /**
   * Interface entries come first, ordered by name among themselves, and all other entries follow
   * by ascending text offset. For example, members at offsets 120 and 45 sort as 45 then 120.
   */
  private static final Comparator<JSMemberInfo> BY_OFFSET_COMPARATOR =
    (o1, o2) -> {
      JSAttributeListOwner member1 = o1.getMember();
      JSAttributeListOwner member2 = o2.getMember();

      if (member1 instanceof JSClass && member2 instanceof JSClass) return Comparing.compare(member1.getName(), member2.getName());
      if (member1 instanceof JSClass) return -1;
      if (member2 instanceof JSClass) return 1;

      return member1.getTextOffset() - member2.getTextOffset();
    };

  /**
   * Fills result with the members of from that match, by name, a selected member of originalClass.
   * Functions must also match by kind, and interfaces must have an equivalent among the selected
   * members.
   */
  public static void extractSameMembers(JSClass from,
                                        final JSClass originalClass,
                                        JSMemberInfo[] originalClassSelectedMembers,
                                        List<? super JSMemberInfo> result) {
    final HashSet<JSAttributeListOwner> selectedMembers = new HashSet<>();
    for (JSMemberInfo originalMember : originalClassSelectedMembers) {
      selectedMembers.add(originalMember.getMember());
    }

    extractClassMembers(from, result, new Filter<JSAttributeListOwner>() {
      @Override
      public boolean includeMember(JSAttributeListOwner member) {
        if (member instanceof JSFunction) {
          // Matching by kind means a getter only corresponds to the getter of that name in
          // originalClass, never to the setter.
          return selectedMembers.contains(originalClass.findFunctionByNameAndKind(member.getName(), ((JSFunction)member).getKind())) ;
        }
        else if (member instanceof JSField) {
          return selectedMembers.contains(originalClass.findFieldByName(member.getName()));
        }
        else if (member instanceof JSClass) {
          return JSPsiImplUtils.containsEquivalent(selectedMembers, member);
        }
        else {
          // Any other kind reaching the filter, such as a field parameter, is logged as an error
          // and excluded.
          LOG.error(member);
          return false;
        }
      }
    });
  }

  private static boolean isStatic(@NotNull JSAttributeListOwner member) {
    return JSPsiImplUtils.hasModifier(member, JSAttributeList.ModifierType.STATIC);
  }

  /**
   * Sorting happens before checking, so the returned list is in source order with interface
   * entries first.
   */
  @NotNull
  public static List<JSMemberInfo> selectMembers(@NotNull JSClass sourceClass,
                                                 @Nullable JSElement selectedElement,
                                                 @NotNull Filter<? super JSAttributeListOwner> filter) {
    List<JSMemberInfo> result = new ArrayList<>();

    extractClassMembers(sourceClass, result, filter);
    sortByOffset(result);

    for (JSMemberInfo memberInfo : result) {
      memberInfo.setChecked(Collections.singletonList(selectedElement));
    }

    return result;
  }
}
