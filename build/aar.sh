#!/usr/bin/env bash
# AAR handling for a Maven Android build without the Android SDK. Runs in generate-sources, after
# dependency:copy-dependencies has put target/aar-main/*.aar (runtime scope) and target/aar-test/*.aar.
# It unpacks every AAR, puts the classes of main AARs into target/classes and of test-only AARs into
# target/test-classes, links app and library resources with Debian's aapt into target/resources.ap_
# (R.java for the app and every library package), and writes Robolectric's test_config.properties.
set -euo pipefail
T="$1"; BASE="$2"; PKG="$3"; FRAMEWORK="$4"
U="$T/aar"; rm -rf "$U"; mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
resdirs=(); pkgs=()
unpack() { # $1 = aar file, $2 = classes destination
  local n; n=$(basename "$1" .aar); mkdir -p "$U/$n"; unzip -q -o "$1" -d "$U/$n"
  [ -f "$U/$n/classes.jar" ] && unzip -qq -o "$U/$n/classes.jar" -d "$2"
  for j in "$U/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$2"; done
  return 0
}
shopt -s nullglob
for a in "$T"/aar-main/*.aar; do
  unpack "$a" "$T/classes"
  n=$(basename "$a" .aar)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$U/$n/AndroidManifest.xml" | head -1)
  # The support library's resources clash with AndroidX's, which carry the same names: its R
  # classes are made from those (--extra-packages) instead of linking its resources twice.
  case "$p" in android.support.*|android.arch.*) ;; *)
    [ -d "$U/$n/res" ] && [ -n "$(ls -A "$U/$n/res")" ] && resdirs+=(-S "$U/$n/res") ;;
  esac
  [ -n "$p" ] && pkgs+=("$p")
done
for a in "$T"/aar-test/*.aar; do
  [ -f "$T/aar-main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
# aapt v1 knows only the older spellings that newer AARs no longer use: rewrite them
find "$U" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
# drop library uses of android: attributes newer than the framework-res.apk that aapt links against
aapt dump resources "$FRAMEWORK" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$T/fw-attrs.txt"
grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$U"/*/res 2>/dev/null \
  | sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u > "$T/lib-attrs.txt" || true
for x in $(comm -23 "$T/lib-attrs.txt" "$T/fw-attrs.txt"); do
  grep -rlE "android:$x\b" "$U"/*/res | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$x\"[[:space:]]*/>##g" \
    -e "s#<item name=\"android:$x\">[^<]*</item>##g" \
    -e "s#[[:space:]]android:$x=\"[^\"]*\"##g"
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${resdirs[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOP
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, an attribute that the API-29
# framework-res.apk lacks and that was dropped above: give the generated R classes that entry
# (android.R.attr.lStar, which android-all 35 has), keeping the array sorted.
python3 - $(find "$T/generated-sources/r" -name R.java) <<'PY'
import re, sys
for path in sys.argv[1:]:
    s = open(path).read()
    m = re.search(r'(public static final int\[\] ColorStateListItem = \{\s*)([^}]*?)(\s*\};)', s)
    if not m or 'ColorStateListItem_android_lStar' in s:
        continue
    values = [v.strip() for v in m.group(2).split(',')]
    pos = next(i for i, v in enumerate(values) if v.startswith('0x7f'))
    values.insert(pos, 'android.R.attr.lStar')
    s = s[:m.start(2)] + ', '.join(values) + s[m.end(2):]
    s = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);',
               lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= pos)) + ';', s)
    s = s.replace('public static final int ColorStateListItem_alpha',
                  'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_alpha' % pos, 1)
    open(path, 'w').write(s)
PY
