/*
 * Sets a CSS block's height and width declarations to the pixel size of a background image
 * referenced in that block. isAvailable and invoke gather candidate URIs the same way: the URIs
 * found at the caret element, or, if there are none, every background image URL in the enclosing
 * block. invoke turns each URI into dimensions, first from the image index, then by parsing the
 * file bytes or the inline bytes of a data URI under a modal progress. It then applies a shared
 * size directly or lets the user pick one image in a chooser. updateSize writes height and then
 * width in one write command, passing the block returned by the first write on to the second.
 */
package com.intellij.psi.css.actions.images;

import com.intellij.css.util.CssImageUtil;
import com.intellij.diagnostic.AttachmentFactory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.css.actions.CssBaseElementAtCaretIntentionAction;
import com.intellij.psi.css.util.CssUriUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.URLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.intellij.images.fileTypes.impl.SvgFileType;
import org.intellij.images.index.ImageInfoIndex;
import org.intellij.images.util.ImageInfoReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssUpdateBackgroundImageSizeIntention extends CssBaseElementAtCaretIntentionAction {
  /**
   * Passed as the title argument of the error hints.
   */
  private static final String EMPTY_STRING = "";
  private static final Logger LOG = Logger.getInstance(CssUpdateBackgroundImageSizeIntention.class);

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // Stays true only while each accepted size equals the previously accepted one; for example
    // 16x16, 16x16, 32x16 turns it false at the third image, which forces the chooser.
    boolean allSizesAreEqual = true;
    ImageInfoReader.Info lastAddedInfo = null;
    // Insertion order is kept, so the entry applied when sizes agree is the first image found, and
    // the chooser lists images in discovery order.
    final Map<CssUri, ImageInfoReader.Info> uri2size = new LinkedHashMap<>();
    final CssBlock block = PsiTreeUtil.getParentOfType(element, CssBlock.class, false);
    if (block != null) {
      Collection<CssUri> imageUris = CssImageUtil.findBackgroundImageUris(element);
      if (imageUris.isEmpty()) {
        imageUris = CssImageUtil.findBackgroundImageUrlsInBlock(block);
      }
      for (CssUri imageUri : imageUris) {
        // Only the first resolved file is used; when nothing resolves, getImageInfo returns null
        // and a data URI is then decoded from its inline bytes.
        ImageInfoReader.Info info = getImageInfo(project, ContainerUtil.getFirstItem(CssImageUtil.getImageFiles(imageUri)));
        if (info == null && CssUriUtil.isDataUri(imageUri)) {
          info = calculateImageInfoInBackground(project, URLUtil.getBytesFromDataUri(imageUri.getValue()));
        }
        // Images with unknown or non-positive dimensions are dropped; if every image is dropped,
        // the error hint below is shown.
        if (info != null && info.width > 0 && info.height > 0) {
          uri2size.put(imageUri, info);
          allSizesAreEqual &= (lastAddedInfo == null || lastAddedInfo.equals(info));
          lastAddedInfo = info;
        }
      }
    }
    if (uri2size.isEmpty()) {
      CommonRefactoringUtil.showErrorHint(project, editor, CssBundle.message("css.intentions.update.background.image.size.error"), EMPTY_STRING, null);
    }
    else if (allSizesAreEqual || ApplicationManager.getApplication().isUnitTestMode()) {
      final Map.Entry<CssUri, ImageInfoReader.Info> item = ContainerUtil.getFirstItem(uri2size.entrySet());
      assert item != null;
      updateSize(block, item.getKey(), editor, item.getValue());
    }
    else {
      // The chooser hands back the picked URI, whose size is looked up again in uri2size; the
      // labels come from formatUriLabel.
      IntroduceTargetChooser.showChooser(editor, new ArrayList<>(uri2size.keySet()), new Pass<CssUri>() {
        @Override
        public void pass(@NotNull CssUri uri) {
          updateSize(block, uri, editor, uri2size.get(uri));
        }
      }, uri -> formatUriLabel(uri2size, uri), "Images");
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;

    final CssBlock block = PsiTreeUtil.getParentOfType(element, CssBlock.class, false);
    if (block != null) {
      Collection<CssUri> imageUris = CssImageUtil.findBackgroundImageUris(element);
      if (imageUris.isEmpty()) {
        imageUris = CssImageUtil.findBackgroundImageUrlsInBlock(block);
      }

      for (CssUri imageUri : imageUris) {
        final Collection<VirtualFile> files = CssImageUtil.getImageFiles(imageUri);
        // The action is offered as soon as one URI resolves to exactly one file or is a data URI;
        // no size is read here, so invoke can still end with the error hint. The text says insert
        // when the block has neither height nor width, and update otherwise.
        if (files.size() == 1 || CssUriUtil.isDataUri(imageUri)) {
          String message = block.findDeclaration("height") == null && block.findDeclaration("width") == null
                           ? "css.intentions.insert.background.image.size"
                           : "css.intentions.update.background.image.size";
          setText(CssBundle.message(message));
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  private static ImageInfoReader.Info calculateImageInfoInBackground(@NotNull Project project, @Nullable final byte[] imageBytes) {
    // Null bytes, such as an undecodable data URI, give null.
    if (imageBytes == null) return null;

    // Parsing runs under a cancellable modal progress; any exception thrown from it yields null,
    // so the caller treats the image as unsized.
    try {
      return ProgressManager.getInstance().runProcessWithProgressSynchronously(
        () -> ImageInfoReader.getInfo(imageBytes),
        "Calculating Image Size", true, project);
    }
    catch (Exception e) {
      return null;
    }
  }

  @Nullable
  private static ImageInfoReader.Info getImageInfo(@NotNull Project project, @Nullable VirtualFile file) {
    if (file == null) return null;

    // An array lets the lambda store the result; zeros left in it mean the index returned nothing.
    final int[] widthAndHeight = new int[2];
    // take the first indexed value only
    ImageInfoIndex.processValues(file, (t, value) -> {
      widthAndHeight[0] = value.width;
      widthAndHeight[1] = value.height;
      // Returning false stops processing after the first indexed value.
      return false;
    }, project);

    if (widthAndHeight[0] > 0 && widthAndHeight[1] > 0) {
      return new ImageInfoReader.Info(widthAndHeight[0], widthAndHeight[1], 0, file.getFileType() == SvgFileType.INSTANCE);
    }

    // Fallback when the index gave no positive size: the file contents are read and parsed, and a
    // read failure yields null.
    try {
      return calculateImageInfoInBackground(project, file.contentsToByteArray());
    }
    catch (IOException e) {
      return null;
    }
  }

  private static void updateSize(final CssBlock block,
                                 final CssUri imageUri,
                                 final Editor editor,
                                 final ImageInfoReader.Info size) {
    // Both declarations change inside one write command on the URI's file.
    WriteCommandAction.writeCommandAction(block.getProject(), imageUri.getContainingFile()).run(() -> {
      if (size.width > 0 && size.height > 0) {
        // The declaration that holds the URL serves as the insertion anchor for any declaration
        // that has to be added.
        final CssDeclaration anchor = PsiTreeUtil.getParentOfType(imageUri, CssDeclaration.class);
        // Height goes first; updateOrInsertSize returns the block that holds the declaration it
        // wrote, and that block, not the original reference, receives the width.
        final CssBlock newBlock = updateOrInsertSize("height", size.height + "px", block, anchor);

        // A null here means the added declaration had no enclosing block; the document is attached
        // to the logged report.
        LOG.assertTrue(newBlock != null, AttachmentFactory.createAttachment(editor.getDocument()));

        updateOrInsertSize("width", size.width + "px", newBlock, anchor);
      }
      else {
        CommonRefactoringUtil.showErrorHint(block.getProject(), editor,
                                            CssBundle.message("css.intentions.update.background.image.calculate.size.error"),
                                            EMPTY_STRING, null);
      }
    });
  }

  @Nullable
  private static CssBlock updateOrInsertSize(String propertyName,
                                             String newValue,
                                             CssBlock block,
                                             CssDeclaration anchor) {
    // An existing declaration is changed in place and the same block is returned; a missing one is
    // added near the anchor, and the block around the new declaration is returned.
    CssDeclaration property = block.findDeclaration(propertyName, false);
    if (property == null) {
      CssDeclaration declaration = block.addDeclaration(propertyName, newValue, anchor);
      return PsiTreeUtil.getParentOfType(declaration, CssBlock.class);
    }
    else {
      property.setValue(newValue);
      return block;
    }
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return CssBundle.message("css.intentions.update.background.image.size");
  }

  private static String formatUriLabel(Map uri2size, CssUri uri) {
    final String value = uri.getValue();

    // Data URIs longer than 30 characters are shortened to their first 30 plus "...", so a
    // 200-character data URI label becomes 33 characters followed by something like " (16x16)".
    // Other URIs are shown whole.
    String result = CssUriUtil.isDataUri(uri) && value.length() > 30 ? value.substring(0, 30) + "..." : value;
    final ImageInfoReader.Info info = (ImageInfoReader.Info)uri2size.get(uri);
    return info != null ? String.format("%s (%dx%d)", result, info.width, info.height) : result;
  }
}
