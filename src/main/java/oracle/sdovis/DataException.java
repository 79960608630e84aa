package oracle.sdovis;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base class for data exceptions.
 */
public class DataException extends Exception
{
  /** The aborted by user message. */
  public static final String MESSAGE_ABORTED = "Aborted by user.";

  /** The out of memory message. */
  public static final String MESSAGE_OUT_OF_MEMORY = "Out of memory.";

  /** Detailed description of the exception */
  public String description = "";

  /**
   * The constructors keep the nested exception here and never pass it to Throwable. The
   * printStackTrace overrides below print it explicitly.
   */
  public Throwable detail = null;

  /**
   * The default constructor - creates an empty <code>DataException</code>.
   */
  public DataException()
  {
    super();
  }

  /**
   * Creates a new exception with the specified initializing exception
   * attached.
   * @param detail The detailed Throwable for the exception
   */
  public DataException(Throwable detail)
  {
    super();
    this.detail = detail;
  }

  /**
   * Creates a new exception with the specified message.
   *
   * @param msg the error message
   */
  public DataException(String msg)
  {
    super(msg);
  }

  /**
   * Creates a new exception with the specified message and
   * initializing exception attached.
   *
   * @param msg     the error message
   * @param detail  a nested detail exception
   */
  public DataException(String msg, Throwable detail)
  {
    super(msg);
    this.detail = detail;
  }

  /**
   * Determines if this exception has been
   * aborted by the user.
   * @return <code>true</code> if this exception was aborted;
   * <code>false</code> otherwise.
   */
  public boolean isAbortedByUser()
  {
    // An abort is recognised only by exact message text, so it must be raised with MESSAGE_ABORTED
    // unchanged. The same holds for MESSAGE_OUT_OF_MEMORY below.
    return MESSAGE_ABORTED.equals(getMessage());
  }

  /**
   * Get the string representation of this exception.
   * @return the string representation of this exception.
   */
  public String toString()
  {
    String result = "Message:" + getMessage() + "\n";
    result += "Description: " + description;
    if (detail != null)
    {
      result += "Nested exception is:\n" + detail.toString();
    }
    return result;
  }

  /**
   * Determines if this exception is caused by out of memory.
   * @return <code>true</code> if this exception is caused by out of memory.
   */
  public boolean isOutOfMemory()
  {
    return MESSAGE_OUT_OF_MEMORY.equals(getMessage());
  }

  /**
   * Print the stack trace information to the PrintStream.
   *
   * @param outStr the stream to which the stack trace is printed.
   */
  public void printStackTrace(PrintStream outStr)
  {
    if (detail == null)
    {
      super.printStackTrace(outStr);
    }
	else
	{
      // When detail is set, this exception's own frames are not printed, only its toString() and
      // the nested trace. The lock keeps the two together when several threads share the stream.
      synchronized (outStr)
	  {
        outStr.println(this);
        detail.printStackTrace(outStr);
      }
    }
  }

  /**
   * Print the stack trace information to the System.err PrintStream.
   * @see #printStackTrace(PrintStream outStr)
   */
  public void printStackTrace()
  {
    // Goes through the PrintStream overload so that the nested detail is printed as well.
    printStackTrace(System.err);
  }

  /**
   * Print the stack trace information to the PrintWriter.
   *
   * @param outStr the print writer to which the stack trace is printed.
   */
  public void printStackTrace(PrintWriter outStr)
  {
    if (detail == null)
	{
      super.printStackTrace(outStr);
    }
	else
	{
      synchronized (outStr)
	  {
        outStr.println(this);
        detail.printStackTrace(outStr);
      }
    }
  }
}
