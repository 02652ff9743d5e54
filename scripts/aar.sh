#!/usr/bin/env bash
# Run by Maven in process-sources: unpacks the AARs in target/aar, puts their classes into
# target/classes, and compiles the app's and the AARs' resources with Debian's aapt into
# target/res.apk (loaded by Robolectric) and the library packages' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; rm -rf $t/aarx $t/r; mkdir -p $t/aarx $t/r $t/classes
res=(); pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aarx/$(basename "$aar" .aar); mkdir -p "$d"; (cd "$d" && jar xf "../../../$aar")
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../../$d/classes.jar")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither lStar nor <id name=…> in values.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e /lStar/d -e 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/res.apk
# The app's own R.java is hand-written in src; only the library R classes are compiled here.
rm -f $t/r/site/galsabex/boundarynotes/R.java
find $t/r -name R.java > $t/r/sources
javac -nowarn -d $t/classes @$t/r/sources
