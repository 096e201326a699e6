#!/bin/sh
# Unpacks target/aar; aapt makes R and the resource apk for Robolectric.
set -e
t=target; rm -rf $t/classes $t/x $t/gen; mkdir -p $t/classes $t/gen $t/x
res=; pk=
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt v1 with the API 29 framework: no <id>, no format on android: attrs, no android:lStar.
find $t/x -path '*/res/values*' -name '*.xml' | xargs sed -i -e 's/<id /<item type="id" /g' \
  -e 's/format="[^"]*" name="android:/name="android:/g' -e 's/name="android:lStar"/name="android_lStar" format="float"/g'
aapt package -f -m --auto-add-overlay -J $t/gen -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages ${pk#:} -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
