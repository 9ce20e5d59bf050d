/*
 * Turns a folder of Android libraries into inputs javac can use: main walks the AARs in sorted
 * name order, unpack copies each one's classes.jar entries into the classes directory, and rJava
 * rewrites its R.txt as Java source. Every R.java shares the static ids map, so a given (type,
 * name) pair gets the same id in every package. Ids are handed out in the order pairs are first
 * met, so the sorted walk makes the numbering repeat from run to run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin): javac cannot read an .aar, so each AAR in AAR_DIR has its
 * classes.jar expanded into CLASSES_DIR and an R.java written into SOURCES_DIR for its package from
 * its R.txt. Library ids are placeholders, so every (type, name) gets one unique 0x7fTTNNNN id and
 * each styleable array is written in ascending id order, as aapt does for an app.
 * Usage: java UnpackAars.java AAR_DIR CLASSES_DIR SOURCES_DIR
 */
public class UnpackAars {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Keyed by resource type, then name, both in first-seen order; it lives for the whole run so
     * ids stay distinct across all AARs.
     */
    private static final Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[1]);
        List<Path> aars;
        try (var list = Files.list(Path.of(args[0]))) {
            aars = list.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry jar = zip.getEntry("classes.jar");
                // Copies replace existing files, so a later AAR overwrites classes at the same
                // path; an AAR without classes.jar can still get an R.java.
                if (jar != null) unpack(zip.getInputStream(jar), classes);
                ZipEntry rTxt = zip.getEntry("R.txt");
                // Without R.txt there is nothing to number, so no R.java is written.
                if (rTxt == null) continue;
                Matcher m = PACKAGE.matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
                if (!m.find()) continue;
                String pkg = m.group(1);
                Path out = Path.of(args[2], pkg.split("\\."));
                Files.createDirectories(out);
                Files.writeString(out.resolve("R.java"), rJava(pkg, read(zip, rTxt)));
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void unpack(InputStream jar, Path dir) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        // Files.copy reads the ZipInputStream only to the end of the current entry, so each file
        // gets just its own bytes.
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            Path target = dir.resolve(e.getName()).normalize();
            // Entries whose normalized path lands outside dir are skipped, as are directory
            // entries, since parents are created per file.
            if (!target.startsWith(dir) || e.isDirectory()) continue;
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static int id(String type, String name) {
        Map<String, Integer> names = ids.computeIfAbsent(type, t -> new LinkedHashMap<>());
        // The type's 1-based position in first-seen order becomes the TT byte, so the first type
        // met is 0x01 and a type's byte never changes.
        int typeIndex = List.copyOf(ids.keySet()).indexOf(type) + 1;
        // NNNN is the count of names before this one: the third new name of type 2 gets
        // 0x7f020002, and a name seen before keeps its old id.
        return names.computeIfAbsent(name, n -> 0x7f000000 | typeIndex << 16 | names.size());
    }

    private static String rJava(String pkg, String rTxt) {
        Map<String, StringBuilder> classes = new LinkedHashMap<>();
        String[] lines = rTxt.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // A line reads "<int|int[]> <type> <name> <value>"; the limit of 4 keeps an array
            // value with its spaces in f[3], and blank or short lines are skipped.
            String[] f = lines[i].trim().split(" ", 4);
            if (f.length < 4) continue;
            StringBuilder body = classes.computeIfAbsent(f[1], t -> new StringBuilder());
            if (!f[0].equals("int[]")) {
                body.append(field("int", f[2], "0x" + Integer.toHexString(id(f[1], f[2]))));
                continue;
            }
            // a styleable array, followed by one "int styleable <array>_<attr> <index>" line per entry
            String[] values = f[3].replaceAll("[{} ]", "").split(",");
            List<String> attrs = new ArrayList<>();
            List<Integer> entries = new ArrayList<>();
            // Only the lines right after the array that start with its name plus an underscore are
            // its entries; child[3] indexes into values.
            while (i + 1 < lines.length && lines[i + 1].startsWith("int styleable " + f[2] + "_")) {
                String[] child = lines[++i].trim().split(" ");
                String attr = child[2].substring(f[2].length() + 1);
                int value = Integer.decode(values[Integer.parseInt(child[3])]);
                attrs.add(child[2]);
                // A value whose top byte is 0x01 is kept; any other is replaced by this run's id
                // for the attr named after the prefix.
                entries.add(value >>> 24 == 0x01 ? value : id("attr", attr));
            }
            List<Integer> sorted = new ArrayList<>(entries);
            // Entries [0x7f020000, 0x010100f4] are written as { 0x10100f4, 0x7f020000 } and their
            // index fields become 1 and 0; equal ids both get the first index.
            sorted.sort(null);
            StringBuilder array = new StringBuilder("{");
            for (int value : sorted) array.append(" 0x").append(Integer.toHexString(value)).append(",");
            body.append(field("int[]", f[2], array.append(" }").toString()));
            for (int k = 0; k < attrs.size(); k++) {
                body.append(field("int", attrs.get(k), String.valueOf(sorted.indexOf(entries.get(k)))));
            }
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // Each type becomes a nested class, such as R.attr, in the order R.txt first lists it.
        classes.forEach((type, body) -> java.append("    public static final class ").append(type)
                .append(" {\n").append(body).append("    }\n"));
        return java.append("}\n").toString();
    }

    private static String field(String type, String name, String value) {
        return "        public static " + type + " " + name + " = " + value + ";\n";
    }
}
