/*
 * Prepares Android classes, resources and the generated R sources so the rest of the build can
 * compile and run tests against them. main walks the AARs under aars/all in sorted order. It
 * extracts each AAR once, marking it with .done, sends its jars to classes or test-classes, and
 * collects its res folder, manifest and R.txt. It then writes a public.xml from the committed app
 * R.java, merges the manifests, builds an APK of newer framework attrs, and runs aapt once to
 * produce resources.ap_ plus a final symbol table that writeLibraryR reads. The static paths are
 * set at the top of main and read by every helper, so no helper may run before it.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by the pom in generate-sources, on the JDK alone):
 * unpacks the AARs' classes into the class folders, packages the app's and the libraries'
 * resources with Debian's aapt (ids pinned to src/main/java/.../R.java), writes the libraries'
 * R classes, a merged manifest, and Robolectric's test_config.properties.
 *
 * Args: project dir, build dir, android-all jar, framework-res.apk.
 */
public class AndroidPrep {
    static final String APP = "de.aldevo.duckdo.mobile";
    /**
     * Set once by main; the helpers resolve all their paths from these, so they are null until
     * main has run.
     */
    static Path base, build, gen, aapt;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        build = Paths.get(args[1]);
        Path androidAll = Paths.get(args[2]);
        String frameworkRes = args[3];
        aapt = build.resolve("aapt");
        gen = build.resolve("generated-sources/r");
        Files.createDirectories(aapt);

