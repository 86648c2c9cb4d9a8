#!/bin/sh
# Builds the app and runs its tests; arguments go on to `mvn test`.
set -e
cd "$(dirname "$0")"
npm i --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
res="-S $cap/res" packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir" && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $dir/res" packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
mkdir -p target/generated
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated -F target/app.apk --extra-packages $packages
mvn -B test "$@"
