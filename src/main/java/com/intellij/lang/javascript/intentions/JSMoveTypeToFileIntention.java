/*
 * Offers moving a class into a file named by the inherited myFileName in the same directory,
 * creating that file when it does not exist. getText falls back to the family name until both
 * myName and myFileName are set. invoke resolves the class's file and directory, creates the
 * target file inside its own write action, then hands the class to an
 * ES6MoveModuleMembersProcessor. The processor's callback opens the first moved element, or the
 * target file when the collection it receives is empty.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.ide.util.EditorHelper;
import com.intellij.lang.ecmascript6.refactoring.ES6MoveModuleMembersProcessor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSMoveTypeToFileIntention extends JSFileNameMismatchIntentionBase {
  @Override
  @NotNull
  public String getText() {
      // Either name being null gives the generic family text; otherwise the text names the entity
      // description and the target file.
      return myName == null || myFileName == null ?
                      JSBundle.message("js.move.type.to.file.family") :
                      JSBundle.message("js.move.type.to.file.text", myEntityDesc, myFileName);
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
      return JSBundle.message("js.move.type.to.file.family");
  }

  @Override
  public boolean startInWriteAction() {
    // invoke wraps only the file creation in a write action itself, and the processor is started
    // outside one.
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    JSClass ourClass = findClass(element);
    assert ourClass != null;
    PsiFile file = ourClass.getContainingFile();
    assert file != null;
    VirtualFile virtualFile = file.getVirtualFile();
    assert virtualFile != null;
    VirtualFile parent = virtualFile.getParent();
    assert myFileName != null;
    // An existing file of that name is reused rather than replaced.
    VirtualFile child = parent.findChild(myFileName);
    if (child == null) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        try {
          parent.createChildData(project, myFileName);
        } catch (IOException e) {
          // The lambda cannot throw a checked exception, so the IOException is rethrown unchecked
          // with its cause kept.
          throw new RuntimeException(e.getMessage(), e);
        }
      });
      // Looked up again because the earlier lookup returned null.
      child = parent.findChild(myFileName);
    }
    assert child != null;
    PsiFile createdFile = file.getManager().findFile(child);
    assert createdFile != null;
    Consumer<Collection<JSQualifiedNamedElement>> callback =
      elements -> EditorHelper.openInEditor(elements.size() > 0 ? elements.iterator().next() : createdFile);
    ES6MoveModuleMembersProcessor processor = new ES6MoveModuleMembersProcessor(
      ContainerUtil.createMaybeSingletonList(ourClass), createdFile, file, true, callback);
    // An empty callback is installed for the prepare-successful step, so nothing extra runs there.
    processor.setPrepareSuccessfulSwingThreadCallback(() -> {});
    processor.run();
  }

}
