#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin at generate-sources):
#  1. gathers the compiled set in target/build-src: every file under src/main/java except the
#     first-commit files still listed in build/unbuilt.txt (links, so javac and kotlinc read no other source);
#  2. unpacks the classes of the AARs into target/classes (test-only AARs into target/test-classes);
#  3. compiles and links the resources with aapt2 (R of the app's packages, resources.ap_ with the assets);
#  4. writes each library's R from its R.txt with the linked values, and Robolectric's test_config.properties.
set -euo pipefail
pkg=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target a=$t/android
rm -rf "$t/build-src" "$a/flat" "$a/libs" "$t/generated-sources/r"
mkdir -p "$t/build-src" "$a/flat" "$a/libs" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

# 1. the compiled set
declare -A unbuilt=()
while IFS= read -r line; do
  line=${line%%#*}; line=${line// /}
  [ -n "$line" ] && unbuilt[$line]=1
done < "$base/build/unbuilt.txt"
(cd "$base" && find src/main/java -type f \( -name '*.java' -o -name '*.kt' \)) | while IFS= read -r f; do
  [ -n "${unbuilt[$f]:-}" ] && continue
  rel=${f#src/main/java/}
  mkdir -p "$t/build-src/$(dirname "$rel")"
  ln -s "$base/$f" "$t/build-src/$rel"
done

# 2. AAR classes
unpack() { # aar dir -> libs/<name>, classes into $2
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  mkdir -p "$a/libs/$name"
  unzip -q -o "$aar" -d "$a/libs/$name"
  [ -f "$a/libs/$name/classes.jar" ] && unzip -q -o "$a/libs/$name/classes.jar" -d "$dest"
  for j in "$a/libs/$name"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  return 0
}
for aar in "$a"/aar-main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$a"/aar-test/*.aar; do
  [ -f "$a/aar-main/$(basename "$aar")" ] && continue
  unpack "$aar" "$t/test-classes"
done
rm -f "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

# 3. resources
flats=()
for d in "$a"/libs/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$a/flat/$name.zip"
    flats+=(-R "$a/flat/$name.zip")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$a/flat/app.zip"
flats+=(-R "$a/flat/app.zip")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
for d in "$a"/libs/*/assets; do [ -d "$d" ] && assets+=(-A "$d"); done
extra=$(sed '/^#/d' "$base/build/r-packages.txt" | tr '\n' ':' | sed 's/:*$//')
aapt2 link -o "$a/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  "${flats[@]}" --auto-add-overlay "${assets[@]}" \
  --java "$t/generated-sources/r" --custom-package "$pkg" ${extra:+--extra-packages "$extra"} \
  --output-text-symbols "$a/R.txt"

# 4. library R classes and Robolectric's config
python3 - "$a" "$t/generated-sources/r" <<'EOF'
import os, re, sys
a, out = sys.argv[1], sys.argv[2]
values = {}
for line in open(os.path.join(a, 'R.txt')):
    kind, typ, name, val = line.rstrip('\n').split(' ', 3)
    values[(typ, name)] = (kind, val)
for lib in sorted(os.listdir(os.path.join(a, 'libs'))):
    d = os.path.join(a, 'libs', lib)
    rtxt, man = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not os.path.exists(rtxt) or not os.path.getsize(rtxt) or not os.path.exists(man):
        continue
    pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    path = os.path.join(out, pkg.replace('.', '/'), 'R.java')
    if os.path.exists(path):
        continue
    types = {}
    for line in open(rtxt):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) < 3 or (parts[1], parts[2]) not in values:
            continue
        kind, val = values[(parts[1], parts[2])]
        types.setdefault(parts[1], []).append(f'    public static {kind} {parts[2]} = {val};')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(f'package {pkg};\n\npublic final class R {{\n')
        for typ, lines in types.items():
            f.write(f'  public static final class {typ} {{\n' + '\n'.join(lines) + '\n  }\n')
        f.write('}\n')
EOF
# A package whose R$drawable class is a source file of the compiled set gets an R without drawable.
for f in $(cd "$t/build-src" && find . -name 'R$drawable.java'); do
  r=$t/generated-sources/r/$(dirname "${f#./}")/R.java
  if [ -f "$r" ]; then python3 - "$r"; fi <<'EOF'
import re, sys
p = sys.argv[1]
s = open(p).read()
s = re.sub(r'\n  public static final class drawable \{.*?\n  \}\n', '\n', s, flags=re.S)
open(p, 'w').write(s)
EOF
done

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$a/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
EOF
