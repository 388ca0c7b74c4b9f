/*
 * Runs as one pass from main: each AAR under target/aars/main and target/aars/test is unzipped
 * only when its folder has no .done file, and its jars are copied into classes or test-classes.
 * Library res is patched in place. One aapt call then compiles all resources and writes the app's
 * R. writeLibraryR copies ids from that R into an R for each library package. Library res must be
 * rewritten before aapt runs, and library R needs the app's R.java, so these steps keep this
 * order. Relative paths such as src/main/res need the project root as working folder.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android build steps that Maven lacks, run by Maven (exec) before compiling: unpacks the AARs (their classes onto the
 * class path, test-only AARs onto the test class path), rewrites library res/ so that Debian's aapt 1 takes it, compiles
 * src/main/res with the libraries' res and src/main/assets into target/resources.ap_, writes R for the app and for each
 * library package, and writes the test_config.properties that Robolectric reads.
 * Arguments: the target folder, framework-res.apk.
 */
public class AndroidBuild {
    static final String APP_PACKAGE = "com.dorbenex.taropoud";
    /**
     * Pairs applied in order by jetify as plain substring replaces on each pool string, so they
     * also hit descriptors such as Landroid/support/v7/widget/RecyclerView$Adapter; inside
     * signatures.
     */
    static final String[][] JETIFY = {
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"}};

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Set<String> mainAars = names(target.resolve("aars/main"));
        List<Path> libRes = new ArrayList<>();
        Map<String, List<Path>> symbols = new TreeMap<>();
        for (String aar : mainAars) {
            Path dir = target.resolve("aar").resolve(aar.replace(".aar", ""));
            // A folder with .done was fully handled by an earlier run and is skipped; a run that
            // stops midway leaves no marker, so the next run redoes the whole unpack.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(target.resolve("aars/main").resolve(aar), dir);
                unpackClasses(dir, classes, aar.startsWith("library-3.4.0"));
                if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
            // This sits outside the .done check, so a rerun still passes every library's res and
            // R.txt on.
            if (Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && Files.exists(dir.resolve("R.txt")))
                symbols.computeIfAbsent(pkg, k -> new ArrayList<>()).add(dir.resolve("R.txt"));
        }
        for (String aar : names(target.resolve("aars/test"))) {
            // An AAR that is also on the main list already has its classes in classes, so it is
            // not unpacked again for tests.
            if (mainAars.contains(aar)) continue;
            Path dir = target.resolve("aar-test").resolve(aar.replace(".aar", ""));
            if (Files.exists(dir.resolve(".done"))) continue;
            unzip(target.resolve("aars/test").resolve(aar), dir);
            // Test AARs get no jetify and no res rewriting, and their res never reaches aapt.
            unpackClasses(dir, testClasses, false);
            Files.createFile(dir.resolve(".done"));
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // The app's own res is the first -S, ahead of every library folder. -m makes aapt write
        // R.java into package folders under -J, which is where appSymbols looks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (Path res : libRes) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(List.of("-I", framework, "-F", target.resolve("resources.ap_").toString(), "-J", rDir.toString()));
        // inheritIO sends aapt's output to the build log; a nonzero exit stops the run before any
        // R or config file is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Every library R value is read from the app's R, keyed "type name", so a library symbol
        // gets the id aapt gave it in the one merged table.
        Map<String, String> values = appSymbols(rDir.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));
        for (Map.Entry<String, List<Path>> e : symbols.entrySet())
            if (!e.getKey().equals(APP_PACKAGE)) writeLibraryR(rDir, e.getKey(), e.getValue(), values);

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Sorted, so AARs are handled in the same order on every run; a missing folder gives an empty
     * set, and only names ending in .aar count.
     */
    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry name is resolved and normalized. One that would land outside dir,
                // such as ../x, is skipped, and so are directory entries, since folders are made
                // as files need them.
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unpackClasses(Path dir, Path classes, boolean jetify) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first, then the jars in libs in listing order; a later jar overwrites
        // a same-named entry written by an earlier one.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path jar : jars)
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    Path out = classes.resolve(e.getName()).normalize();
                    if (!out.startsWith(classes)) continue;
                    Files.createDirectories(out.getParent());
                    byte[] data = in.readAllBytes();
                    Files.write(out, jetify && e.getName().endsWith(".class") ? jetify(data) : data);
                }
            }
    }

    /** Renames the old support-library classes in a class file's constant pool to their androidx names, as a jetifier does. */
    static byte[] jetify(byte[] data) throws IOException {
        // Walks the constant pool entry by entry and changes only string entries; all class, field
        // and method names live there, so everything after the pool is copied without parsing.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Pool indexes run from 1 to count - 1, so count itself is written back unchanged.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            int size;
            switch (tag) {
                case 1:
                    // readUTF and writeUTF use the class file's two-byte length prefix and
                    // modified UTF-8, so a string that grows or shrinks gets a correct new length;
                    // android/support/v4/view/ViewCompat becomes androidx/core/view/ViewCompat.
                    String s = in.readUTF();
                    for (String[] m : JETIFY) s = s.replace(m[0], m[1]);
                    out.writeUTF(s);
                    continue;
                // These tags carry eight bytes and fill two pool slots, so i also skips the next
                // index.
                case 5: case 6: size = 8; i++; break;
                case 7: case 8: case 16: case 19: case 20: size = 2; break;
                case 15: size = 3; break;
                default: size = 4;
            }
            byte[] b = new byte[size];
            in.readFully(b);
            out.write(b);
        }
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    static final Pattern ID = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches a dimen whose text ends in %, e.g. <dimen name="w">50%</dimen>, capturing name and
     * value.
     */
    static final Pattern FRACTION = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL);
    /**
     * Finds android: attrs with or without a body; the lazy parts stop each match at its own end
     * tag instead of a later one.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s[^>]*?name=\"(android:[^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    static final Pattern NEW_API = Pattern.compile("-v(\\d+)");

    /** The rewrites that aapt 1 needs in the libraries' res. */
    static void rewriteRes(Path res) throws IOException {
        List<Path> folders;
        try (Stream<Path> s = Files.list(res)) { folders = s.collect(Collectors.toList()); }
        for (Path folder : folders) {
            Matcher api = NEW_API.matcher(folder.getFileName().toString());
            // A folder qualified for API 30 or above, e.g. values-v31 (31 >= 30), is deleted with
            // all its files; values-v21 stays.
            if (api.find() && Integer.parseInt(api.group(1)) >= 30) { deleteTree(folder); continue; }
            boolean values = folder.getFileName().toString().startsWith("values");
            List<Path> files;
            try (Stream<Path> s = Files.list(folder)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
            for (Path file : files) {
                String xml = Files.readString(file), was = xml;
                if (values) {
                    // In values folders, <id name="a"/> becomes <item type="id" name="a"/>,
                    // percent dimens become fraction items, and android: attrs in styleables are
                    // reduced to bare references.
                    xml = ID.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    xml = FRACTION.matcher(xml).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    xml = replaceAll(STYLEABLE, xml, AndroidBuild::plainAndroidAttrs);
                } else {
                    // In other folders each "@id/ reference becomes "@+id/, so the id is declared
                    // where it is used.
                    xml = xml.replace("\"@id/", "\"@+id/");
                }
                if (!xml.equals(was)) Files.writeString(file, xml);
            }
        }
    }

    static String plainAndroidAttrs(String styleable) {
        Set<String> seen = new HashSet<>();
        // seen is fresh for each styleable, so an android: attr listed twice in one block keeps
        // its first place and later copies become empty. For example, <attr name="android:text"
        // format="string"/> becomes <attr name="android:text"/>.
        return replaceAll(ANDROID_ATTR, styleable, m -> seen.add(m) ? "<attr name=\"" + m + "\"/>" : "", 1);
    }

    static String replaceAll(Pattern p, String text, java.util.function.UnaryOperator<String> f) {
        return replaceAll(p, text, f, 0);
    }

    static String replaceAll(Pattern p, String text, java.util.function.UnaryOperator<String> f, int group) {
        Matcher m = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m.group(group))));
        m.appendTail(sb);
        return sb.toString();
    }

    static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // A child path sorts after its parent, so reversing the order deletes contents before
            // the folders that hold them.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The first package="..." anywhere in the file wins; a missing file or no match gives
        // null, and main then ignores that AAR's R.txt.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** "type name" -> the value text of the app's R field (an int, or an int[] initialiser). */
    static Map<String, String> appSymbols(Path r) throws IOException {
        Map<String, String> values = new HashMap<>();
        // A class block runs lazily to the first newline followed by four spaces and }, so nested
        // classes must close at exactly that indentation; DOTALL lets the block span lines.
        Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\n    \\}", Pattern.DOTALL).matcher(Files.readString(r));
        while (type.find()) {
            // The optional [] lets int[] fields match too, keeping their multi-line initialiser as
            // one trimmed string. For example, int app_name=0x7f0b0001; in class string yields
            // "string app_name" -> "0x7f0b0001".
            Matcher f = Pattern.compile("public static final int(\\[\\])? (\\w+)\\s*=\\s*([^;]*);", Pattern.DOTALL).matcher(type.group(2));
            while (f.find()) values.put(type.group(1) + " " + f.group(2), f.group(3).trim());
        }
        return values;
    }

    static void writeLibraryR(Path rDir, String pkg, List<Path> symbolFiles, Map<String, String> values) throws IOException {
        Map<String, Map<String, String>> types = new TreeMap<>();
        for (Path file : symbolFiles)
            for (String line : Files.readAllLines(file)) {
                // An R.txt line reads kind, type, name and value, e.g. int string app_name
                // 0x7f010002; the library's own value in w[3] is never used.
                String[] w = line.split(" ", 4);
                if (w.length < 3) continue;
                String value = values.get(w[1] + " " + w[2]);
                if (value == null) continue;
                // A name found in two R.txt files of one package is stored once, and the TreeMaps
                // sort both types and fields.
                types.computeIfAbsent(w[1], k -> new TreeMap<>()).put(w[2], (w[0].equals("int[]") ? "int[] " : "int ") + w[2] + " = " + value);
            }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
            sb.append("    public static final class ").append(t.getKey()).append(" {\n");
            for (String field : t.getValue().values()) sb.append("        public static final ").append(field).append(";\n");
            sb.append("    }\n");
        }
        Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n").toString());
    }
}
