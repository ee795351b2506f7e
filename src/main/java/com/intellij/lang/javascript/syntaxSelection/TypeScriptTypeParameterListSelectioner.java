/*
 * Offers a selection step that covers a named TypeScript declaration's name together with its type
 * parameter list, such as Foo<T>.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTypeParameterListSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    // Both interfaces are needed: select takes the type parameter list from one and the name
    // identifier from the other.
    return e instanceof TypeScriptTypeParameterListOwner && e instanceof JSNamedElement;
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    final TypeScriptTypeParameterListOwner owner = (TypeScriptTypeParameterListOwner)e;
    final TypeScriptTypeParameterList typeParameters = owner.getTypeParameterList();
    final PsiElement nameIdentifier = ((JSNamedElement)owner).getNameIdentifier();

    // Declarations without generics or without a name identifier get no range.
    if (typeParameters != null && nameIdentifier != null) {
      // Taking the min and max keeps the range right whichever part comes first. For "class
      // Foo<T>", with the name at 6 to 9 and the list at 9 to 12, the range is 6 to 12.
      int start = Math.min(typeParameters.getTextRange().getStartOffset(), nameIdentifier.getTextRange().getStartOffset());
      int end = Math.max(typeParameters.getTextRange().getEndOffset(), nameIdentifier.getTextRange().getEndOffset());
      return Collections.singletonList(new TextRange(start,end));
    }

    return Collections.emptyList();
  }

}