        // File names of the main-scope AARs; any AAR under aars/all not listed here has its
        // classes copied to test-classes instead.
        Set<String> mainAars = names(build.resolve("aars/main"));
        List<Path> aars = list(build.resolve("aars/all"));
        List<Path> resDirs = new ArrayList<>();
        List<String[]> libs = new ArrayList<>(); // package, R.txt
        List<String> manifests = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aapt.resolve("aar/" + name);
            // The .done marker is written last, so an AAR whose extraction stopped halfway is
            // unpacked again next run; with the marker present, unzipping, class copying and
            // fixRes are skipped, but the res folder and manifest below are still read every run.
            if (!Files.exists(out.resolve(".done"))) {
                unzip(aar, out, e -> true);
                Path classesOut = build.resolve(mainAars.contains(aar.getFileName().toString())
                        ? "classes" : "test-classes");
                List<Path> jars = new ArrayList<>();
                if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
                if (Files.isDirectory(out.resolve("libs"))) jars.addAll(list(out.resolve("libs")));
                // MANIFEST.MF and the multi-release version folders are filtered out, so one jar's
                // manifest does not overwrite another's in the shared folder and only the base
                // class files are copied.
                for (Path jar : jars)
                    unzip(jar, classesOut, e -> !e.equals("META-INF/MANIFEST.MF") && !e.startsWith("META-INF/versions/"));
                fixRes(out.resolve("res"));
                Files.writeString(out.resolve(".done"), "");
            }
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                String m = Files.readString(manifest);
                manifests.add(m);
                Path rtxt = out.resolve("R.txt");
                // Only the first package attribute is taken; a library without an R.txt, or with
                // an empty one, gets no R class.
                Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                if (pm.find() && Files.exists(rtxt) && Files.size(rtxt) > 0)
                    libs.add(new String[]{pm.group(1), rtxt.toString()});
            }
        }

        Path publicRes = aapt.resolve("public/values");
        Files.createDirectories(publicRes);
        // Written before aapt runs because the public folder is the first -S below, so the app's
        // resources receive the ids the committed R.java already uses.
        Files.writeString(publicRes.resolve("public.xml"), publicXml());
        Path merged = aapt.resolve("AndroidManifest.xml");
        Files.writeString(merged, mergeManifest(Files.readString(base.resolve("src/main/AndroidManifest.xml")), manifests));
        // Passed as a second -I beside framework-res so that library references to newer framework
        // attrs resolve.
        Path ext = androidExtension(androidAll, frameworkRes);

        Path symbols = aapt.resolve("symbols");
        // gen is emptied each run so R classes of AARs that are no longer present do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // -m with -J makes aapt write R.java files by package into gen; --output-text-symbols
        // writes the final R.txt the library R classes are built from; --auto-add-overlay lets
        // later -S folders add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--no-version-vectors", "-m", "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-M", merged.toString(), "-I", ext.toString(), "-I", frameworkRes,
                "-F", aapt.resolve("resources.ap_").toString(),
                "-S", aapt.resolve("public").toString(), "-S", base.resolve("src/main/res").toString()));
        // The AAR res folders follow the app's own, in sorted AAR order.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        run(cmd);
        // The app's R class is the committed src/main/java/.../R.java; aapt's copy goes.
        deleteTree(gen.resolve(APP.replace('.', '/')));

        Map<String, String> finals = new HashMap<>();
        // Keyed by type and name, e.g. the line 'int id title 0x7f0a0012' is stored under 'id
        // title'; lines that do not split into four fields are skipped.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) finals.put(p[1] + " " + p[2], line);
        }
        // An AAR package that appears twice gets a single R class, built from the first AAR in
        // sorted order.
        Set<String> done = new HashSet<>();
        for (String[] lib : libs)
            if (done.add(lib[0])) writeLibraryR(lib[0], Paths.get(lib[1]), finals);

        // Placed under test-classes so the file lands on the test class path at com/android/tools.
        Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged + "\n"
                + "android_resource_apk=" + aapt.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP + "\n");
    }

    /** public.xml pinning each resource to the id R.java gives it. */
    static String publicXml() throws IOException {
        // R.java is parsed with regexes, so its layout matters: each nested class opens with
        // 'static final class x {' and closes with a brace indented two spaces on its own line.
        String r = Files.readString(base.resolve("src/main/java/" + APP.replace('.', '/') + "/R.java"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Matcher cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n  \\}", Pattern.DOTALL).matcher(r);
        while (cls.find()) {
            String type = cls.group(1);
            // Only plain int fields with hex values match; int[] styleable arrays and decimal
            // values produce no public entry.
            Matcher f = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);").matcher(cls.group(2));
            while (f.find()) {
                // Style names are rebuilt from field names, e.g. field Theme_App becomes
                // Theme.App.
                String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                sb.append("  <public type=\"").append(type).append("\" name=\"").append(name)
                        .append("\" id=\"").append(f.group(2).toLowerCase()).append("\"/>\n");
            }
        }
        return sb.append("</resources>\n").toString();
    }

    /** aapt v1 does not know aapt2's {@code <id name=.../>} nor API 30+ resource qualifiers. */
    static void fixRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        for (Path dir : list(res)) {
            // A folder with a version qualifier of 30 or more, e.g. drawable-v30 or
            // values-night-v31, is deleted with its resources rather than converted.
            Matcher v = Pattern.compile("-v(\\d+)").matcher(dir.getFileName().toString());
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) { deleteTree(dir); continue; }
            // Only values folders are scanned for id declarations; other resource files are not
            // read.
            if (!dir.getFileName().toString().startsWith("values")) continue;
            for (Path f : list(dir)) {
                String s = Files.readString(f);
                // For example <id name="foo"/> becomes <item type="id" name="foo"/>; a file is
                // rewritten only when the text changed.
                String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    /**
     * An "android" package holding the framework attrs of android-all that API 29's
     * framework-res lacks, at their real ids, so that newer library resources link.
     */
    static Path androidExtension(Path androidAll, String frameworkRes) throws Exception {
        Path apk = aapt.resolve("android-ext.apk");
        // The APK is reused as long as it exists, so it is rebuilt only after it is deleted, even
        // if framework-res or android-all change.
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        // Every attr name the framework-res dump shows as android:attr/... counts as known and is
        // left out below.
        Matcher m = Pattern.compile("android:attr/(\\w+)")
                .matcher(output(List.of("aapt", "dump", "resources", frameworkRes)));
        while (m.find()) known.add(m.group(1));
        Path dir = aapt.resolve("android-ext");
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder attrs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // A null parent loader keeps the lookup of android.R$attr to the android-all jar.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (Field f : Class.forName("android.R$attr", true, cl).getFields()) {
                // Keeps static attrs not yet known whose id lies in the 0x0101 range; e.g.
                // 0x01010570 >>> 16 is 0x0101, so each attr keeps its real framework id.
                if (!Modifier.isStatic(f.getModifiers()) || known.contains(f.getName())
                        || f.getInt(null) >>> 16 != 0x0101) continue;
                // The format admits every value type, since the real format of each attr is not
                // read from android-all.
                attrs.append("<attr name=\"").append(f.getName()).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
                pub.append(String.format("<public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", f.getName(), f.getInt(null)));
            }
        }
        Files.writeString(dir.resolve("res/values/attrs.xml"), attrs + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x gives the package extending, non-app ids, so the pinned 0x0101 ids from public.xml
        // stay valid.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** A library's R class with its own symbols at the ids of the packaged resources. */
    static void writeLibraryR(String pkg, Path rtxt, Map<String, String> finals) throws IOException {
        // TreeMap orders the nested classes by type name, so the generated file comes out the same
        // on every run.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // Each symbol takes its Java type and value from the final table rather than from the
            // library's own R.txt; symbols missing from the final table are left out.
            String fin = finals.get(p[1] + " " + p[2]);
            if (fin == null) continue;
            String[] q = fin.split(" ", 4);
            // An array value such as '{ 0x7f040001, 0x7f040002 }' has its braces stripped and is
            // rewrapped with spaced braces; other values are copied as they are.
            String value = q[0].equals("int[]") ? "{ " + q[3].replaceAll("[{}]", "").trim() + " }" : q[3];
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static final ").append(q[0]).append(' ').append(p[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((t, body) -> sb.append("  public static final class ").append(t).append(" {\n")
                .append(body).append("  }\n"));
        Path out = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n").toString());
    }

    /** The app's manifest with each library's permissions and application children added. */
    static String mergeManifest(String app, List<String> libs) {
        StringBuilder perms = new StringBuilder();
        Set<String> seen = new HashSet<>();
        Map<String, String> children = new LinkedHashMap<>();
        // Every android:name in the app manifest counts as seen, so a permission or component the
        // app already names is not added again.
        Matcher own = Pattern.compile("android:name=\"([^\"]+)\"").matcher(app);
        while (own.find()) seen.add(own.group(1));
        for (String lib : libs) {
            // ${applicationId} becomes the app package; comments are removed so commented-out tags
            // are not matched, and tools: attributes are dropped from the copied elements.
            lib = lib.replace("${applicationId}", APP).replaceAll("(?s)<!--.*?-->", "")
                    .replaceAll("\\s+tools:\\w+=\"[^\"]*\"", "");
            // Only self-closing uses-permission tags match; each name is added once across the app
            // and all libraries.
            Matcher p = Pattern.compile("(?s)<uses-permission\\b[^>]*?/>").matcher(lib);
            while (p.find()) if (seen.add(attr(p.group(), "android:name"))) perms.append("    ").append(p.group()).append('\n');
            Matcher a = Pattern.compile("(?s)<application\\b[^>]*?>(.*?)</application>").matcher(lib);
            if (!a.find()) continue;
            // An element is either self-closing or runs to its own closing tag.
            Matcher c = Pattern.compile("(?s)<(activity|service|provider|receiver)\\b[^>]*?(/>|>.*?</\\1>)").matcher(a.group(1));
            while (c.find()) {
                // The name is read from the opening tag only, so an android:name on a nested
                // element such as meta-data is not mistaken for the component's.
                String el = c.group(), name = attr(el.replaceFirst("(?s)>.*", ">"), "android:name");
                String had = children.get(name);
                // Joining needs a duplicate that has a body; a self-closing duplicate is dropped.
                if (had != null && !el.endsWith("/>")) {
                    // The same component from several libraries (androidx.startup): join their children.
                    String inner = el.substring(el.indexOf('>') + 1, el.lastIndexOf("</"));
                    // The new body goes in before the kept element's last closing tag, e.g. two
                    // providers with one meta-data each become one provider holding both.
                    children.put(name, had.substring(0, had.lastIndexOf("</")) + inner + had.substring(had.lastIndexOf("</")));
                } else if (!seen.contains(name) && had == null) children.put(name, el);
            }
        }
        StringBuilder all = new StringBuilder();
        children.values().forEach(el -> all.append("        ").append(el).append('\n'));
        // Permissions go before the first application tag, reusing its indentation; components go
        // before its closing tag. quoteReplacement keeps any $ or backslash in the inserted text
        // literal.
        return app.replaceFirst("(\\s*)<application", "\n" + Matcher.quoteReplacement(perms.toString()) + "$1<application")
                .replace("</application>", Matcher.quoteReplacement(all.toString()) + "    </application>");
    }

    /**
     * Returns the attribute value, or the whole tag text when the attribute is absent, so a
     * nameless element is keyed by its own text.
     */
    static String attr(String tag, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(tag);
        return m.find() ? m.group(1) : tag;
    }

    static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                // An entry whose normalized path leaves the output folder, e.g. '../x', is
                // skipped.
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) continue;
                Files.createDirectories(target.getParent());
                // Existing files are replaced, so when two jars hold the same entry, the one
                // extracted later wins.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt's messages to the build log; any nonzero exit stops the build and
        // names the command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static String output(List<String> cmd) throws Exception {
        // stderr is merged into the returned text, and everything is read before waitFor so the
        // process cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return s;
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorting fixes the order of AARs, -S folders and jar extraction from run to run; a
        // missing folder yields an empty list.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so every directory is already
            // empty when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
