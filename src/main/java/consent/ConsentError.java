package consent;

/** Contains information about errors that occurred during the consent process. */
public class ConsentError {
  private final int errorCode;
  private final String message;

  /**
   * Constructor for ConsentError.
   *
   * @param errorCode numeric code for the error.
   * @param message message describing the error.
   */
  public ConsentError(int errorCode, String message) {
    // Both values are stored unchanged; a null message is kept and returned by getMessage.
    this.errorCode = errorCode;
    this.message = message;
  }

  /** Returns the message that describes the error. */
  public String getMessage() {
    return message;
  }
}
