/*
 * Adds two JavaScript-specific checkboxes, "Indent chained methods" and "Indent all chained calls
 * in a group", to the standard smart-indent options editor and keeps them in step with the
 * matching JSCodeStyleSettings fields. Each method first runs the inherited logic, then looks up
 * the settings object for the given dialect and handles the two flags. addComponents must run
 * before reset, isModified or apply, because those methods dereference the checkboxes it creates.
 * The group checkbox is enabled only while chained-method indentation is on.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.SmartIndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIndentOptionsEditor extends SmartIndentOptionsEditor {

    private JCheckBox myIndentOptionsCheckBox;
    private JCheckBox myUseChainedCallsGroupIndent;

    /**
     * May be null; it is passed straight to JSCodeStyleSettings.getSettingsClass to choose which
     * settings class holds the flags.
     */
    @Nullable
    private final Language myDialect;

    public JSIndentOptionsEditor(@Nullable Language dialect) {
        myDialect = dialect;
    }

    protected void addComponents() {
        super.addComponents();
        myIndentOptionsCheckBox = new JCheckBox("Indent chained methods");
        // The listener reads the group checkbox even though that box is created a few lines below;
        // this works because it only fires on a later user click.
        myIndentOptionsCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                myUseChainedCallsGroupIndent.setEnabled(myIndentOptionsCheckBox.isSelected());
            }
        });
        add(myIndentOptionsCheckBox);
        myUseChainedCallsGroupIndent = new JCheckBox("Indent all chained calls in a group");
        add(myUseChainedCallsGroupIndent);
    }

    public boolean isModified(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
        final JSCodeStyleSettings jsSettings = settings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(myDialect));
        // Reports a change if the inherited options differ or either checkbox disagrees with its
        // stored flag.
        return super.isModified(settings, options)
               || myIndentOptionsCheckBox.isSelected() != jsSettings.INDENT_CHAINED_CALLS
               || myUseChainedCallsGroupIndent.isSelected() != jsSettings.USE_CHAINED_CALLS_GROUP_INDENTS;
    }

    public void apply(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
        super.apply(settings, options);
        final JSCodeStyleSettings javaScriptSettings = settings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(myDialect));
        javaScriptSettings.INDENT_CHAINED_CALLS = myIndentOptionsCheckBox.isSelected();
        javaScriptSettings.USE_CHAINED_CALLS_GROUP_INDENTS = myUseChainedCallsGroupIndent.isSelected();
    }

    public void reset(@NotNull CodeStyleSettings settings, @NotNull CommonCodeStyleSettings.IndentOptions options) {
        super.reset(settings, options);
        final JSCodeStyleSettings javaScriptSettings =
                settings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(myDialect));
        myIndentOptionsCheckBox.setSelected(javaScriptSettings.INDENT_CHAINED_CALLS);
        myUseChainedCallsGroupIndent.setSelected(javaScriptSettings.USE_CHAINED_CALLS_GROUP_INDENTS);
        // JCheckBox.setSelected does not fire an ActionEvent, so the listener above won't run here
        // and the enabled state must be set explicitly from the stored flag.
        myUseChainedCallsGroupIndent.setEnabled(javaScriptSettings.INDENT_CHAINED_CALLS);
    }
}
