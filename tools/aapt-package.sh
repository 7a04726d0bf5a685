#!/usr/bin/env bash
# Android resource/AAR preparation for a plain-Maven build.
#  1. unzip every AAR copied by maven-dependency-plugin (main: $AAR_FILES_MAIN, test-only: $AAR_FILES_TEST)
#     into $AAR_DIR/<aar-name>/
#  2. extract each AAR's classes.jar (+ libs/*.jar) into $CLASSES_DIR (main) or $TEST_CLASSES_DIR (test-only)
#  3. run aapt (v1) once over app res + all main AAR res dirs:
#       R.java for the app package and every AAR package that has resources (--extra-packages) -> $R_DIR
#       binary resource apk (resources.arsc + compiled xml + manifest + $APP_ASSETS) -> $RES_APK  (read by Robolectric)
set -euo pipefail
: "${AAPT:=aapt}"

extract_classes() { # $1 = unpacked aar dir, $2 = destination classes dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || unzip -qo "$jar" -d "$2"
  done
}

mkdir -p "$AAR_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$R_DIR" "$(dirname "$RES_APK")"

lib_res=()
pkgs=()
for aar in "$AAR_FILES_MAIN"/*.aar; do
  [ -f "$aar" ] || continue
  d="$AAR_DIR/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  extract_classes "$d" "$CLASSES_DIR"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not understand the <id name="x"/> shorthand that newer AARs use
    find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    lib_res+=(-S "$d/res")
  fi
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then
    pkgs+=("$pkg")
  fi
done

if [ -d "${AAR_FILES_TEST:-}" ]; then
  for aar in "$AAR_FILES_TEST"/*.aar; do
    [ -f "$aar" ] || continue
    # copy-test-aars also copies the main AARs; only handle the test-only ones here
    [ -f "$AAR_FILES_MAIN/$(basename "$aar")" ] && continue
    d="$AAR_DIR/test/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    extract_classes "$d" "$TEST_CLASSES_DIR"
  done
fi

extra=$(IFS=:; echo "${pkgs[*]}")
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${lib_res[@]}" \
  -A "$APP_ASSETS" \
  -J "$R_DIR" \
  -F "$RES_APK" \
  --extra-packages "$extra"
