#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) with target/ as $1. Maven cannot resolve the androidx graph
# (exact ranges, AARs named as jars), so android.deps holds its flat closure (group:artifact:version:
# type:scope), fetched here through a generated POM without transitive dependencies. The classes of
# each artifact go into target/classes (test-only ones into target/test-classes); aapt links the app's
# and the libraries' resources and writes their R classes; test_config.properties shows Robolectric
# the manifest and resources. Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
T=$(cd "$1" && pwd); B=$(dirname "$T"); A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A"; mkdir -p "$A/gen" "$T/classes" "$T/test-classes/com/android/tools"
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>d</groupId><artifactId>d</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><scope>${s:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$B/android.deps"
  echo '</dependencies></project>'; } > "$A/pom.xml"
mvn -B -q -f "$A/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$A/lib"

RES=(); declare -A SCOPE=()
for scope in compile test; do
  [ "$scope" = compile ] && out=$T/classes || out=$T/test-classes
  for f in "$A/lib/$scope"/*; do
    [ -e "$f" ] || continue
    if [[ $f == *.jar ]]; then unzip -q -o "$f" -d "$out"; continue; fi
    d=$A/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -z "${SCOPE[$pkg]:-}" ] && SCOPE[$pkg]=$scope
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 links against API 29, without android:lStar, and knows no <id name="x"/> shorthand
      { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'
      { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g'
      RES+=(-S "$d/res")
    fi
  done
  rm -f "$out/META-INF/MANIFEST.MF" "$out/module-info.class"
done

# ui-test's createAndroidComposeRule wants ComponentActivity in the manifest too
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  "$B/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$A/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$B/src/main/res" "${RES[@]}" --extra-packages "$(IFS=:; echo "${!SCOPE[*]}")" -m -J "$A/gen" -F "$A/resources.ap_"

# The app's own R.java is kept as given (res/values/public.xml pins its ids), so only the libraries'
# R classes are compiled; androidx.core reads ColorStateListItem_android_lStar, an alias of _lStar here.
MAIN=(); TEST=()
for pkg in "${!SCOPE[@]}"; do
  r=$A/gen/${pkg//.//}/R.java
  sed -i -E 's/^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\3;/' "$r"
  if [ "${SCOPE[$pkg]}" = compile ]; then MAIN+=("$r"); else TEST+=("$r"); fi
done
javac -nowarn -encoding UTF-8 -d "$T/classes" "${MAIN[@]}"
[ ${#TEST[@]} -eq 0 ] || javac -nowarn -encoding UTF-8 -d "$T/test-classes" "${TEST[@]}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=store.tastyplay.invoicedesk\n' \
  "$A/AndroidManifest.xml" "$A/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
