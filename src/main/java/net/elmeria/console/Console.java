/*
 * Declares a text console contract with line input and PrintWriter-based output.
 */
package net.elmeria.console;

import java.io.PrintWriter;

public interface Console {

  public String readLine();

  public PrintWriter getWriter();

}
