/*
 * Checks which declarations the invalid-property-value checks report. It parses a stylesheet in
 * the host, runs its inspections, and keeps only the line number of each reported problem.
 */
package com.intellij.psi.css.inspections;

import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssInvalidPropertyValueTest {
  @Test
  void aNumberIsTakenAsTheKeywordOfTheSameNumber() throws Exception {
    assertEquals(List.of(4), reportedLines("""
      a {
        font-weight: 700;
        font-weight: bold;
        font-weight: 750;
      }
      """));
  }

  @Test
  void flexTakesItsFactorsAndItsBasisInEitherOrder() throws Exception {
    assertEquals(List.of(6), reportedLines("""
      a {
        flex: 1 1 auto;
        flex: 2 content;
        flex: 10% 1;
        flex: none;
        flex: 1 2 3;
      }
      """));
  }

  private static List<Integer> reportedLines(String text) throws Exception {
    HostExample host = HostExample.loaded();
    return host.inspect(host.parse("a.css", text)).stream().map(problem -> Integer.parseInt(problem.substring(5, problem.indexOf(':')))).toList();
  }
}
