#!/usr/bin/env bash
# Build step that Maven runs at generate-sources, from the project's root.
# Unpacks the AndroidX AARs that maven-dependency-plugin copied to target/aar/{main,test}
# (classes into target/classes or target/test-classes), then links the app's resources and
# assets with the runtime AARs' resources into target/evmemex.ap_ with Debian's aapt.
# The AARs' R classes go to target/generated-sources/r; the app keeps its committed R.java.
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res=()
pkgs=()
for scope in main test; do
  out=$T/classes
  if [ "$scope" = test ]; then out=$T/test-classes; fi
  for aar in "$T/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    if [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ]; then continue; fi
    x=$T/aar/x/$name
    mkdir -p "$x"
    (cd "$x" && jar xf "$aar")
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
    if [ "$scope" = main ] && [ -d "$x/res" ]; then
      # aapt1 reads no short <id name="x"/> items, which aapt2 writes into some AARs.
      find "$x/res" -path '*values*' -name '*.xml' \
        -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$x/res")
      if [ -s "$x/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/evmemex.ap_"
# The committed src/main/java/app/evmemex/R.java is the app's R, pinned by res/values/public.xml.
rm -f "$T/generated-sources/r/app/evmemex/R.java"
