/*
 * Adapts the ES6 rearranger to TypeScript by passing the TypeScript language and two modifier
 * groups: public, protected and private, and then static, abstract and readonly in that order. It
 * accepts only TypeScript elements and limits which modifiers a rule may pair with each entry
 * type. Members of an interface take their blank-line counts from the interface-specific settings.
 * A visitor adds each interface as a container entry, then adds each member as a public field or
 * method whose range runs through a trailing comma or semicolon, and visits that member's children
 * under its own entry.
 */
package com.intellij.lang.javascript.arrangement;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.EntryType;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.Modifier;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.Modifier.*;
import static com.intellij.util.containers.ContainerUtil.newHashSet;
import static com.intellij.util.containers.ContainerUtil.newLinkedHashSet;

public class TypeScriptRearranger extends ES6Rearranger {

  public TypeScriptRearranger() {
    super(JavaScriptSupportLoader.TYPESCRIPT,
          newHashSet(PUBLIC, PROTECTED, PRIVATE),
          newLinkedHashSet(STATIC, ABSTRACT, READONLY));
  }

  @Override
  protected boolean isAcceptableElement(@NotNull PsiElement element) {
    return DialectDetector.isTypeScript(element);
  }

  @NotNull
  @Override
  protected Visitor createVisitor(@NotNull ArrangementInfo arrangementInfo) {
    return new MyVisitor(arrangementInfo);
  }

  @Override
  protected boolean isModifierEnabled(@NotNull ArrangementSettingsToken modifier,
                                      @NotNull ArrangementSettingsToken entryType,
                                      @NotNull Set<ArrangementSettingsToken> existingModifiers) {
    // Constructors accept no modifier at all, not even a visibility one.
    if (entryType == EntryType.CONSTRUCTOR) {
      return false;
    }

    // readonly applies to fields only
    if (modifier == Modifier.READONLY) return (entryType == EntryType.FIELD);

    // Past this point only methods, fields and properties remain, and every other entry type gets
    // no modifier.
    if (entryType != EntryType.METHOD && entryType != EntryType.FIELD && entryType != EntryType.PROPERTY) {
      return false;
    }

    // Abstract cannot pair with static or private, whichever was chosen first; for example,
    // existing {ABSTRACT} plus STATIC gives false, while existing {PUBLIC} plus ABSTRACT on a
    // method gives true.
    if (existingModifiers.contains(Modifier.STATIC) && modifier == Modifier.ABSTRACT ||
        existingModifiers.contains(Modifier.ABSTRACT) && modifier == Modifier.STATIC ||
        existingModifiers.contains(Modifier.PRIVATE) && modifier == Modifier.ABSTRACT ||
        existingModifiers.contains(Modifier.ABSTRACT) && modifier == Modifier.PRIVATE) {
      return false;
    }

    return true;
  }

  @Override
  protected int getBlankLines(@NotNull CommonCodeStyleSettings commonSettings,
                              @Nullable ArrangementSettingsToken type,
                              @Nullable JSElementArrangementEntry parent) {
    // Inside an interface, a field uses the interface field setting and any other type, null
    // included, uses the interface method setting.
    if (parent != null && parent.getType() == EntryType.INTERFACE) {
      return type == EntryType.FIELD
             ? commonSettings.BLANK_LINES_AROUND_FIELD_IN_INTERFACE
             : commonSettings.BLANK_LINES_AROUND_METHOD_IN_INTERFACE;
    }
    // Outside interfaces the ES6 rule decides.
    return super.getBlankLines(commonSettings, type, parent);
  }

  @NotNull
  private static PsiElement getEndElement(@NotNull JSElement element) {
    // Only the immediately following tree node is checked, so whitespace before the separator
    // leaves the member itself as the end element.
    ASTNode sibling = element.getNode().getTreeNext();

    return sibling != null && (sibling.getElementType() == JSTokenTypes.COMMA || sibling.getElementType() == JSTokenTypes.SEMICOLON)
           ? sibling.getPsi()
           : element;
  }

  private class MyVisitor extends Visitor {
    MyVisitor(ArrangementInfo arrangementInfo) {
      super(arrangementInfo);
    }

    public void visitTypeScriptInterface(final TypeScriptInterface typeScriptInterface) {
      // A null entry means the interface was not added, so its members are skipped as well.
      final JSElementArrangementEntry interfaceEntry = myArrangementInfo.addContainerEntry(typeScriptInterface, EntryType.INTERFACE);
      if (interfaceEntry == null) {
        return;
      }

      // Members are added while the interface entry is set as the current one.
      myArrangementInfo.processWithCurrentEntry(interfaceEntry, typeScriptInterface, element -> {
        final TypeScriptInterface anInterface = element;
        for (JSElement child : anInterface.getMembers()) {
          final PsiElement endElement = getEndElement(child);
          final ArrangementSettingsToken type =
            child instanceof TypeScriptPropertySignature ? EntryType.FIELD : EntryType.METHOD;
          final JSElementArrangementEntry entry =
            myArrangementInfo.addEntryFromRange(child, endElement, type, newHashSet(PUBLIC), child.getName());
          if (entry != null) {
            // Recursing only when an entry was made lets the member's own children be visited with
            // that member's entry as current.
            visitWithCurrentEntry(child, entry);
          }
        }
      });
    }
  }
}
