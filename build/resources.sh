#!/usr/bin/env bash
# Makes R for every R package that the code imports, and the resource APK that Robolectric loads,
# with Debian's aapt2 from src/main/res and the libraries' res/ (copied to target/aar by Maven).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
out=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/flat" "$out/libres" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

# Each AAR's classes go into the output folder, which is on every class path; its res/ and manifest
# go to target/aar/NAME/.
python3 - "$target/aar" "$target/classes" <<'PY'
import io, os, sys, zipfile
src, classes = sys.argv[1], sys.argv[2]
def merge(path, text):
    # Several libraries (and the project) name services of one type: the file lists them all.
    lines = open(path).read().splitlines() if os.path.exists(path) else []
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as out:
        out.write(''.join(l + '\n' for l in dict.fromkeys(lines + [l.strip() for l in text.splitlines() if l.strip() and not l.startswith('#')])))
for f in sorted(os.listdir(src)):
    if not f.endswith('.aar') or os.path.isdir(os.path.join(src, f[:-4])):
        continue
    to = os.path.join(src, f[:-4])
    os.makedirs(to)
    with zipfile.ZipFile(os.path.join(src, f)) as aar:
        for name in aar.namelist():
            if name.startswith('res/') or name == 'AndroidManifest.xml':
                aar.extract(name, to)
            elif name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.startswith('META-INF/services/') and not entry.endswith('/'):
                            merge(os.path.join(classes, entry), jar.read(entry).decode())
                        elif not entry.endswith('/') and not entry.startswith('META-INF/versions/') and (
                                f != 'livekit-android.aar' or entry.startswith('livekit/')):
                            # Of the LiveKit SDK only its protocol classes (livekit.*): its client
                            # (io.livekit.android.**) is the stand-in in stubs/, whose WebRTC can't load here.
                            jar.extract(entry, classes)
# The project's own services join the libraries' (Maven does not copy over a newer file).
own = os.path.join(os.path.dirname(src), '..', 'src', 'main', 'resources', 'META-INF', 'services')
for f in sorted(os.listdir(own)) if os.path.isdir(own) else []:
    merge(os.path.join(classes, 'META-INF', 'services', f), open(os.path.join(own, f)).read())
PY

# Libraries' resources, made readable for this aapt2: resource folders for API 30 and above are
# dropped, each <macro> value is put in place of its @macro/ references, android:lStar is dropped.
python3 - "$target/aar" "$out/libres" <<'PY'
import os, re, shutil, sys
src, dst = sys.argv[1], sys.argv[2]
for lib in sorted(os.listdir(src)):
    res = os.path.join(src, lib, 'res')
    to = os.path.join(dst, lib)
    if not os.path.isdir(res) or os.path.exists(to):
        continue
    macros = {}
    for d in os.listdir(res):
        if d.startswith('values'):
            for f in os.listdir(os.path.join(res, d)):
                text = open(os.path.join(res, d, f), encoding='utf-8').read()
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value
    for d in os.listdir(res):
        if re.search(r'-v(3\d|[4-9]\d)\b', d):
            continue
        os.makedirs(os.path.join(to, d), exist_ok=True)
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if not f.endswith('.xml'):
                shutil.copy(p, os.path.join(to, d, f))
                continue
            text = open(p, encoding='utf-8').read()
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
            text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
            open(os.path.join(to, d, f), 'w', encoding='utf-8').write(text)
PY

links=()
packages=()
for lib in "$out"/libres/*/; do
  name=$(basename "$lib")
  [ -s "$out/flat/$name.zip" ] || aapt2 compile --dir "$lib" -o "$out/flat/$name.zip"
  links+=(-R "$out/flat/$name.zip")
done
for manifest in "$target"/aar/*/AndroidManifest.xml; do
  packages+=("$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)")
done
# The R packages that the project's code imports.
packages+=($(grep -rhoE '^import [A-Za-z0-9_.]+\.R( |$)' "$root/src/main/java" | awk '{print $2}' | sed 's/\.R$//' | sort -u))

rm -f "$out/flat/app.zip"
if [ -d "$root/src/main/res" ]; then
  aapt2 compile --dir "$root/src/main/res" -o "$out/flat/app.zip"
  links+=(-R "$out/flat/app.zip")
fi
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
# The app's assets (src/main/assets) go into the resource APK, where Robolectric's AssetManager reads them.
if [ -d "$root/src/main/assets" ]; then links+=(-A "$root/src/main/assets"); fi
# The manifest takes the build's version (the pom's project.version, the first argument) as its versionName.
sed "s|<manifest |<manifest android:versionName=\"$1\" |" "$root/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$out/AndroidManifest.xml" \
  --auto-add-overlay --java "$target/generated-sources/r" --extra-packages "$extra" \
  --stable-ids "$root/build/stable-ids.txt" \
  --min-sdk-version 24 --target-sdk-version 34 "${links[@]}"

# The framework-res.apk above has no android:lStar (API 31), so the ColorStateListItem styleable
# that androidx.core's colour-state-list inflater reads lacks its ColorStateListItem_android_lStar
# entry. It is put back with its real value (android.R.attr.lStar), the array kept in ascending
# order and the later indexes moved up, as aapt2 would have written it.
python3 - "$target/generated-sources/r" <<'PY'
import os, re, sys
LSTAR = 0x01010647
for base, _, files in os.walk(sys.argv[1]):
    if 'R.java' not in files:
        continue
    p = os.path.join(base, 'R.java')
    text = open(p, encoding='utf-8').read()
    m = re.search(r'(public static final int\[\] ColorStateListItem=\{)([^}]*)(\};)', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        continue
    ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    pos = sum(1 for v in ids if v < LSTAR)
    ids.insert(pos, LSTAR)
    array = m.group(1) + '\n      ' + ', '.join('0x%08x' % v for v in ids) + '\n    ' + m.group(3)
    text = text[:m.start()] + array + text[m.end():]
    text = re.sub(r'(public static final int ColorStateListItem_\w+=)(\d+);',
                  lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= pos)) + ';', text)
    text = text.replace('public static final int ColorStateListItem_android_color=',
                        'public static final int ColorStateListItem_android_lStar=%d;\n'
                        '    public static final int ColorStateListItem_android_color=' % pos, 1)
    open(p, 'w', encoding='utf-8').write(text)
PY

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$out/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.belbero.messenger
PROPS
