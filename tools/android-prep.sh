#!/usr/bin/env bash
# tools/android-prep.sh BASEDIR BUILD_DIR FRAMEWORK
# Env: AAPT (default aapt), EXTRA_R_PACKAGES (colon-separated packages of the app's own that also need an R).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every AAR that
# Maven resolved (transitively) into BUILD_DIR/aar-files/{main,test} and unpacked android-all 14's
# AndroidManifest.xml + resources.arsc into FRAMEWORK (a directory is accepted by aapt -I).
#  1. explodes each AAR into BUILD_DIR/aar/NAME (test AARs: BUILD_DIR/aar-test/NAME) and rewrites the
#     aapt2-only <id name=".."/> into <item type="id" name=".."/> for aapt v1;
#  2. unzips each AAR's classes.jar and libs/*.jar into BUILD_DIR/classes (test AARs: BUILD_DIR/test-classes),
#     directories that Maven already puts on the compile and test class paths;
#  3. runs aapt v1 once: R.java for the app and for every AAR package with a non-empty R.txt
#     (--extra-packages, same ids), plus BUILD_DIR/app.ap_, the binary resources Robolectric loads.
set -euo pipefail
BASE=${1:?basedir}; T=${2:?build directory}; FW=${3:?framework dir or apk for aapt -I}
AAPT=${AAPT:-aapt}
cd "$BASE"
command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found (apt-get install aapt)" >&2; exit 1; }

extract() { # zip dest-dir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi
}

RES=(-S src/main/res)   # first -S wins: app resources override library ones
PKGS=()
explode() { # aar-files-dir explode-dir classes-dir collect-res(yes/no)
  local f d j pkg
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; extract "$(realpath "$f")" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$(realpath "$j")" "$3"; fi
    done
    [ "$4" = yes ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
      # aapt v1 wants an id declared (@+id) where a layout refers to one defined further down
      { grep -rlZ '"@id/' "$d"/res/layout* 2>/dev/null || true; } | xargs -0r sed -i 's#"@id/#"@+id/#g'
      # aapt v1 takes a format on a framework attr inside a styleable for a second definition
      { grep -rlZ 'format="[^"]*" name="android:' "$d/res" || true; } | xargs -0r sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"/>#<attr name="\1"/>#g'
      RES+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      PKGS+=("$pkg")
    fi
  done
}
mkdir -p "$T/classes" "$T/test-classes"
explode "$T/aar-files/main" "$T/aar" "$T/classes" yes
explode "$T/aar-files/test" "$T/aar-test" "$T/test-classes" no
rm -f "$T/classes/module-info.class" "$T/test-classes/module-info.class"  # would turn the app into a named module

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
if [ -n "${EXTRA_R_PACKAGES:-}" ]; then IFS=: read -r -a more <<< "$EXTRA_R_PACKAGES"; PKGS+=("${more[@]}"); fi
EXTRA=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$FW" -J "$T/generated-sources/r" "${EXTRA[@]}" -F "$T/app.ap_"
echo "android-prep: $(ls "$T/aar-files/main" | wc -l) main + $(ls "$T/aar-files/test" | wc -l) test AARs," \
     "$(( ${#RES[@]} / 2 )) res dirs, R.java for the app + ${#PKGS[@]} library packages"
