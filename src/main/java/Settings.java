/**
 * The trial check. The program always runs as the demo.
 */
public class Settings {
    /**
     * Not final because the career test sets it false so that wins unlock levels and advance the
     * cup.
     */
    static boolean demo = true;

    public static boolean isDemo() {
        return demo;
    }
}
