#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the classes of the AARs that
# maven-dependency-plugin copied to target/aars into target/classes, then has Debian's aapt
# compile src/main/res with the support libraries' res into R.java and target/resources.ap_.
set -eu
cd "$(dirname "$0")/.."
out=target/aars/unpacked
mkdir -p "$out" target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx resources clash with the support library's: only their classes are used
  if [ -d "$dir/res" ] && [ -n "$pkg" ] && [[ $pkg != androidx.* ]]; then
    res+=(-S "$dir/res"); pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" -F target/resources.ap_
