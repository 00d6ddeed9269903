package fr.prineno.scheme_builder;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

// Main entry point
// Parse command line options

public class Main {

    /**
     * <p>Avaible backends for the reflection library</p>
     * <p><i>Contract:</i>
     * <b>Classname must extends ClassBuilder</b></p>
     * @see ClassBuilder description
     */
    public static final String[][] BACKENDS = new String[][]{
        {"lisp",    "fr.prineno.scheme_builder.LispClassBuilder"},
        {"lispext", "fr.prineno.scheme_builder.LispExtendedClassBuilder"},
        {"text",    "fr.prineno.scheme_builder.TextClassBuilder"},
    };

    // Command line options
    public static int option_backend = 1;
    public static String output_file;
    public static String error_file;
    public static String[] option_rest;
    public static String[] option_class_path;
    public static boolean option_load_array = false;
    public static boolean option_sanity_check = false;
    public static boolean option_only_asked = false;
    public static boolean option_verbose = false;

    /**
     * <p><i>Post:</i>
     * <ul>
     * <li>Proceed all classes asked by the user</li>
     * <li>Display trivials statistics if --verbose was set</li>
     * </ul></p>
     * @param args command line parameters
     */
    public static void main(String[] args) throws Exception {

        // Parsing must run before print_options, since option_rest and option_class_path stay null
        // until parse_options ends.
        parse_options(args);
        if (option_verbose)
            print_options(System.out);

        // Get the ClassBuilder corresponding the asked backend
        ClassBuilder class_builder = null;
        if (0<=option_backend && option_backend < BACKENDS.length) {
            // The named class needs a public no-argument constructor and must extend ClassBuilder,
            // otherwise the cast throws ClassCastException. The default index 1 selects "lispext".
            class_builder = (ClassBuilder)(Class.forName(BACKENDS[option_backend][1]).newInstance());
        } else {
            error_usage("You must choose a backend");
        }
        // This is only reached when error_usage returns, and error_usage always exits. It is
        // checked only when assertions are enabled.
        assert class_builder != null;

        // Redirect IO
        if (output_file != null)
            class_builder.setOutputFile(new FileOutputStream(output_file));
        if (error_file != null)
            class_builder.setErrorFile(new FileOutputStream(error_file));

        // Load classes asked by the user
        if (option_rest.length > 0) {
            // Positional files take priority; stdin is read only when no file name was given.
            class_builder.list_from_paths(option_rest);
        } else {
            class_builder.list_from_stdin();
        }

        // Add optional loaders (jar/dir)
        if (option_class_path.length > 0) {
            class_builder.add_loader(option_class_path);
        }

        // Proceed on class list
        class_builder.process();
        if (option_verbose)
            class_builder.display_stats(System.out);
    }

