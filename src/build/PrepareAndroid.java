/*
 * Replaces the Android build steps in a fixed order: clear the output folders, unpack every AAR,
 * run aapt once, then write the Robolectric properties. unpack copies each AAR's classes through
 * extractJar and write. It also fills two collections that main later turns into aapt arguments:
 * the per-library res folders (-S) and the packages that need an R class (--extra-packages). aapt
 * reads those collections, so all unpacking must finish before the command is built.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step in place of the Android Gradle plugin, run by Maven in generate-sources:
 * puts the classes of the AARs that Maven copied to target/aar on the class path, gathers their
 * resources, runs Debian's aapt to compile the app's resources and generate R (for the app and for
 * each library that has resources), and writes Robolectric's test_config.properties.
 * Arguments: project folder, target folder, framework-res.apk, aapt command.
 */
public class PrepareAndroid {
    /**
     * Matches self-closing <id name="..."/> tags whose only attribute is name. unpack rewrites,
     * for example, <id name="close"/> to <item type="id" name="close"/> and leaves every other
     * form alone.
     */
    private static final Pattern VALUES_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];
        String aapt = args[3];

        Path resRoot = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        deleteTree(resRoot);
        deleteTree(gen);
        Files.createDirectories(gen);

        // A test AAR with the same file name as a main AAR is skipped: its classes already sit in
        // target/classes, which Maven also puts on the test class path.
        Set<String> mainAars = new HashSet<>();
        // The set is sorted and has no duplicates, so the --extra-packages value is the same on
        // every run.
        Set<String> packages = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            mainAars.add(aar.getFileName().toString());
            unpack(aar, target.resolve("classes"), resRoot, resDirs, packages);
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) {
                // Null folders and sets make unpack copy classes only, with no resources and no R
                // class.
                unpack(aar, target.resolve("test-classes"), null, null, null);
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // aapt gives earlier -S folders precedence, so the app's res folder, added first, wins
        // over the libraries' folders. --auto-add-overlay lets the library folders add resources
        // the app lacks.
        for (Path dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir.toString());
        }
        // aapt writes one more R class per package; the packages are colon-joined, for example
        // a.b:c.d.
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build, and
        // the exception message holds the whole command line.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        Path config = target.resolve("generated-test-resources/android/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=uk.co.norlatix.barcodearchitect\n");
    }

    /**
     * Reads one AAR in a single pass over its zip entries. Class jars go to classes. res/ entries
     * go to aar-res/<name>/res, so lib-1.0.aar gives aar-res/lib-1.0/res, but only when resRoot is
     * given. Test AARs pass null for resRoot and packages, so resDirs is then never touched.
     */
    private static void unpack(Path aar, Path classes, Path resRoot, List<Path> resDirs, Set<String> packages)
            throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path res = resRoot == null ? null : resRoot.resolve(name).resolve("res");
        String manifest = null;
        boolean hasSymbols = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String path = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                    extractJar(zip, classes);
                } else if (res != null && path.startsWith("res/")) {
                    byte[] data = zip.readAllBytes();
                    if (path.startsWith("res/values") && path.endsWith(".xml")) {
                        String xml = new String(data, StandardCharsets.UTF_8);
                        data = VALUES_ID.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>")
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    // substring(4) drops "res/", so res/layout/row.xml lands at
                    // <res>/layout/row.xml.
                    write(res.resolve(path.substring(4)), data);
                } else if (path.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (path.equals("R.txt")) {
                    // An absent or blank R.txt marks a library without resources, and such a
                    // library gets no R class.
                    hasSymbols = !new String(zip.readAllBytes(), StandardCharsets.UTF_8).isBlank();
                }
            }
        }
        if (res != null && Files.isDirectory(res)) {
            resDirs.add(res);
        }
        // The check runs after the loop, so the order of R.txt and the manifest inside the zip
        // does not matter.
        if (packages != null && hasSymbols && manifest != null) {
            Matcher m = PACKAGE.matcher(manifest);
            if (m.find()) {
                packages.add(m.group(1));
            }
        }
    }

    /**
     * Reads the jar held in the current AAR entry as a nested zip stream; afterwards the outer
     * getNextEntry moves past that jar. A path already written by an earlier jar is overwritten.
     */
    private static void extractJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(new NonClosing(in));
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String path = entry.getName();
            if (!entry.isDirectory() && !path.startsWith("META-INF/MANIFEST.MF")) {
                write(classes.resolve(path), jar.readAllBytes());
            }
        }
    }

    private static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /**
     * Returns only .aar files, sorted so that the unpack order, and with it which library wins a
     * file clash, is fixed. A folder that does not exist gives an empty list.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order lists children before their parent, for example aar-res/x/res
                // before aar-res/x, so each folder is already empty when it is deleted.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    /** Lets the jar inside the AAR be read without closing the AAR's stream. */
    private static class NonClosing extends java.io.FilterInputStream {
        NonClosing(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
