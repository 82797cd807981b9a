#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks each AAR once under target/aar, in a folder that mirrors
# its repository path, puts its jars into target/classes, then links the app's resources with the
# AARs' through Debian's aapt into target/resources.ap_ and the R classes.
# Args: target dir, framework-res.apk, then the AAR files.
set -e
OUT=$1; FRAMEWORK=$2; shift 2
res=(); pkgs=()
for aar in "$@"; do
  dir="$OUT/aar${aar%.aar}"
  if [ ! -d "$dir" ]; then
    rm -rf "$dir~"; mkdir -p "$dir~"
    (cd "$dir~" && jar xf "$aar")
    mv "$dir~" "$dir"
  fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$OUT/classes"; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p src/main/assets "$OUT/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
