#!/usr/bin/env bash
# Android build step for a plain Maven build (no Android SDK, no Gradle/AGP).
# Run by maven-antrun-plugin in generate-sources, from the module's basedir:
#   bash tools/android-res.sh <target dir> <framework-res.apk> <android package>
# Input : <target>/aar-files/main/*.aar  (compile+runtime AARs, copied by maven-dependency-plugin)
#         <target>/aar-files/all/*.aar   (every AAR, test scope included)
#         src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Output: <target>/aars/<groupId.artifactId>/   each AAR unpacked once
#         <target>/classes/                     main AARs' classes.jar + libs/*.jar unpacked (=> on every class path)
#         <target>/test-classes/                test-only AARs' classes.jar unpacked
#         <target>/generated-sources/aapt/      R.java for the app and for every AAR package
#         <target>/resources.ap_                binary resources + manifest (Robolectric's android_resource_apk)
#         <target>/AndroidManifest.xml          the manifest, package="..." added if missing (android_merged_manifest)
# Needs: bash, unzip, sed, grep, comm, and Debian's aapt + android-framework-res.
set -euo pipefail
TARGET=$1
FRAMEWORK=$2
APP_PACKAGE=$3
SRC_MANIFEST=src/main/AndroidManifest.xml
MANIFEST=$TARGET/AndroidManifest.xml   # copy of SRC_MANIFEST with package="..." (Robolectric's android_merged_manifest)
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/aapt
APK=$TARGET/resources.ap_

command -v aapt >/dev/null || { echo "android-res.sh: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip missing: apt-get install -y unzip" >&2; exit 1; }

# 1. unpack each AAR once; put its code on the class path by unpacking it into target/classes
#    (main AARs) or target/test-classes (AARs that only tests use, e.g. androidx.test:monitor).
mkdir -p "$AARS" "$TARGET/classes" "$TARGET/test-classes"
main_aars=()
for f in "$TARGET"/aar-files/all/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar)
  d="$AARS/$name"
  if [ -e "$TARGET/aar-files/main/$name.aar" ]; then dest=$TARGET/classes; main_aars+=("$d"); else dest=$TARGET/test-classes; fi
  if [ ! -e "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qq -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$dest"; fi
    done
    touch "$d/.unpacked"
  fi
done

# 2. make the AARs' res/ (written for aapt2 and a newer framework) digestible for aapt 1 and the
#    API-29 framework-res.apk. Done once per unpacked AAR.
fwattrs="$AARS/.framework-attrs.txt"
[ -s "$fwattrs" ] || aapt dump resources "$FRAMEWORK" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$fwattrs"
for d in "${main_aars[@]}"; do
  [ -d "$d/res" ] && [ ! -e "$d/.sanitized" ] || continue
  # android:NAME attributes that the API-29 framework-res.apk does not know (e.g. android:lStar, API 31)
  unknown=$({ grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$d/res" || true; } \
            | sed -E 's/name="android:([A-Za-z0-9_]+)"/\1/; s/android:([A-Za-z0-9_]+)=/\1/' | sort -u | comm -23 - "$fwattrs")
  find "$d/res" -path '*/values*/*.xml' -print0 | while IFS= read -r -d '' x; do
    # <id name="x"/>  (aapt2 only)               -> <item type="id" name="x"/>
    # <attr format=".." name="android:x"/>       -> <attr name="android:x"/>  (aapt 1: "already defined")
    sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' "$x"
    for a in $unknown; do
      # styleable entry android:NAME -> local attr android_NAME: the R field keeps its name
      # (Styleable_android_NAME), so library bytecode links; a style item for it is dropped.
      sed -i -E \
        -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
        -e "/<item name=\"android:$a\"/d" "$x"
    done
  done
  if [ -n "$unknown" ]; then
    echo "android-res.sh: $(basename "$d"): attrs newer than framework-res.apk rewritten: $(echo $unknown)" >&2
    if grep -rlE "android:($(echo $unknown | tr ' ' '|'))=" "$d/res" >&2; then
      echo "android-res.sh: the files above set such attributes in XML; not handled" >&2; exit 1
    fi
  fi
  touch "$d/.sanitized"
done

# Skip aapt when nothing they read changed since the last run.
stamp=$GEN/.android-res.stamp
inputs=(src/main/res "$SRC_MANIFEST" "$TARGET/aar-files/main" "$(dirname "$0")")
if [ -d src/main/assets ]; then inputs+=(src/main/assets); fi
if [ -e "$stamp" ] && [ -e "$APK" ] && [ -z "$(find "${inputs[@]}" -newer "$stamp" -print -quit)" ]; then
  echo "android-res.sh: resources up to date"; exit 0
fi

# 3. aapt: app res first (it wins), then each main AAR's res/ as an overlay. R.java is generated
#    for the app package and, with the same ids, for every AAR package (androidx.appcompat.R, ...).
resdirs=(-S src/main/res)
pkgs=()
for d in "${main_aars[@]}"; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then pkgs+=("$pkg"); fi
done
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"); fi
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

# aapt 1 needs <manifest package="...">; AGP 8 projects give it as `namespace` in Gradle instead.
if tr '\n' ' ' < "$SRC_MANIFEST" | grep -q '<manifest[^>]*[[:space:]]package="'; then
  cp "$SRC_MANIFEST" "$MANIFEST"
else
  sed "0,/<manifest/s//<manifest package=\"$APP_PACKAGE\"/" "$SRC_MANIFEST" > "$MANIFEST"
fi

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${resdirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" "${extra[@]}" \
  -J "$GEN" -F "$APK"
touch "$stamp"
echo "android-res.sh: ${#main_aars[@]} AARs, R classes for $APP_PACKAGE + ${#pkgs[@]} packages, $APK"
