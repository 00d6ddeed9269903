/*
 * Runs Main in a child JVM against the compiled demo fixture, then asserts on its captured
 * standard output, standard error and exit code. Before each test, copyFixture copies the fixture
 * class files into cls/demo under a fresh temporary root. Each test then calls run, which launches
 * the JVM hosting the tests on the class path that holds Main, with that root as working
 * directory. run sends both output streams to files, may feed standard input after a pause, and
 * returns what the child printed once it exits.
 */
package fr.prineno.scheme_builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import demo.Fix;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, in a child JVM started in a temporary folder whose cls/
 * holds the demo fixture classes, and checks what it prints and its exit code.
 */
public class MainTest {

    /**
     * Gives each test its own root, which is also the child's working directory, so relative
     * arguments such as cls, list.txt and out.txt resolve inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the text backend counts of the seven fixture classes, one of each kind. */
    static final String FIXTURE_TEXT_STATS = "Elements proceded\t: 7\nElements not loadable\t: 0\nClasses\t\t: 6\n"
            + "|\tMembers\t\t: 1\n|\tAbstract\t: 1\n|\tLocals\t\t: 1\n|\tAnonymous\t: 1\n|\tEnums\t\t: 1\n"
            + "|\tNormal\t\t: 1\n Interfaces\t\t: 1\n Items asked: 7\n";

    /**
     * Every file in the compiled directory of Fix.class, so nested, local and anonymous class
     * files are included; set before each test and reused to build archives.
     */
    private File[] fixture;

    /**
     * Captured result of one child run: the text of both output streams and the exit status.
     */
    static class Run {
        String out;
        String err;
        int code;
    }

    /**
     * The cls/demo layout mirrors the package, so a class path root of cls finds demo.Fix as
     * demo/Fix.class.
     */
    @Before
    public void copyFixture() throws Exception {
        File demo = tmp.newFolder("cls", "demo");
        // File(URI) accepts only file: URIs, so the fixture must be compiled into a directory
        // rather than a jar.
        fixture = new File(Fix.class.getResource("Fix.class").toURI()).getParentFile().listFiles();
        for (File f : fixture)
            Files.copy(f.toPath(), new File(demo, f.getName()).toPath());
    }

