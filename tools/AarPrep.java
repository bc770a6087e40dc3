/*
 * Prepares an Android app's resources and library classes for a build that has no notion of AARs,
 * all in one pass driven by main. main parses key=value arguments into the shared static map arg
 * and sets target; the other methods read both, so these must be set before anything else runs.
 * The steps must run in order: unpack the AARs, collect macros from every main AAR before
 * rewriting any of them, and build the framework extension apk. Then aapt package runs, and its
 * R.txt supplies the values of every generated R class; view bindings and the test properties are
 * written last. External tools run through run, and any non-zero exit aborts the build.
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Android resource step for a plain Maven build (JDK 17 single-file program, no dependencies).
 * 1. unpacks each AAR (main and test-only) into target/aar/, copies classes.jar (+ libs/*.jar) classes into
 *    target/classes (main) or target/test-classes (test-only), because Maven puts no AAR on a class path;
 * 2. rewrites AAR values that Debian's aapt 1 (Android 10) cannot read (id tags, macros, android: attrs with a format,
 *    fraction dimens) and declares every id of each AAR's R.txt;
 * 3. builds target/framework-ext.apk: the public framework resources of the android-all jar (API 35) that
 *    framework-res.apk (API 29) lacks, with their real ids (android:lStar, system colors, ...);
 * 4. runs aapt package -> target/resources.ap_ + target/R.txt, and writes R.java from R.txt for the app package,
 *    the extra packages and every AAR package (only the symbols in its R.txt);
 * 5. writes com/android/tools/test_config.properties for Robolectric into target/test-classes;
 * 6. writes the view binding classes (as the Android build's view binding does) of the layouts whose binding class a
 *    source file under src/main/java names (pkg.databinding.XxxBinding for layout xxx.xml).
 * Arguments: key=value (see main).
 */
public class AarPrep {
  /**
   * Holds the command-line options by key; a repeated key keeps its last value.
   */
  static Map<String, String> arg = new HashMap<>();
  static Path target;

