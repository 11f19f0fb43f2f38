#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:build-classpath
# has written the paths of all AARs of the test class path, ':'-separated, to $TARGET/aars.txt.
#  1. installs Debian's aapt (v1), android-framework-res (API 29), unzip, apertium and tesseract if missing
#  2. unpacks each AAR to $TARGET/aar/<name>/ and its classes.jar (+ libs/*.jar) into $TARGET/classes
#  3. runs aapt: R.java for the app + every library package, and the binary resources apk
#     target/app-resources.ap_ that src/test/resources/com/android/tools/test_config.properties
#     hands to Robolectric
set -eu
BASEDIR=$1
TARGET=$2
FW=/usr/share/android-framework-res/framework-res.apk

# apertium (English-Spanish) and tesseract (English) are what the ML Kit stand-ins hand on to
if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 || [ ! -f "$FW" ] \
  || [ ! -f /usr/share/apertium/modes/eng-spa.mode ] || ! command -v tesseract >/dev/null 2>&1 \
  || [ -z "$(ls /usr/share/tesseract-ocr/*/tessdata/eng.traineddata 2>/dev/null)" ]; then
  SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO=sudo
  echo "[android-res] apt-get install aapt android-framework-res unzip apertium-en-es tesseract-ocr-eng"
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends aapt android-framework-res unzip \
    apertium apertium-en-es tesseract-ocr tesseract-ocr-eng
fi

rm -rf "$TARGET/aar"
mkdir -p "$TARGET/aar" "$TARGET/classes"
RES_ARGS=""
PACKAGES=""
i=0
for aar in $(tr ':' ' ' < "$TARGET/aars.txt"); do
  i=$((i + 1))
  dir="$TARGET/aar/$i-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  # AAR classes go straight into target/classes: that is on the class path of kotlinc, javac and
  # surefire without any configuration (Maven never puts an .aar on a class path)
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -d "$TARGET/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null
    fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 dialect: <id name=".."/> -> <item type="id" ../>; no format= on android: attrs in styleables
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    RES_ARGS="$RES_ARGS -S $dir/res"
  fi
  # libraries whose code reads its own R (non-empty R.txt) need an R class in their package
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    PACKAGES="$PACKAGES:$pkg"
  fi
done

GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -I "$FW" \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" $RES_ARGS \
  --extra-packages "${PACKAGES#:}" \
  -J "$GEN" \
  -F "$TARGET/app-resources.ap_"
