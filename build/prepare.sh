#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and makes the R classes and the resource
# APK with one aapt call over the app's and the libraries' resources (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-unpacked
res_args=()
packages=(com.zalnolin.mobl com.zalnolin.fmslib com.zalnolin.jreader org.zalvatec.abstractionmodule
  org.zalvatec.component.authlib org.zalvatec.component.contacts org.zalvatec.component.eddcalculator
  org.zalvatec.component.immunizations org.zalvatec.component.indicateddeliveries
  org.zalvatec.component.vreader org.zalvatec.component.weblist)
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    rm -rf $T/classes/META-INF
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