  public static void main(String[] a) throws Exception {
    // Each argument splits at its first '=', so a value may itself contain '='.
    for (String s : a) { int i = s.indexOf('='); arg.put(s.substring(0, i), s.substring(i + 1)); }
    long t0 = System.currentTimeMillis();
    target = Paths.get(arg.get("target"));
    // Lists that are missing or unnamed come back empty (see readList), which gives zero AARs
    // rather than an error.
    List<Path> main = readList(arg.get("aars")), all = readList(arg.get("testAars"));
    // Test-only AARs are those in the test list that also appear in the main list, removed by Path
    // equality.
    List<Path> testOnly = new ArrayList<>(all); testOnly.removeAll(main);
    Path aarDir = target.resolve("aar");
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Files.createDirectories(classes); Files.createDirectories(testClasses);
    List<Path> libs = new ArrayList<>();
    // Only main AAR directories are kept in libs, so test-only AARs add classes but no resources,
    // assets or R classes.
    for (Path p : main) libs.add(unpackAar(p, aarDir, classes));
    for (Path p : testOnly) unpackAar(p, aarDir, testClasses);
    // resource fixes
    Map<String, String> macros = new HashMap<>();
    // Macros are gathered from all main AARs before any file is rewritten, so a library can use a
    // macro defined in another library.
    for (Path lib : libs) collectMacros(lib.resolve("res"), macros);
    for (Path lib : libs) fixRes(lib, macros);
    // Must run before aapt package, which takes the extension apk with -I next to
    // framework-res.apk.
    Path ext = frameworkExt();
    // aapt
    Path assets = target.resolve("merged-assets");
    deleteTree(assets); Files.createDirectories(assets);
    Path appAssets = Paths.get(arg.get("assets"));
    if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
    // Libraries are copied from last to first with REPLACE_EXISTING, so when several libraries
    // ship the same asset path, the earliest-listed library's file is the one left.
    for (int i = libs.size() - 1; i >= 0; i--) if (Files.isDirectory(libs.get(i).resolve("assets"))) copyTree(libs.get(i).resolve("assets"), assets);
    Path apk = target.resolve("resources.ap_"), rtmp = target.resolve("aapt-r");
    deleteTree(rtmp); Files.createDirectories(rtmp);
    // The R.java that aapt writes to the scratch -J directory is not used; the R classes come from
    // the R.txt that --output-text-symbols writes into target, read below.
    List<String> cmd = new ArrayList<>(List.of(arg.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", arg.get("manifest"), "-I", arg.get("frameworkRes"), "-I", ext.toString(),
        "-J", rtmp.toString(), "--output-text-symbols", target.toString(), "-F", apk.toString(), "-A", assets.toString()));
    // aapt gives earlier -S directories precedence, so app resources come before those of every
    // library.
    if (Files.isDirectory(Paths.get(arg.get("res")))) { cmd.add("-S"); cmd.add(arg.get("res")); }
    for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
    run(cmd);
    // R classes
    Path rOut = Paths.get(arg.get("rOut"));
    deleteTree(rOut);
    Symbols app = Symbols.read(target.resolve("R.txt"));
    String appPkg = attr(read(Paths.get(arg.get("manifest"))), "package");
    Map<String, Set<String>> pkgs = new TreeMap<>();
    // A null symbol set means the package receives every symbol of the app's R.txt.
    pkgs.put(appPkg, null);
    // Extra packages may be separated by ':' or ','; blank entries are ignored.
    for (String p : arg.getOrDefault("extraPackages", "").split("[:,]")) if (!p.isBlank()) pkgs.put(p.trim(), null);
    for (Path lib : libs) {
      Path rtxt = lib.resolve("R.txt");
      // AARs without a non-empty R.txt get no R class of their own.
      if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0) continue;
      String pkg = attr(read(lib.resolve("AndroidManifest.xml")), "package");
      // A package already mapped to null (the app package or an extra package) keeps its full R,
      // so a library with the same package adds nothing.
      if (pkgs.containsKey(pkg) && pkgs.get(pkg) == null) continue;
      // Libraries that share a package merge their symbol sets into a single R class.
      pkgs.computeIfAbsent(pkg, k -> new HashSet<>()).addAll(Symbols.read(rtxt).keys());
    }
    // Every R class takes its values from the app's R.txt, so library R classes carry the final
    // ids that aapt assigned, limited to each library's own keys.
    for (var e : pkgs.entrySet()) app.writeR(rOut, e.getKey(), e.getValue());
    // Sources are looked up in the java directory next to the manifest.
    writeBindings(rOut, Paths.get(arg.get("res")), Paths.get(arg.get("manifest")).getParent().resolve("java"));
    // Robolectric
    // Robolectric 4.18.1 reads these three keys (binary resources: the .ap_ that aapt built)
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Paths are escaped for the properties format, so a Windows drive colon or backslash survives
    // (see esc).
    Files.writeString(cfg, "android_merged_manifest=" + esc(Paths.get(arg.get("manifest")).toAbsolutePath()) + "\n"
        + "android_resource_apk=" + esc(apk.toAbsolutePath()) + "\n"
        + "android_custom_package=" + appPkg + "\n");
    System.out.printf("[AarPrep] %d main AARs, %d test AARs, %d R classes, %d ms%n", main.size(), testOnly.size(), pkgs.size(), System.currentTimeMillis() - t0);
  }

  /** View binding: one class per named layout, a public field per view with an id, getRoot(), inflate() and bind(). */
  static void writeBindings(Path rOut, Path res, Path src) throws Exception {
    // Nothing is generated when there are no sources or no layout directory.
    if (!Files.isDirectory(src) || !Files.isDirectory(res.resolve("layout"))) return;
    Set<String> wanted = new TreeSet<>();
    // Matches a qualified binding class name anywhere in a source file, imports included; for
    // example com.example.app.databinding.ActivityMainBinding gives package com.example.app and
    // class ActivityMainBinding.
    Pattern ref = Pattern.compile("([a-z][\\w.]*)\\.databinding\\.(\\w+Binding)\\b");
    try (var s = Files.walk(src)) {
      // Only .java and .kt files are scanned; the TreeSet removes duplicates and sorts the
      // results.
      for (Path f : (Iterable<Path>) s.filter(p -> p.toString().matches(".*\\.(java|kt)"))::iterator) {
        Matcher m = ref.matcher(read(f));
        while (m.find()) wanted.add(m.group(1) + " " + m.group(2));
      }
    }
    // Namespace awareness is required for the getAttributeNS lookup of android:id below.
    var dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    String ns = "http://schemas.android.com/apk/res/android";
    for (String w : wanted) {
      String pkg = w.split(" ")[0], cls = w.split(" ")[1];
      // Removes the 7-character "Binding" suffix and turns camel case into snake case:
      // ActivityMainBinding becomes ActivityMain, then Activity_Main, then activity_main.
      String layout = cls.substring(0, cls.length() - 7).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
      Path xml = res.resolve("layout").resolve(layout + ".xml");
      // A binding name with no matching layout file is silently skipped.
      if (!Files.isRegularFile(xml)) continue;
      org.w3c.dom.Element root = dbf.newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
      StringBuilder fields = new StringBuilder(), init = new StringBuilder();
      var all = root.getElementsByTagName("*");
      // The index starts at -1 so the root element is checked too, since getElementsByTagName
      // returns only its descendants.
      for (int i = -1; i < all.getLength(); i++) {
        org.w3c.dom.Element e = i < 0 ? root : (org.w3c.dom.Element) all.item(i);
        String id = e.getAttributeNS(ns, "id");
        // Only @id/ and @+id/ values count, so ids such as @android:id/... get no field; include
        // and fragment tags never get a field.
        if (!id.matches("@\\+?id/\\w+") || e.getTagName().equals("include") || e.getTagName().equals("fragment")) continue;
        id = id.substring(id.indexOf('/') + 1);
        // Snake-case ids become camel-case fields: user_name_text becomes userNameText.
        String field = Pattern.compile("_([a-zA-Z0-9])").matcher(id).replaceAll(m -> m.group(1).toUpperCase());
        fields.append("  public final ").append(viewType(e)).append(' ').append(field).append(";\n");
        // Each field is looked up by id under the inflated root inside the private constructor.
        init.append("    ").append(field).append(" = root.findViewById(").append(pkg).append(".R.id.").append(id).append(");\n");
      }
      // The root's view type is used for both rootView and getRoot(), and the constructor casts
      // the inflated view to it.
      String rt = viewType(root);
      String b = "// generated by AarPrep from res/layout/" + layout + ".xml\npackage " + pkg + ".databinding;\n\n"
          + "public final class " + cls + " {\n  private final " + rt + " rootView;\n" + fields
          + "\n  private " + cls + "(android.view.View root) {\n    rootView = (" + rt + ") root;\n" + init + "  }\n\n"
          + "  public " + rt + " getRoot() { return rootView; }\n\n"
          + "  public static " + cls + " inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n"
          + "  public static " + cls + " inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n"
          + "    android.view.View root = inflater.inflate(" + pkg + ".R.layout." + layout + ", parent, false);\n"
          + "    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n"
          + "  public static " + cls + " bind(android.view.View root) { return new " + cls + "(root); }\n}\n";
      // Bindings are written next to the R classes, in the package's databinding subpackage.
      Path f = rOut.resolve(pkg.replace('.', '/')).resolve("databinding").resolve(cls + ".java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, b);
    }
  }

  static String viewType(org.w3c.dom.Element e) {
    // A generic <view> tag takes its type from its class attribute.
    String t = e.getTagName().equals("view") ? e.getAttribute("class") : e.getTagName();
    // Qualified tag names such as custom or library views are used as written.
    if (t.contains(".")) return t;
    if (t.equals("WebView")) return "android.webkit.WebView";
    // Only these five simple names map to android.view, apart from WebView above; every other
    // simple tag is assumed to live in android.widget.
    return (Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(t) ? "android.view." : "android.widget.") + t;
  }

  /**
   * Escapes backslashes and then colons, since both are special in Java properties files.
   */
  static String esc(Path p) { return p.toString().replace("\\", "\\\\").replace(":", "\\:"); }

  static List<Path> readList(String file) throws IOException {
    List<Path> r = new ArrayList<>();
    // A null or nonexistent list file gives an empty list.
    if (file == null || !Files.exists(Paths.get(file))) return r;
    // Entries may be separated by the platform path separator or by newlines; anything not ending
    // in .aar is dropped.
    for (String s : read(Paths.get(file)).trim().split("[" + File.pathSeparator + "\n]"))
      if (!s.isBlank() && s.endsWith(".aar")) r.add(Paths.get(s.trim()));
    return r;
  }

  /** unzip AAR to target/aar/<file name>/, copy classes into classesDir. */
  static Path unpackAar(Path aar, Path aarDir, Path classesDir) throws IOException {
    // The directory is named after the AAR file without its extension and is cleared first, so
    // stale files from an earlier run do not remain.
    Path dir = aarDir.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
    deleteTree(dir);
    unzip(Files.newInputStream(aar), dir, n -> true);
    List<Path> jars = new ArrayList<>();
    if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs"))) try (var s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
    // The jar manifest and module-info entries are skipped so they do not end up among the class
    // files; later jars overwrite files of the same name.
    for (Path j : jars) unzip(Files.newInputStream(j), classesDir, n -> !n.equals("META-INF/MANIFEST.MF") && !n.startsWith("META-INF/versions/9/module-info"));
    return dir;
  }

  static void unzip(InputStream in, Path dir, java.util.function.Predicate<String> keep) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        // Directory entries are skipped; parent directories are created on demand from the file
        // paths.
        if (e.isDirectory() || !keep.test(e.getName())) continue;
        Path out = dir.resolve(e.getName()).normalize();
        // Entries whose normalized path falls outside dir, such as those containing "..", are not
        // written.
        if (!out.startsWith(dir)) continue;
        Files.createDirectories(out.getParent());
        // Files.copy reads only the current entry from the zip stream.
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * DOTALL with a lazy body lets a macro value span several lines while stopping at the first
   * closing tag.
   */
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

  /**
   * Only values directories are scanned; a macro name defined twice keeps its last value.
   */
  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    for (Path f : xmlFiles(res, true)) {
      Matcher m = MACRO.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
  }

  /** Rewrite what aapt 1 cannot read; add an ids file with every id of the AAR's R.txt. */
  static void fixRes(Path lib, Map<String, String> macros) throws IOException {
    Path res = lib.resolve("res");
    if (!Files.isDirectory(res)) return;
    for (Path f : xmlFiles(res, false)) {
      String s = read(f), o = s;
      // Values rewrites apply only to files whose directory name starts with "values", qualified
      // ones such as values-v21 included.
      boolean values = f.getParent().getFileName().toString().startsWith("values");
      if (values) {
        // Macro definitions are removed from the values files after their contents were collected
        // into macros.
        s = MACRO.matcher(s).replaceAll("");
        // Both attribute orders of an android: attr with a format are handled; a dimen such as
        // "50%p" or "-10%" becomes a fraction item.
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
             .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"")
             .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      }
      if (s.contains("@macro/")) {
        // Up to five passes resolve macros that refer to other macros; unknown names are left as
        // they are, so the loop stops after five passes at most.
        for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
          Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
          StringBuilder b = new StringBuilder();
          while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
          m.appendTail(b); s = b.toString();
        }
      }
      // Only files that actually changed are rewritten.
      if (!s.equals(o)) Files.writeString(f, s);
    }
    // <id> tags were already rewritten to <item type="id"> above, so they are counted here as
    // declared.
    Set<String> declared = new HashSet<>();
    Pattern idItem = Pattern.compile("<item\\s+[^>]*type=\"id\"[^>]*>");
    for (Path f : xmlFiles(res, true)) {
      Matcher m = idItem.matcher(read(f));
      while (m.find()) declared.add(attr(m.group(), "name"));
    }
    Path rtxt = lib.resolve("R.txt");
    if (Files.isRegularFile(rtxt)) {
      StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String l : Files.readAllLines(rtxt)) {
        String[] p = l.split(" ");
        // Matches R.txt lines of the form "int id name value" and emits only ids that the AAR's
        // values do not already declare, so no id is defined twice.
        if (p.length >= 3 && p[0].equals("int") && p[1].equals("id") && !declared.contains(p[2])) b.append("<item type=\"id\" name=\"").append(p[2]).append("\"/>\n");
      }
      // The values directory may not exist yet when the AAR's resources have no values.
      Files.createDirectories(res.resolve("values"));
      Files.writeString(res.resolve("values/aarprep_ids.xml"), b.append("</resources>\n"));
    }
  }

  /** Public API-35 framework resources missing from framework-res.apk, as an "android" package with their real ids. */
  static Path frameworkExt() throws Exception {
    Path out = target.resolve("framework-ext.apk");
    Set<String> have = new HashSet<>();
    // Captures type, name and flags from each spec line of the package-0x01 resources.
    Pattern spec = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-z]+)/([^:]+): flags=0x([0-9a-f]+)");
    // The dump output includes stderr as well, since run merges the two streams.
    for (String l : run(List.of(arg.getOrDefault("aapt", "aapt"), "dump", "resources", arg.get("frameworkRes"))).split("\n")) {
      Matcher m = spec.matcher(l);
      // Only entries with flag bit 0x40000000 set count as present. Dots become underscores so the
      // keys match R field names, for example style Theme.Material becomes style/Theme_Material.
      if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
    }
    StringBuilder pub = new StringBuilder("<resources>\n"), def = new StringBuilder("<resources>\n");
    int n = 0;
    // The parent class loader is null, so android.R classes come only from the android-all jar,
    // and forName with false does not initialize them.
    try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(arg.get("androidAll")).toUri().toURL()}, null)) {
      for (String type : List.of("attr", "id", "style", "string", "dimen", "color", "array", "drawable", "bool", "integer")) {
        Class<?> c;
        try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
        Map<Integer, Integer> typeBytes = new HashMap<>();   // flagged/staged ids (e.g. 0x01b7....) use another type byte: skip them
        // Counts the type byte of each field's id; for 0x0101000e, (id >> 16) & 0xff gives 0x01.
        for (var f : c.getFields()) typeBytes.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
        // The most frequent type byte is taken as the type's regular byte; fields using any other
        // byte are skipped below.
        int typeByte = Collections.max(typeBytes.entrySet(), Map.Entry.comparingByValue()).getKey();
        for (var f : c.getFields()) {
          if (have.contains(type + "/" + f.getName()) || ((f.getInt(null) >> 16) & 0xff) != typeByte) continue;
          // Style field names use underscores where the resource names have dots, so the dots are
          // restored for the declaration.
          String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
          pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, f.getInt(null)));
          // Each definition gets a placeholder value, and public.xml fixes its id to the one from
          // android-all.
          def.append(switch (type) {
            case "attr" -> "<attr name=\"" + name + "\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>";
            case "id" -> "<item type=\"id\" name=\"" + name + "\"/>";
            case "style" -> "<style name=\"" + name + "\" parent=\"\"/>";
            case "string" -> "<string name=\"" + name + "\"></string>";
            case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
            case "color" -> "<color name=\"" + name + "\">#ff000000</color>";
            case "array" -> "<array name=\"" + name + "\"></array>";
            case "drawable" -> "<drawable name=\"" + name + "\">#00000000</drawable>";
            case "bool" -> "<bool name=\"" + name + "\">false</bool>";
            default -> "<integer name=\"" + name + "\">0</integer>";
          }).append('\n');
          n++;
        }
      }
    }
    Path dir = target.resolve("framework-ext");
    deleteTree(dir);
    Files.createDirectories(dir.resolve("res/values"));
    // The extension is packaged as "android" so it supplies resources in the framework namespace.
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
    Files.writeString(dir.resolve("res/values/values.xml"), def.append("</resources>\n"));
    run(List.of(arg.getOrDefault("aapt", "aapt"), "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", out.toString()));
    System.out.println("[AarPrep] framework-ext.apk: " + n + " API-35 resources missing from framework-res.apk");
    return out;
  }

  /** R.txt symbols: key "type/name" -> line (values of this file). */
  static class Symbols {
    /**
     * Keeps R.txt line order; a key that appears twice keeps the later line.
     */
    final Map<String, String[]> map = new LinkedHashMap<>();
    static Symbols read(Path f) throws IOException {
      Symbols s = new Symbols();
      for (String l : Files.readAllLines(f)) {
        // The split limit of 4 keeps array values such as "{ 0x1, 0x2 }" whole in the last part.
        String[] p = l.split(" ", 4);
        if (p.length == 4) s.map.put(p[1] + "/" + p[2], p);
      }
      return s;
    }
    Set<String> keys() { return map.keySet(); }
    /**
     * A null only writes every symbol; otherwise only the listed type/name keys are written.
     */
    void writeR(Path root, String pkg, Set<String> only) throws IOException {
      // A TreeMap sorts the nested classes by resource type.
      Map<String, StringBuilder> types = new TreeMap<>();
      for (var e : map.entrySet()) {
        if (only != null && !only.contains(e.getKey())) continue;
        String[] p = e.getValue();
        // Parts are Java type (int or int[]), nested class, field name and value, copied
        // unchanged.
        types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static final ").append(p[0]).append(' ')
            .append(p[2]).append(" = ").append(p[3]).append(";\n");
      }
      StringBuilder b = new StringBuilder("// generated by AarPrep from R.txt\npackage " + pkg + ";\n\npublic final class R {\n");
      for (var t : types.entrySet()) b.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
      Path f = root.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, b.append("}\n"));
    }
  }

  /**
   * Returns the first whitespace-preceded name="..." value in the text and throws when there is
   * none, so a manifest without a package fails the build.
   */
  static String attr(String xml, String name) {
    Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]+)\"").matcher(xml);
    if (!m.find()) throw new IllegalStateException("no " + name + " attribute");
    return m.group(1);
  }

  static List<Path> xmlFiles(Path res, boolean valuesOnly) throws IOException {
    // A missing directory gives an empty list.
    if (!Files.isDirectory(res)) return List.of();
    try (var s = Files.walk(res)) {
      // The valuesOnly filter checks the parent directory name, so it matches values and values-*
      // directories.
      return s.filter(p -> p.toString().endsWith(".xml"))
          .filter(p -> !valuesOnly || p.getParent().getFileName().toString().startsWith("values")).toList();
    }
  }

  static String read(Path p) throws IOException { return Files.readString(p); }

  static String run(List<String> cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // stderr is merged into stdout, and the whole output is read before waitFor.
    String out = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    if (rc != 0) {
      // On failure, up to 60 non-blank output lines are printed, and the command in the exception
      // message is cut to 300 characters.
      System.err.println(out.lines().filter(l -> !l.isBlank()).limit(60).reduce("", (x, y) -> x + y + "\n"));
      throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd).substring(0, Math.min(300, String.join(" ", cmd).length())));
    }
    return out;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse path order deletes children before their parents; failed deletes are ignored.
    try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (var s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        // Each file keeps its path relative to from under to, and existing files are replaced.
        Path d = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(d);
        else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
