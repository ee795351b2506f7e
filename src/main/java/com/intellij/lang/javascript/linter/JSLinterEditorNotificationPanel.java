/*
 * Builds an editor banner for a file-level linter annotation, but only while the linter's
 * inspection is enabled. The banner text is the short message, or the first non-blank line of the
 * full message. The escaped full message becomes the tooltip, and the background color depends on
 * severity. Each fix that is currently available becomes a clickable label.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.LightColors;
import com.intellij.xml.util.XmlStringUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class JSLinterEditorNotificationPanel {
  @NotNull private final Project myProject;
  private final Class<? extends JSLinterInspection> myInspectionClass;

  JSLinterEditorNotificationPanel(@NotNull Project project, @NotNull Class<? extends JSLinterInspection> inspectionClass) {
    myProject = project;
    myInspectionClass = inspectionClass;
  }

  /**
   * @return {@link EditorNotificationPanel} instance or NULL, if the linter is disabled.
   */
  @Nullable
  EditorNotificationPanel createNotificationPanel(@NotNull JSLinterFileLevelAnnotation annotation) {
    // A disabled linter yields no banner, and callers get null.
    if (!JSLinterInspection.isToolEnabled(myProject, myInspectionClass, null)) {
      return null;
    }

    String shortMessage = annotation.getShortMessage();
    if (shortMessage == null) {
      List<String> strings = Arrays.stream(StringUtil.splitByLines(annotation.getMessage()))
        .filter(s -> !StringUtil.isEmptyOrSpaces(s))
        .collect(Collectors.toList());
      // If every line is blank, the list is empty and the whole message is used unchanged.
      shortMessage = strings.isEmpty() ? annotation.getMessage() : strings.get(0);
    }
    // Escaping happens before HTML wrapping, so markup in linter output shows as plain text.
    shortMessage = XmlStringUtil.wrapInHtml(XmlStringUtil.escapeString(shortMessage));

    // Newlines are turned into <br/> after escaping, so the break tags themselves are not escaped.
    String fullMessage = XmlStringUtil.wrapInHtml(XmlStringUtil.escapeString(annotation.getMessage()).replace("\n", "<br/>"));

    // Only ERROR severity gives red; every other severity gives yellow.
    Color color = HighlightSeverity.ERROR.equals(annotation.getSeverity()) ? LightColors.RED : LightColors.YELLOW;
    EditorNotificationPanel panel = new EditorNotificationPanel(color);
    panel.setText(shortMessage);
    Icon icon = annotation.getIcon();
    if (icon != null) {
      panel.icon(icon);
    }

    List<IntentionAction> fixes = annotation.getFixes().getOtherFixes();
    if (fixes != null) {
      for (IntentionAction fix : fixes) {
        // Fixes that are unavailable when the banner is built get no label. The check passes a
        // null editor and file, as the click handler does.
        if (fix.isAvailable(myProject, null, null)) {
          panel.createActionLabel(fix.getText(), () -> {
            // Availability is checked again at click time, because the project may have changed
            // since the banner was built.
            if (fix.isAvailable(myProject, null, null)) {
              fix.invoke(myProject, null, null);
            }
          });
        }
      }
    }

    // The tooltip carries the full message with line breaks, while the banner shows only the short
    // form.
    panel.setToolTipText(fullMessage);

    return panel;
  }
}
