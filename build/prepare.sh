#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes the R
# classes from src/main/res and the AARs' res with Debian's aapt, and makes the stand-in server's
# certificate and trust store (stubs/).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
work=$target/aar
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 refuses some forms that aapt2 wrote into the AARs: rewrite each to what aapt2 makes of it.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
      find "$dir/res" -name '*.xml' -path '*layout*' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
    fi
  fi
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -q -o "$jar" -x 'META-INF/*' 2>/dev/null || true)
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Other packages whose R the code imports.
packages+=(com.brivatia.scanqr com.brivatia.commonui com.brivatia.basevpn com.brivatia.auth com.mobile.auth com.zhouyou.http)
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/app.ap_"
# The app's own Manifest class (src/main/java) stands; aapt's, for the permission it declares, goes.
rm -f "$gen/com/brivatia/pgymanager/Manifest.java"

# The stand-in server's key pair, with each of the code's host names, and a trust store holding it.
if [ ! -f "$target/stub-server.jks" ] || [ "$base/stubs/hosts" -nt "$target/stub-server.jks" ]; then
  rm -f "$target/stub-server-key.jks" "$target/stub-server.jks" "$target/stub-server.crt"
  san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++?",":""), $2}' "$base/stubs/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "SAN=$san" -keystore "$target/stub-server-key.jks" -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$target/stub-server-key.jks" -storepass changeit -file "$target/stub-server.crt"
  keytool -importcert -alias stub -file "$target/stub-server.crt" -keystore "$target/stub-server.jks" -storepass changeit -noprompt
fi