    /**
     * A null late_stdin means standard input is closed at once, so a program reading it sees end
     * of input immediately.
     */
    private Run run(String late_stdin, String... args) throws Exception {
        // Uses the java binary of the JVM running the tests, and the directory or jar holding
        // Main's classes as the only class path entry.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp",
                new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                Main.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        File err = tmp.newFile();
        // Sending output to files rather than pipes keeps the child from blocking on a full pipe
        // buffer while nothing reads it.
        Process process = new ProcessBuilder(command).directory(tmp.getRoot())
                .redirectOutput(out).redirectError(err).start();
        if (late_stdin != null) {
            // The one-second pause lets the program start before input arrives, so the test covers
            // input that arrives late.
            Thread.sleep(1000);
            process.getOutputStream().write(late_stdin.getBytes("UTF-8"));
        }
        // Closing standard input marks its end; a program reading standard input to the end would
        // otherwise wait forever.
        process.getOutputStream().close();
        Run run = new Run();
        run.code = process.waitFor();
        // newFile creates the file directly under the root, so its bare name is enough for read.
        run.out = read(out.getName());
        run.err = read(err.getName());
        return run;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void directoryWithoutTrailingSlashDescribesEachClassKind() throws Exception {
        Run run = run(null, "-O", "-b", "text", "cls");
        assertEquals("", run.err);
        for (String kind : new String[] {"enum demo.Fix$Color ", "interface demo.Fix$Shape ", "abstract demo.Fix$Base ",
                "member demo.Fix$Inner ", "local demo.Fix$1Local ", "anonymous demo.Fix$1 "})
            assertTrue(kind, run.out.contains(kind));
        // ClassFilterOnlyObject: instance fields, and methods neither private nor static
        assertTrue(run.out.contains("class demo.Fix Super-class: java.lang.Object\n\tAttributes: name\n\tMethods: run\n"));
        assertTrue(run.out.contains("\tEnclosing: demo.Fix\tDeclaring: demo.Fix\tClass Status: enum member\t"));
        // Seven class files give six classes plus one interface; the six split as Inner member,
        // Base abstract, Local local, Fix$1 anonymous, Color enum and Fix normal, one each.
        assertTrue(run.out.endsWith(FIXTURE_TEXT_STATS));
    }

    @Test
    public void jarAndZipAreListed() throws Exception {
        for (String name : new String[] {"fix.jar", "fix.zip"}) {
            FileOutputStream file = new FileOutputStream(new File(tmp.getRoot(), name));
            // Only the jar gets a manifest entry, yet both runs expect seven elements, so that
            // entry must not be counted.
            ZipOutputStream zip = name.endsWith(".jar") ? new JarOutputStream(file, new Manifest()) : new ZipOutputStream(file);
            for (File f : fixture) {
                zip.putNextEntry(new ZipEntry("demo/" + f.getName()));
                Files.copy(f.toPath(), zip);
            }
            // Closing writes the zip central directory, which must exist before the child opens
            // the archive.
            zip.close();
            Run run = run(null, "-O", "-b", "lisp", name);
            assertTrue(name, run.out.contains("\n(:enum demo.Fix$Color (java.lang.Enum) () () demo.Fix "));
            assertTrue(name, run.out.contains(";Elements proceded\t: 7\n;Elements not loadable\t: 0\n"));
        }
    }

    @Test
    public void classListFileIsLoadedFromTheIncludedDirectory() throws Exception {
        write("list.txt", "demo.Fix$Color\ndemo.Fix\n");
        Run run = run(null, "-O", "-b", "text", "-I", "cls/", "list.txt");
        assertTrue(run.out.startsWith("enum demo.Fix$Color Super-class: java.lang.Enum\n"));
        assertTrue(run.out.contains("\nclass demo.Fix "));
        // Two listed names give two classes, one enum and one normal, and nothing else is counted
        // since -O is given.
        assertTrue(run.out.endsWith("Elements not loadable\t: 0\nClasses\t\t: 2\n" + "|\tMembers\t\t: 0\n|\tAbstract\t: 0\n"
                + "|\tLocals\t\t: 0\n|\tAnonymous\t: 0\n|\tEnums\t\t: 1\n|\tNormal\t\t: 1\n Interfaces\t\t: 0\n Items asked: 2\n"));
    }

    @Test
    public void classListPipedLateOnStandardInputIsReadToTheEnd() throws Exception {
        // No input file argument is given, so the class names come from standard input, sent after
        // the pause.
        Run run = run("demo.Fix\ndemo.Fix$Inner\n", "-O", "-b", "text", "-I", "cls");
        assertTrue(run.out.startsWith("class demo.Fix "));
        assertTrue(run.out.contains("\nmember demo.Fix$Inner "));
        assertTrue(run.out.endsWith(" Items asked: 2\n"));
    }

    @Test
    public void lispextAddsStaticMembersWhereLispKeepsInstanceOnes() throws Exception {
        // No -b option is passed, and the output has the static attr columns, so the default
        // backend is the one with static members.
        Run ext = run(null, "-O", "cls");
        assertTrue(ext.out.startsWith(";  (:type name (supers) (attr) (methods) enclosing_class\n"));
        assertTrue(ext.out.contains("; (static attr) (static methods))\n(\n"));
        // ClassFilterOnlyObjectAndStatic drops only the methods both private and static
        assertTrue(Pattern.compile("\n\\(:class demo\\.Fix \\(java\\.lang\\.Object\\) \\(name\\) \\((run secret|secret run)\\) nil "
                + "\\(nil nil\\) \\(:public \\) \\(demo \"null null null\" \"null null null\"\\) \\(count\\) \\(twice\\*int\\)\\)\n")
                .matcher(ext.out).find());
        assertTrue(ext.out.endsWith("; Items asked: 7\n\n)\n"));

        Run lisp = run(null, "-O", "-b", "lisp", "cls");
        assertTrue(lisp.out.contains("\n(:class demo.Fix (java.lang.Object) (name) (run) nil (nil nil) (:public ) "
                + "(demo \"null null null\" \"null null null\"))\n"));
        assertFalse(lisp.out.contains("(static attr)"));
        assertTrue(lisp.out.endsWith("; Items asked: 7\n\n)\n"));
    }

    @Test
    public void referencedClassesAreFollowedAndArraysOnlyWithLoadArray() throws Exception {
        // Without -O, referenced classes such as java.lang.Object are also described, so more than
        // seven elements are processed.
        Run run = run(null, "cls");
        assertTrue(run.out.contains("\n(:class java.lang.Object () () ("));
        assertFalse(run.out.contains("\n(:abstract [L"));
        assertFalse(run.out.contains(";Elements proceded\t: 7\n"));

        Run arrays = run(null, "-A", "-S", "-v", "cls");
        // The JVM treats every array class as abstract and final, with Object as superclass and
        // Cloneable and Serializable as interfaces.
        assertTrue(arrays.out.contains("\n(:abstract [Ldemo.Fix$Color; (java.lang.Object java.lang.Cloneable java.io.Serializable)"
                + " () () nil (nil nil :array) (:abstract :final :public ) nil () ())\n"));
        assertTrue(arrays.out.contains("\nSanity check\n"));
        assertTrue(arrays.out.contains(";Elements not loadable\t: 0\n"));
        assertEquals("", arrays.err);
    }

    @Test
    public void sanityCheckIsDisabledByOnlyAskedInEitherOrder() throws Exception {
        // Both orders are tried, so disabling must happen after all options are parsed, not when
        // -S is seen.
        for (String[] options : new String[][] {{"-S", "-O"}, {"-O", "-S"}}) {
            Run run = run(null, "-v", options[0], options[1], "-b", "text", "cls");
            assertEquals("Sanity check is incompatible with only ask, disabling it\n", run.err);
            assertTrue(run.out.contains("\tSanity check: false]\n"));
            assertFalse(run.out.contains("\nSanity check\n"));
        }
    }

    @Test
    public void outputAndErrorsAreRedirectedToFiles() throws Exception {
        write("list.txt", "demo.Fix\ndemo.Missing\n");
        Run run = run(null, "-O", "-I", "cls/", "-o", "out.txt", "-e", "err.txt", "list.txt");
        assertEquals("", run.out + run.err);
        // The missing class goes only to the error file, and counts as one element not loadable
        // beside the one loaded.
        assertEquals("demo.Missing class java.lang.ClassNotFoundException: demo.Missing\n", read("err.txt"));
        assertTrue(read("out.txt").contains("\n(:class demo.Fix "));
        assertTrue(read("out.txt").contains(";Elements proceded\t: 1\n;Elements not loadable\t: 1\n"));
    }

    @Test
    public void verbosePrintsTheOptionsAndTheStatistics() throws Exception {
        Run run = run(null, "-v", "-O", "-b", "text", "-o", "out.txt", "cls");
        // The header reports Sanity check false even though -S is absent, since it is off by
        // default here.
        assertTrue(run.out.startsWith("Input file : [cls]\nOutput file <text> : out.txt\nError file : <stderr>\n"
                + "[ Only asked: true\tLoad array: false\tSanity check: false]\n>> Processing :7 items in queue\n"));
        assertTrue(run.out.endsWith(FIXTURE_TEXT_STATS));
    }

    @Test
    public void helpExitsZeroAndUsageErrorsExitMinusTwo() throws Exception {
        Run help = run(null, "-h");
        assertEquals(0, help.code);
        assertTrue(help.out.startsWith("Usage :\t[<-v|--verbose>] [<-b | --backend> <lisp, lispext, text>]"));

        Run option = run(null, "-x", "cls");
        // On POSIX systems waitFor reports only the low eight bits of the status, so an exit with
        // minus two reads as 254.
        assertEquals(254, option.code);
        assertTrue(option.err.startsWith("Unknown option : -x\nUsage :\t"));

        Run backend = run(null, "-b", "foo", "cls");
        assertEquals(254, backend.code);
        assertTrue(backend.err.startsWith("Unknown backend 'foo', avaible ones are : lisp, lispext, text\nUsage :\t"));
        // Usage errors write nothing to standard output; the message and usage text go to standard
        // error.
        assertEquals("", option.out + backend.out);
    }
}
