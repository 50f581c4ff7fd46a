#!/usr/bin/env bash
# Links the app's resources with those of its libraries through Debian's aapt (v1, against API 29):
# R.java for the app and every library package into target/generated-sources/r, and the resource
# apk that Robolectric reads. The libraries' res are fixed up on copies, as aapt v1 wants them.
set -e
cd "$(dirname "$0")"
out=target/aapt
rm -rf $out target/generated-sources/r && mkdir -p $out target/generated-sources/r
# react-native-bootsplash from npm; its values-v30/-v31 use attributes newer than API 29.
cp -r ../node_modules/react-native-bootsplash/android/src/main/res $out/rnbootsplash
rm -rf $out/rnbootsplash/values-v3? $out/rnbootsplash/values/public.xml
args=(-S $out/rnbootsplash) packages=com.zoontek.rnbootsplash
for lib in ../libs/target/aars/*/; do
  [ -d $lib/res ] || continue
  name=$(basename $lib)
  cp -r $lib/res $out/$name
  args+=(-S $out/$name)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $lib/AndroidManifest.xml)
done
# <id name=".."/> is not read by aapt v1; android:lStar (API 31) becomes a local attribute of the
# same field name.
sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' \
  -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' $out/*/values/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages \
  -J target/generated-sources/r -F $out/resources.ap_
