#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, phase validate) with the path of every AAR that the project
# depends on: unpacks each one, puts its classes in target/classes, and runs aapt over
# src/main/res and the AARs' res/ to make R.java (compiled into target/classes) and target/app.apk.
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=(-S src/main/res)
pkgs=()
for a in "$@"; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  [ -f "$d/res/values/values.xml" ] || continue
  # Debian's aapt (Android 10) reads neither <id .../> nor android:lStar (API 31).
  sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' \
    "$d"/res/values/values.xml
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.apk
javac -nowarn -d target/classes $(find target/r -name '*.java')
