/*
 * Moves the bytes of a data: URI inside a CSS url() into a file and points the URI at that file.
 * invoke decodes the payload and media type, then takes the target file from myFileToExtract if
 * setFileToExtract set one, or else from a save dialog whose suggested extension comes from the
 * media subtype. A file inside the project base directory is recreated through PSI and referenced
 * by a root-relative path bound to the new file; any other file is written directly and referenced
 * by its canonical path. Decoding, typing and saving failures show an error hint, and IOExceptions
 * are logged.
 */
package com.intellij.psi.css.actions.images;

import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.css.actions.CssBaseElementAtCaretIntentionAction;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.util.CssUriUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.io.URLUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssExtractImageFromDataUriIntention extends CssBaseElementAtCaretIntentionAction {
  private static final Logger LOG = Logger.getInstance(CssExtractImageFromDataUriIntention.class);

  /**
   * When set, the save dialog is skipped; invoke never clears it, so it stays in effect for later
   * calls.
   */
  private @Nullable VirtualFileWrapper myFileToExtract;

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // The element at the caret or one of its ancestors must be a CssUri holding a data URI.
    return super.isAvailable(project, editor, element) &&
           CssUriUtil.isDataUri(PsiTreeUtil.getNonStrictParentOfType(element, CssUri.class));
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final CssUri cssUri = PsiTreeUtil.getNonStrictParentOfType(element, CssUri.class);
    // The same test as isAvailable, plus a guard for no enclosing CssUri.
    if (cssUri == null || !CssUriUtil.isDataUri(cssUri)) {
      return;
    }

    final String cssUriValue = cssUri.getValue();
    // A null result means the payload could not be decoded, so the user gets a hint and nothing is
    // written.
    final byte[] imageBytes = URLUtil.getBytesFromDataUri(cssUriValue);
    if (imageBytes == null) {
      CommonRefactoringUtil.showErrorHint(project, editor, CssBundle.message("css.intentions.extract.image.cannot.read.data.uri"), "",
                                          null);
      return;
    }

    // Without a media type the action stops, even when the bytes decoded.
    final MediaType mediaType = CssUtil.getMediaTypeFromDataUri(cssUriValue);
    if (mediaType == null) {
      CommonRefactoringUtil.showErrorHint(project, editor, CssBundle.message("css.intentions.extract.image.cannot.define.image.type"), "",
                                          null);
      return;
    }

    final VirtualFileWrapper savedFile;
    if (myFileToExtract == null) {
      // The media subtype becomes the suggested extension, with any '+' suffix dropped, so "svg+xml"
      // gives "svg".
      String fileExtension = mediaType.subtype().replaceFirst("\\+.*$", "");
      final FileSaverDescriptor descriptor = new FileSaverDescriptor(CssBundle.message("css.intentions.extract.image.save.dialog.title"), "",
                                                                     fileExtension);
      final FileSaverDialog saverDialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project);

      // The dialog opens at the project base directory; a null wrapper ends the action below.
      savedFile = saverDialog.save(project.getBaseDir(), null);
    }
    else {
      savedFile = myFileToExtract;
    }

    if (savedFile == null) {
      return;
    }

    try {
      Boolean result;
      // A strict ancestor test picks the branch: files strictly under the project base path get a
      // project-relative reference.
      if (VfsUtilCore.isAncestor(new File(project.getBasePath()), savedFile.getFile(), true)) {
        result = WriteCommandAction.writeCommandAction(project, element.getContainingFile())
                                     .withName(CssBundle.message("css.intentions.extract.image"))
                                     .compute(() -> {
          VirtualFile createdFile = savedFile.getVirtualFile();
          // Any existing PSI file at the chosen path is deleted first, so the name is free for
          // directory.createFile.
          deleteFileIfExists(createdFile, project);
          final File createdIoFile = savedFile.getFile();
          // The refresh flag lets the parent directory be found even if the VFS has not seen it
          // yet.
          final VirtualFile virtualDirectory = VfsUtil.findFileByIoFile(createdIoFile.getParentFile(), true);
          if (virtualDirectory != null) {
            final PsiDirectory directory = PsiManager.getInstance(project).findDirectory(virtualDirectory);
            if (directory != null) {
              final PsiFile createdPsiFile = directory.createFile(createdIoFile.getName());
              createdFile = createdPsiFile.getVirtualFile();
              if (createdFile != null) {
                createdFile.setBinaryContent(imageBytes);
                // The reference is rewritten only after the content is stored.
                replaceCssUriWithReferenceToFile(cssUri, createdFile, project);
                return true;
              }
            }
          }

          // Reached when the directory or its PSI cannot be found or the created file has no
          // virtual file, which leads to the error hint.
          return false;
        });
      }
      else {
        result = WriteCommandAction.writeCommandAction(project, element.getContainingFile()).withName(CssBundle.message("css.intentions.extract.image"))
                                     .compute(() -> {
          // The true flag asks the wrapper to create the file when it does not exist.
          VirtualFile file = savedFile.getVirtualFile(true);
          if (file != null) {
            file.setBinaryContent(imageBytes);
            // Outside the project the URI gets the absolute canonical path, or an empty string if
            // that path is null.
            cssUri.setValue(Strings.nullToEmpty(file.getCanonicalPath()));
            return true;
          }

          return false;
        });
      }

      // result holds the value returned from the command lambda, so false means no file was
      // written or referenced.
      if (!result) {
        CommonRefactoringUtil
          .showErrorHint(project, editor, CssBundle.message("css.intentions.extract.image.cannot.save.file"), "", null);
      }
    }
    catch (IOException e) {
      // I/O failures are only logged; no hint is shown to the user.
      LOG.error(e);
    }
  }

  /**
   * Presetting a file lets callers run invoke without the save dialog.
   */
  public void setFileToExtract(@Nullable VirtualFileWrapper fileToExtract) {
    myFileToExtract = fileToExtract;
  }

  /**
   * Null-safe: deletes only when a PSI file exists for the given virtual file.
   */
  private static void deleteFileIfExists(VirtualFile createdFile, Project project) {
    if (createdFile != null) {
      final PsiFile existingFile = PsiManager.getInstance(project).findFile(createdFile);
      if (existingFile != null) {
        existingFile.delete();
      }
    }
  }

  private static void replaceCssUriWithReferenceToFile(@NotNull CssUri cssUri, @NotNull VirtualFile createdFile, @NotNull Project project) {
    // A null path, for a file not under the base directory, leaves the URI unchanged although the
    // file was written.
    String path = VfsUtilCore.getRelativePath(createdFile, project.getBaseDir(), '/');
    if (path != null) {
      // The leading slash makes the path root-relative, so "img/a.png" becomes "/img/a.png".
      final PsiElement newValueElement = cssUri.setValue("/" + path);
      final PsiFile referenceTarget = PsiManager.getInstance(project).findFile(createdFile);
      //noinspection ConstantConditions
      if (newValueElement != null && referenceTarget != null) {
        // Rebinding makes the new value resolve to the created PSI file.
        CssUtil.rebindFileReference(newValueElement, referenceTarget);
      }
    }
  }

  @NotNull
  @Override
  public String getText() {
    return CssBundle.message("css.intentions.extract.image");
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return CssBundle.message("css.intentions.extract.image");
  }

  @Override
  public boolean startInWriteAction() {
    // False because the save dialog runs first and the writes open their own commands.
    return false;
  }
}
