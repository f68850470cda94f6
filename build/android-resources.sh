#!/usr/bin/env bash
# Runs in generate-sources (pom.xml). Unpacks the aar dependencies that Maven copied to
# target/aars into target/classes, links their resources and the app's with aapt2 into
# target/resources.ap_ and their R classes, and makes the TLS key of the portal stand-in (stubs/).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aapt $t/generated-sources/aapt $t/portal.p12
mkdir -p $t/aar $t/aapt $t/classes $t/generated-sources/aapt
zips=(); packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d $t/classes; done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/aapt/$name.zip"
    zips+=("$t/aapt/$name.zip")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
  fi
done
aapt2 compile --dir src/main/res -o $t/aapt/app.zip
# The app comes last, as an overlay, so that its values win over the libraries'.
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --min-sdk-version 26 --target-sdk-version 34 \
  "${zips[@]}" -R $t/aapt/app.zip --auto-add-overlay --java $t/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --non-final-ids
# The tracked R classes stay; res/values/public.xml gives their resources the same values.
rm $t/generated-sources/aapt/fun/braronix/app/R.java $t/generated-sources/aapt/androidx/lifecycle/runtime/R.java
keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=uc.portal.example \
  -ext SAN=dns:uc.portal.example -storetype PKCS12 -keystore $t/portal.p12 -storepass changeit -keypass changeit
