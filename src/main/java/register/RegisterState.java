package register;

/**
 * Set by the registration's first step from the server's reply: true when the account already
 * exists, so the password step only logs in.
 */
public class RegisterState {
    /**
     * Static: keeps the last reply's value for the life of the process until the next reply
     * overwrites it.
     */
    public static boolean registrationComplete;
}
