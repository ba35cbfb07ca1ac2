import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling (see pom.xml): copies the sources that are in the build
 * (src/main/java, and stubs/java: the stand-ins for libraries that no registry serves),
 * unpacks every AAR's classes into target/classes and its resources beside them, makes R with
 * Debian's aapt, writes each library's R from its R.txt with the final ids, and writes the
 * test_config.properties that tells Robolectric where the manifest and resources are.
 * Usage: java AndroidBuild.java <basedir> <target> <frameworkRes> <comma-separated excludes>
 */
public class AndroidBuild {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        String framework = args[2];
        Set<String> excludes = new HashSet<>();
        if (args.length > 3) for (String e : args[3].split("[,\\s]+")) if (!e.isBlank()) excludes.add(e.trim());

        Path out = target.resolve("main-src");
        deleteTree(out);
        for (Path src : List.of(base.resolve("src/main/java"), base.resolve("stubs/java"))) {
            if (!Files.isDirectory(src)) continue;
            try (Stream<Path> files = Files.walk(src)) {
                for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    String rel = src.relativize(p).toString().replace('\\', '/');
                    if (excludes.contains(rel)) continue;
                    Path dest = out.resolve(rel);
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest);
                }
            }
        }

        List<Path> aars = new ArrayList<>();
        for (String s : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator))
            if (!s.isBlank()) aars.add(Paths.get(s));
        Path classes = target.resolve("classes"), unpacked = target.resolve("aars");
        Path stamp = unpacked.resolve("stamp");
        String key = aars.toString();
        boolean fresh = !(Files.exists(stamp) && Files.readString(stamp).equals(key));
        if (fresh) deleteTree(unpacked);
        List<Path> resDirs = new ArrayList<>();
        Map<Path, String> packages = new LinkedHashMap<>();
        for (Path aar : aars) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            if (fresh) unpackAar(aar, dir, classes);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest) && Files.exists(dir.resolve("R.txt"))) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.put(dir, m.group(1));
            }
        }
        if (fresh) Files.writeString(stamp, key);

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("-I", framework, "-J", out.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> finalIds = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) finalIds.put(f[1] + " " + f[2], line);
        }
        Set<String> written = new HashSet<>(Set.of("pl.pelbetro.mobile"));
        for (Map.Entry<Path, String> e : packages.entrySet()) {
            if (!written.add(e.getValue())) continue;
            writeLibraryR(e.getValue(), e.getKey().resolve("R.txt"), finalIds, out);
        }

        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=pl.pelbetro.mobile\n");
    }

    /** Writes R for one library package, with only its own symbols and the ids that aapt gave them. */
    static void writeLibraryR(String pkg, Path rTxt, Map<String, String> finalIds, Path out) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String use = finalIds.getOrDefault(f[1] + " " + f[2], line).split(" ", 4)[3];
            String decl = f[0].equals("int[]")
                    ? "public static final int[] " + f[2] + " = " + use.replace("{", "{").trim() + ";"
                    : "public static final int " + f[2] + " = " + use + ";";
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    ").append(decl).append('\n');
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        java.append("}\n");
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java);
    }

    /** Classes and jars go to target/classes; res (rewritten for aapt v1), manifest and R.txt to dir. */
    static void unpackAar(Path aar, Path dir, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classes); }
                } else if (name.equals("AndroidManifest.xml") || name.equals("R.txt")) {
                    Files.createDirectories(dir);
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING); }
                } else if (name.startsWith("res/")) {
                    String folder = name.split("/")[1];
                    Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(folder);
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                    Path dest = dir.resolve(name);
                    Files.createDirectories(dest.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (name.endsWith(".xml")) data = rewrite(new String(data, StandardCharsets.UTF_8), folder.startsWith("values")).getBytes(StandardCharsets.UTF_8);
                    Files.write(dest, data);
                }
            }
        }
    }

    static String rewrite(String xml, boolean values) {
        if (!values) return xml.replace("\"@id/", "\"@+id/");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(m.group());
            StringBuilder block = new StringBuilder();
            while (a.find()) {
                String attr = a.group();
                if (!seen.add(a.group(1))) attr = "";
                else if (a.group(1).startsWith("android:")) attr = attr.replaceAll("\\s+format=\"[^\"]*\"", "");
                a.appendReplacement(block, Matcher.quoteReplacement(attr));
            }
            a.appendTail(block);
            m.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.startsWith("META-INF/") && !name.startsWith("META-INF/services/") || name.equals("module-info.class")) continue;
            Path dest = classes.resolve(name);
            Files.createDirectories(dest.getParent());
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> walk = Files.walk(p)) {
            for (Path q : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
