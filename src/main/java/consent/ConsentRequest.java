package consent;

/**
 * Represents an object that defines runtime parameters for a consent request.
 *
 * <p>Use {@link Builder} to construct a {@link ConsentRequest}.
 */
 public class ConsentRequest {
  private final boolean tagForUnderAge;
  private final String debugIdentifier;
  private final ConsentDebugSettings debugSettings;

  /**
   * Copies the builder's fields once; changing the builder afterwards does not change this
   * request.
   */
  private ConsentRequest(Builder builder) {
    this.tagForUnderAge = builder.tagForUnderAge;
    this.debugIdentifier = builder.debugIdentifier;
    this.debugSettings = builder.debugSettings;
  }

  /**
   * @return Returns the request's debug settings.
   */
  public ConsentDebugSettings getDebugSettings() {
    return debugSettings;
  }

  /** Returns whether the request is tagged for users under age. */
  public boolean isTagForUnderAge() {
    return this.tagForUnderAge;
  }

  /** A builder for constructing instances of a {@link ConsentRequest}. */
  public static final class Builder {
    private boolean tagForUnderAge;
    /**
     * Null unless assigned, in which case getDebugSettings returns null.
     */
    private ConsentDebugSettings debugSettings;
    /**
     * Null unless assigned, in which case getDebugIdentifier returns null.
     */
    private  String debugIdentifier;

    /**
     * Sets whether the request is tagged for users under age. See {@link
     * ConsentRequest#isTagForUnderAge()}.
     */
    public Builder setTagForUnderAge(boolean tagForUnderAge) {
      this.tagForUnderAge = tagForUnderAge;
      return this;
    }

    /** Creates a new {@link ConsentRequest} object. */
    public ConsentRequest build() {
      // Each call makes a new request from the current builder state, so one builder can produce
      // several requests.
      return new ConsentRequest(this);
    }
  }

  /** Returns the identifier for the request to help with debugging. */
  public final String getDebugIdentifier() {
         return debugIdentifier;
  }
}
