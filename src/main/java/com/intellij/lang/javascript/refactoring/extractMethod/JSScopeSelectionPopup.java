/*
 * Shows a list popup of candidate destination scopes for the extracted function. Moving the
 * selection scrolls the editor to that scope's hint offset and, once scrolling ends, shows a hint
 * with its signature. Choosing an entry passes the selected scope to the callback. Closing the
 * popup scrolls back to the caret's original position and hides the last hint shown.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import com.intellij.ui.LightweightHint;
import com.intellij.ui.components.JBList;
import com.intellij.util.containers.ContainerUtil;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;

public class JSScopeSelectionPopup implements JSScopeSelectionUI {

  private final Editor editor;
  /**
   * Only the most recent hint is kept, so the close listener can hide it.
   */
  private LightweightHint myLastHint;

  public JSScopeSelectionPopup(Editor editor) {
    this.editor = editor;
  }

  @Override
  public void show(@NotNull JSExtractFunctionHandler.IntroductionScope defaultSuggestedScope,
                   final @NotNull List<? extends ScopePresentation> scopeList,
                   @NotNull final Pass<? super JSExtractFunctionHandler.IntroductionScope> callback) {
    // Captured before any selection scrolls the editor, so closing can return the view here.
    final LogicalPosition initialPos = editor.offsetToLogicalPosition(editor.getCaretModel().getOffset());
    // The list holds the scopes in scopeList order, so a selected index maps straight back to its
    // presentation.
    JBList<JSExtractFunctionHandler.IntroductionScope> list = new JBList<>(ContainerUtil.map(scopeList, presentation -> presentation.getScope()));
    list.setSelectedValue(defaultSuggestedScope, true);
    list.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        int index = list.getSelectedIndex();
        // A negative index means nothing is selected, so there is no hint to show.
        if (index < 0) return;
        final ScopePresentation presentation = scopeList.get(index);

        final int hintPosition = presentation.getHintPosition();
        final LogicalPosition position = editor.offsetToLogicalPosition(hintPosition);
        editor.getScrollingModel().scrollTo(position, ScrollType.MAKE_VISIBLE);

        // The hint is built only after scrolling finishes, so its screen point is computed against
        // the final viewport.
        editor.getScrollingModel().runActionOnScrollingFinished(() -> {
          final JComponent label = HintUtil.createInformationLabel(presentation.getSignature());
          final LightweightHint hint = new LightweightHint(label);
          myLastHint = hint;
          final HintManagerImpl hintManager = HintManagerImpl.getInstanceImpl();
          final Point p = HintManagerImpl.getHintPosition(hint, editor, position, (short)3);
          hintManager.showEditorHint(hint, editor, p, 48, 0, false,
                                     HintManagerImpl.createHintHint(editor, p, hint, (short)3).setContentActive(false)
                                         .setAwtTooltip(true).setShowImmediately(true));
        });
      }
    });
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        final Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        final JSExtractFunctionHandler.IntroductionScope scope = (JSExtractFunctionHandler.IntroductionScope) value;
        final PsiElement expr = scope.parent;
        // The scope's presentation text is used only while its parent element is valid; otherwise
        // the default renderer text stays.
        if (expr.isValid()) {
          setText(scope.presentation);
        }
        return rendererComponent;
      }
    });

    JBPopupFactory.getInstance().createListPopupBuilder(list)
      .setTitle("Choose Destination Scope")
      .setMovable(false)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChoosenCallback(() -> callback.pass(list.getSelectedValue()))
      .addListener(new JBPopupAdapter() {
        public void onClosed(@NotNull LightweightWindowEvent event) {
          editor.getScrollingModel().scrollTo(initialPos, ScrollType.CENTER);
          if (myLastHint != null) {
            myLastHint.hide();
          }
        }
      })
      .createPopup().showInBestPositionFor(editor);
  }
}
