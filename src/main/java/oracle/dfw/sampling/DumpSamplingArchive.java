package oracle.dfw.sampling;

/**
 * The dump that archives the collected dump samples. Its name is reserved: it cannot itself be
 * configured for sampling.
 */
public class DumpSamplingArchive {

    private static final String DUMP_OWNER = "dfw";
    private static final String DUMP_NAME = "samplingArchive";

    /**
     * @return the full name (owner.name) of the archive dump
     */
    public static String getDiagnosticDumpName() {
        return DUMP_OWNER + "." + DUMP_NAME;
    }
}
