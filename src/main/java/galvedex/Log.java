package galvedex;

/**
 * Debug log of the program: prints each message on standard output.
 */
public class Log {

    public static void d(String message) {
        System.out.println(message);
    }
}
