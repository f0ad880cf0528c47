#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path
# (target/classes) and compiles the app's resources with theirs through Debian's aapt into
# target/generated-sources/r (R classes) and target/resources.ap_ (read by Robolectric).
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/generated-sources/r"

# Resource order: left wins, so a library comes before the libraries it depends on.
ORDER="materialdrawer materialize iconics-core fastadapter itemanimators google-material-typeface
  roundedimageview ckchangelog design appcompat-v7 recyclerview-v7 transition
  support-vector-drawable animated-vector-drawable support-v4 support-fragment support-core-ui
  support-media-compat support-core-utils support-compat"
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$T/aar/$name"
  case "$name" in
    monitor|espresso-idling-resource) continue ;; # test-only: surefire takes their classes.jar
  esac
  for jar in "$T/aar/$name"/classes.jar "$T/aar/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$T/classes"
  done
  [ -d "$T/aar/$name/assets" ] && cp -r "$T/aar/$name/assets/." "$T/assets/"
  case " $ORDER " in *" $name "*) ;; *) ORDER="$ORDER $name" ;; esac
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

RES=() PKGS=()
for name in $ORDER; do
  dir="$T/aar/$name"
  [ -d "$dir" ] || continue
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
