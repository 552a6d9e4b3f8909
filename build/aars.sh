#!/usr/bin/env bash
# Build step that Maven runs before compiling, doing what an Android build would: puts each AAR's
# classes.jar on the class path (target/classes), makes each AAR's R class from its R.txt with one
# unique id per type and name, and packages the manifest and res with Debian's aapt into the
# resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")/.."
out=target/generated-sources/aar-r
mkdir -p target/classes target/aar "$out"
for aar in target/aars/*.aar; do
    d=target/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "../../../$aar" classes.jar R.txt AndroidManifest.xml)
    if [ -f "$d/classes.jar" ]; then (cd target/classes && jar xf "../../$d/classes.jar"); fi
    if [ -s "$d/R.txt" ]; then
        echo "package $(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)"
        cat "$d/R.txt"
    fi
done | awk -v out="$out" '
$1 == "package" { p = $2; next }
$1 == "int[]" { a = $3; len[a] = 0; for (i = 5; $i != "}"; i++) { v = $i; sub(/,/, "", v); val[a, len[a]++] = v }; entry[p, "styleable", a] = "array"; next }
$2 == "styleable" { child[a, $4] = substr($3, length(a) + 2); entry[p, "styleable", $3] = $4; next }
{ if (!($2 in types)) types[$2] = 32 + length(types)
  if (!(($2, $3) in id)) id[$2, $3] = sprintf("0x7f%02x%04x", types[$2], count[$2]++)
  entry[p, $2, $3] = id[$2, $3] }
END {
    for (k in entry) {
        split(k, f, SUBSEP); v = entry[k]
        if (v == "array") {
            v = "{"
            for (i = 0; i < len[f[3]]; i++) { x = val[f[3], i]; if (x == "0x0" && ("attr", child[f[3], i]) in id) x = id["attr", child[f[3], i]]; v = v (i ? ", " : " ") x }
            v = v " }"; f[3] = "[] " f[3]
        } else f[3] = " " f[3]
        body[f[1], f[2]] = body[f[1], f[2]] "        public static int" f[3] " = " v ";\n"
    }
    for (k in body) { split(k, f, SUBSEP); cls[f[1]] = cls[f[1]] "    public static final class " f[2] " {\n" body[k] "    }\n" }
    for (p in cls) {
        dir = out "/" p; gsub(/\./, "/", dir); system("mkdir -p " dir)
        printf "package %s;\n\npublic final class R {\n%s}\n", p, cls[p] > (dir "/R.java"); close(dir "/R.java")
    }
}'
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
