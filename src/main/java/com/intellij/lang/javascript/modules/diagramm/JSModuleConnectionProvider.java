/*
 * Declares the extension point through which plugins contribute module dependencies to the
 * diagram. Each provider gives its name and the color for its edges. For a given file, it returns
 * a list of Link objects, each joining a source element to a target element with display names and
 * an optional icon.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSModuleConnectionProvider {

  /**
   * Implementations are registered under this extension point id.
   */
  ExtensionPointName<JSModuleConnectionProvider> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.javascript.module.provider");

  Color getEdgeColor();

  String getName();

  /**
   * Computes the dependencies of the given non-null file as Link values.
   */
  List<Link> getDependencies(@NotNull PsiFile file);

  /**
   * Every field is assigned once in the constructor and only read afterwards. The source and
   * target pointers and both names are required, while the icon may be null.
   */
  class Link {
    @NotNull private final SmartPsiElementPointer<PsiElement> mySource;
    @NotNull private final SmartPsiElementPointer<PsiElement> myTarget;
    @NotNull private final String mySourceName;
    @NotNull private final String myTargetName;
    @Nullable final Icon myIcon;

    public Link(@NotNull SmartPsiElementPointer<PsiElement> source,
                @NotNull SmartPsiElementPointer<PsiElement> target,
                @NotNull String sourceName,
                @NotNull String targetName,
                @Nullable Icon icon) {
      mySource = source;
      myTarget = target;
      mySourceName = sourceName;
      myTargetName = targetName;
      myIcon = icon;
    }

    @NotNull
    public SmartPsiElementPointer<PsiElement> getSource() {
      return mySource;
    }

    @NotNull
    public SmartPsiElementPointer<PsiElement> getTarget() {
      return myTarget;
    }

    @NotNull
    public String getSourceName() {
      return mySourceName;
    }

    @NotNull
    public String getTargetName() {
      return myTargetName;
    }

    @Nullable
    public Icon getIcon() {
      return myIcon;
    }
  }
}
