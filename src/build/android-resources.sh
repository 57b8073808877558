#!/usr/bin/env bash
# Run by the Maven build (maven-antrun-plugin, phase generate-sources), never by hand.
# Does for a Maven build what the Android Gradle plugin does before javac and unit tests:
#  1. jetifies the AARs that are not androidx/material ones (old android.support libraries),
#  2. unpacks each AAR's classes.jar (+ libs/*.jar): runtime AARs into target/classes, test-only AARs
#     (androidx.test:monitor ... brought by Robolectric) into target/test-classes, so javac and surefire see them,
#  3. gathers the assets (the fonts are copies of Debian's DejaVu fonts),
#  4. runs Debian's aapt over src/main/res + each runtime AAR's res/ against the API 29 framework-res.apk:
#     R.java for the app and for each AAR package that has an R.txt, and the resource APK Robolectric loads.
# Args: <basedir> <build directory> <class path holding jetifier-processor>
set -euo pipefail
BASEDIR=$1 OUT=$2 JETIFIER_CP=$3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W=$OUT/android
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$W/aar" "$W/jetified" "$OUT/generated-sources/aapt"
mkdir -p "$W/aar" "$W/jetified" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/aapt"

# AAR paths in Maven's resolution order (maven-dependency-plugin:build-classpath wrote them)
list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }
mapfile -t RUNTIME < <(list "$W/aars-runtime.txt")
mapfile -t ALL < <(list "$W/aars-test.txt")

# 1. jetifier (skips any library that already references androidx)
JET_ARGS=()
for aar in "${ALL[@]}"; do
  case "$aar" in
    */androidx/*|*/com/google/android/material/*) ;;
    *) JET_ARGS+=("$aar" "$W/jetified/$(basename "$aar")") ;;
  esac
done
if [ ${#JET_ARGS[@]} -gt 0 ]; then
  java -cp "$JETIFIER_CP" "$BASEDIR/src/build/Jetify.java" "${JET_ARGS[@]}"
fi

# 2. unpack
RES_ARGS=() PKGS=()
for aar in "${ALL[@]}"; do
  src=$aar
  [ -f "$W/jetified/$(basename "$aar")" ] && src="$W/jetified/$(basename "$aar")"
  dir="$W/aar/$(basename "$aar" .aar)"
  unzip -q -o "$src" -d "$dir"
  dest="$OUT/test-classes"
  # (no "printf | grep -q" here: under pipefail, grep's early exit can fail the pipe with SIGPIPE)
  case " ${RUNTIME[*]} " in *" $aar "*) dest="$OUT/classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ "$dest" = "$OUT/classes" ]; then
    if [ -d "$dir/res" ]; then RES_ARGS+=(-S "$dir/res"); fi
    # an AAR with a non-empty R.txt has code that reads <its package>.R at run time
    if [ -s "$dir/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

# 3. assets: src/main/assets plus the fonts the code loads, copies of fonts this machine has
# (Debian's fonts-dejavu-core) under the names the code asks for
FONTS=${FONTS_DIR:-/usr/share/fonts/truetype/dejavu}
rm -rf "$W/assets"; mkdir -p "$W/assets/fonts"
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$W/assets/"; fi
for pair in Gilroy-Regular.otf:DejaVuSans.ttf Gilroy-Medium.otf:DejaVuSansCondensed.ttf Gilroy-Bold.otf:DejaVuSans-Bold.ttf \
            Georgia.ttf:DejaVuSerif.ttf Roboto-Regular.ttf:DejaVuSans.ttf RobotoSlab-Regular.ttf:DejaVuSerifCondensed.ttf \
            NotoSerif-Regular.ttf:DejaVuSerif.ttf; do
  cp "$FONTS/${pair#*:}" "$W/assets/fonts/${pair%%:*}"
done

# 4. aapt: the app's res first (the first -S wins), then the AARs' res in dependency order
ASSETS=(-A "$W/assets")
PKGS+=(com.zentato)  # the tag-input views in src/main/java/com/zentato read their own R
EXTRA_PACKAGES=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  --extra-packages "$EXTRA_PACKAGES" \
  -J "$OUT/generated-sources/aapt" \
  -F "$W/resources.ap_"