    /**
	 * <p><i>Assume:</i>
	 * The args lists is valid (no NullPointerException)</p>
	 *
	 * <p><i>Post:</i>
	 * <ul>
     *  <li>The args lists has been scanned and stored into command line options</li>
     *  <li>If an invalid option is founded, error_usage is called with a proper message</li>
     * </ul></p>
	 *
	 * @param args command line parameters
	 */
    static void parse_options(String[] args) {

        // One iterator is shared by all branches, so an option that takes a value consumes the
        // next argument directly.
        Iterator<String> it = Arrays.asList(args).iterator();
        ArrayList<String> rest = new ArrayList<String>();
        ArrayList<String> class_path = new ArrayList<String>();

        while (it.hasNext()) {
            String opt = it.next();

            if (opt.startsWith("-")) {
                if (opt.equals("--verbose") || opt.equals("-v")) {

                    option_verbose = true;

                } else if (opt.equals("--")) { // Consider the rest as files

                    // After "--" every argument, even one starting with "-", is taken as a file
                    // name.
                    while (it.hasNext())
                        rest.add(it.next());

                } else if (opt.equals("--help") || opt.equals("-h")) {

                    print_usage(System.out);
                    // Help exits with status 0 at once, so arguments after it are never parsed.
                    System.exit(0);

                } else if (opt.equals("--load-array") || opt.equals("-A")) {

                    option_load_array = true;

                } else if (opt.equals("--only-asked") || opt.equals("-O")) {

                    // only-asked always wins over sanity-check, whatever order they appear in. The
                    // notice is printed only if sanity-check was already on.
                    if (option_sanity_check)
                        System.err.println("Sanity check is incompatible with only ask, disabling it");

                    option_only_asked = true;
                    option_sanity_check = false;

                } else if (opt.equals("--include") || opt.equals("-I")) {

                    // If -I is the last argument, it.next() throws NoSuchElementException.
                    class_path.add(it.next());

                } else if (opt.equals("--sanity-check") || opt.equals("-S")) {

                    if (option_only_asked)
                        System.err.println("Sanity check is incompatible with only ask, disabling it");
                    else
                        option_sanity_check = true;

                } else if (opt.equals("--backend") || opt.equals("-b")) {

                    String backend = it.next();
                    // Resetting to -1 makes an unknown name detectable. Names match
                    // case-insensitively, so "LISP" selects "lisp".
                    option_backend = -1;

                    for (int i=0; i<BACKENDS.length; ++i)
                        if (backend.equalsIgnoreCase(BACKENDS[i][0]))
                            option_backend = i;

                    // error_usage exits, so option_backend is never left at -1.
                    if (option_backend < 0)
                        error_usage("Unknown backend \'" + backend + "\', avaible ones are : " + all_backends());

                } else if (opt.equals("--output") || opt.equals("-o")) {

                    // With assertions disabled, a trailing -o reaches it.next() and throws
                    // NoSuchElementException.
                    assert it.hasNext();
                    output_file = it.next();

                } else if (opt.equals("--error") || opt.equals("-e")) {

                    assert it.hasNext();
                    error_file = it.next();

                } else {

                    error_usage("Unknown option : " + opt);

                }
            } else {
                rest.add(opt);
            }
        }

        // Both arrays are empty, never null, after parsing, so main can test their length
        // directly.
        option_rest = rest.toArray(new String[rest.size()]);
        option_class_path = class_path.toArray(new String[class_path.size()]);
    }

    /**
	 * <p><i>Pre:</i>
     * <ul>
     *  <li>msg is a valid usage message</li>
     * </ul></p>
     *
	 * <p><i>Post:</i>
     * <ul>
     *  <li>The usage is printed</li>
     *  <li>The program is stopped</li>
     * </ul></p>
	 *
	 * @param msg the error message to display
	 */
    static void error_usage(String msg) {
        System.err.println(msg);
        print_usage(System.err);
        // A status of -2 is seen as 254 by POSIX shells.
        System.exit(-2);
    }

    /**
     * <p><i>Post:</i>
     * <ul>
     *  <li>Give user trivials parsed information (debug)</li>
     * <ul></p>
     * @param stream where to print
     */
    static void print_options(PrintStream stream) {
        stream.println("Input file : " + (
                (option_rest.length == 0) ?
                    "<stdin>" :
                    Arrays.deepToString(option_rest)));
        if (option_class_path.length > 0)
            stream.println("Depends : " + Arrays.deepToString(option_class_path));
        // This direct index relies on parse_options having exited on any unknown backend.
        stream.println("Output file <" + BACKENDS[option_backend][0] + "> : " + ((output_file == null) ? "<stdout>" : output_file));
        stream.println("Error file : " + ((error_file == null) ? "<stderr>" : error_file));
        stream.println("[ Only asked: " + option_only_asked + "\tLoad array: " + option_load_array + "\tSanity check: " + option_sanity_check + "]");
    }

    /**
     * <p><i>Post:</i>
     * <ul>
     *  <li>Print the usage of the program</li>
     * </ul></p>
     * @param stream where to print
     */
    static void print_usage(PrintStream stream) {
        stream.println(
            "Usage :\t[<-v|--verbose>] [<-b | --backend> <" + all_backends() + ">] [<-h | --help>] [<-S|--sanity-check>]\n" +
            "\t\t[<-I|--include>] [<-o | --output> file] [<-e|--error> file] [--only-asked] [<-A|--load-array>] [--] files*");
    }

    /**
     * <p><i>Post:</i>
     * <ul>
     *  <li>return all backends separated by a comma</li>
     * </ul></p>
     *
     * @return string with all backend separated by a comma exemple :
     *          'lisp, text'
     */
    static String all_backends() {
        // BACKENDS must be non-empty. With the current table this gives "lisp, lispext, text".
        String res = BACKENDS[0][0];
        for (int i=1; i<BACKENDS.length; ++i) {
            res += ", " + BACKENDS[i][0];
        }
        return res;
    }
}
