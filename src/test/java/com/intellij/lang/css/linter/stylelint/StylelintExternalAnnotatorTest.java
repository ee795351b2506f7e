/*
 * Checks that a stylelint JSON report, once parsed and wrapped in a linter result, is turned into
 * an editor annotation over the offending text by the annotator that the host registers for CSS.
 * The parser output, the project's stylelint state and the input file go into one
 * JSLinterAnnotationResult, and apply then writes it into a fresh holder.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class StylelintExternalAnnotatorTest {
  @Test
  void theProblemsThatStylelintPrintsBecomeAnnotationsAtTheirPlaces() throws Exception {
    String text = "a {\n  color: #ff;\n}\n";
    PsiFile file = HostExample.loaded().parse("a.css", text);
    // The external annotator registered for the file's language must be the stylelint one, or
    // assertInstanceOf fails before anything is annotated.
    StylelintExternalAnnotator annotator = assertInstanceOf(StylelintExternalAnnotator.class,
      new LanguageExtension<ExternalAnnotator<?, ?>>("com.intellij.externalAnnotator").forLanguage(file.getLanguage()));
    StylelintState state = JSLinterConfiguration.getInstance(file.getProject(), StylelintConfiguration.class).getExtendedState().getState();
    JSLinterInput<StylelintState> input = new JSLinterInput<>(file, file.getViewProvider().getVirtualFile(), text, state, null);
    // what `stylelint --formatter json` prints for the file
    JSLinterAnnotationResult result = JSLinterAnnotationResult.createLinterResult(input, new StylelintResultParser().parse("""
      [{"source":"/p/a.css","warnings":[{"line":2,"column":10,"rule":"color-no-invalid-hex","severity":"error",\
      "text":"Invalid hex color \\"#ff\\" (color-no-invalid-hex)"}]}]"""), null);

    AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(file));
    annotator.apply(file, result, holder);
    List<Annotation> annotations = holder;
    assertEquals(1, annotations.size());
    Annotation annotation = annotations.get(0);
    assertEquals("#ff", text.substring(annotation.getStartOffset(), annotation.getEndOffset()));
    // The expected message has a stylelint prefix and shows the quotes as &quot; entities.
    assertEquals("stylelint: Invalid hex color &quot;#ff&quot; (color-no-invalid-hex)", annotation.getMessage());
  }
}
