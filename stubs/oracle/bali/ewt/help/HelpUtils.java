// Stand-in for the outside widget toolkit's HelpUtils: holds the application's default help
// viewer (replacement, see README).
package oracle.bali.ewt.help;

import oracle.help.Help;

public final class HelpUtils {
    private static Help defaultHelpProvider;

    private HelpUtils() {
    }

    public static void setDefaultHelpProvider(Help help) {
        defaultHelpProvider = help;
    }
}
