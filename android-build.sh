#!/usr/bin/env bash
# The Android part of the Maven build (called by pom.xml in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, links the app's resources with
# theirs through Debian's aapt, checks that the app's R.java agrees with aapt, puts the AARs' classes on
# the class paths, tells Robolectric where the linked resources are, and makes the backend stand-in's
# certificate (stubs/).
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar/unpacked" "$t/generated-sources/aapt"
mkdir -p "$t/aar/unpacked" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # $1 = folder of AARs, $2 = class folder
  for aar in "$t/aar/$1"/*.aar; do
    d="$t/aar/unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

# aapt 1 rejects <id name="x"/> and a format on a redeclared android: attr
find "$t/aar/unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +

res=(-S src/main/res)
pkgs=()
for d in "$t"/aar/unpacked/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" "${res[@]}" \
  --extra-packages "$extra" -m -J "$t/generated-sources/aapt" -F "$t/resources.ap_"

# The app's own R is src/main/java/com/welvarel/app/R.java: each of its entries that has a resource
# must hold the id that aapt gave it.
entries() { # prints "class.name decimal" for each int field of an R.java
  local cls="" line
  while IFS= read -r line; do
    if [[ $line =~ class[[:space:]]+([A-Za-z_0-9]+)[[:space:]]*\{ ]]; then cls=${BASH_REMATCH[1]}
    elif [[ $line =~ int[[:space:]]+([A-Za-z_0-9]+)[[:space:]]*=[[:space:]]*(0x[0-9a-fA-F]+|[0-9]+)\; ]]; then
      echo "$cls.${BASH_REMATCH[1]} $((BASH_REMATCH[2]))"
    fi
  done < "$1"
}
aapt_r="$t/generated-sources/aapt/com/welvarel/app/R.java"
declare -A linked
while read -r k v; do linked[$k]=$v; done < <(entries "$aapt_r")
bad=0
while read -r k v; do
  if [ -n "${linked[$k]:-}" ] && [ "${linked[$k]}" != "$v" ]; then
    echo "R.java: $k is $v, aapt gave ${linked[$k]}" >&2; bad=1
  fi
done < <(entries src/main/java/com/welvarel/app/R.java)
[ "$bad" = 0 ] || exit 1
rm "$aapt_r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welvarel.app
EOF

# The backend stand-in's self-signed certificate and the trust store that the JVM is given
if [ ! -f "$t/stub-truststore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-portal.example \
    -ext SAN=dns:app-portal.example,dns:backend.example -storetype PKCS12 \
    -keystore "$t/stub-keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$t/stub-keystore.p12" -storepass changeit -file "$t/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$t/stub.cer" -storetype PKCS12 \
    -keystore "$t/stub-truststore.p12" -storepass changeit
fi
