/*
 * Opens a linter configuration file and puts the caret on the first JSON property whose name
 * equals the given code. If the document, its PSI file or a matching property cannot be found, the
 * file is simply opened at its default position.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.OpenSourceUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class NavigateToPropertyInConfig {

  public static void navigate(@NotNull Project project, @NotNull VirtualFile virtualFile, @NotNull String code) {
    boolean navigated = false;
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    if (document != null) {
      PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
      if (psiFile != null) {
        // Searches the whole tree, so nested properties can match too, and the first match in
        // traversal order wins.
        Collection<JsonProperty> properties = PsiTreeUtil.findChildrenOfType(psiFile, JsonProperty.class);
        for (JsonProperty property : properties) {
          if (code.equals(property.getName())) {
            // Navigates to the property's text offset and requests focus for the editor.
            OpenSourceUtil.navigate(true, new Navigatable[]{PsiNavigationSupport.getInstance()
              .createNavigatable(project, virtualFile, property.getTextOffset())});
            navigated = true;
            break;
          }
        }
      }
    }
    if (!navigated) {
      OpenSourceUtil.navigate(true, new Navigatable[]{new OpenFileDescriptor(project, virtualFile)});
    }
  }
}
