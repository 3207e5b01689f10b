#!/usr/bin/env bash
# Links the resources with Debian's aapt and makes the R classes; unpacks the AARs' classes
# and the viewpagerindicator apklib (its support-library imports rewritten to androidx).
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/vpi/com/viewpagerindicator $T/test-classes/com/android/tools
RES=""
for a in $T/aar/*.aar $T/aar/*.apklib; do [ -d ${a%.*} ] || { mkdir -p ${a%.*}; unzip -o -q $a -d ${a%.*}; }; done
for d in $T/aar/*/; do d=${d%/}
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -o -q ../../$d/classes.jar -x 'META-INF/*')
  [ -d $d/res ] && RES="$RES -S $d/res"
done
V=$(ls -d $T/aar/library-*/ | head -1)
for f in TitlePageIndicator PageIndicator; do
  sed -e 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/g' \
      -e 's/android\.support\.v4\.view\.PagerAdapter/androidx.viewpager.widget.PagerAdapter/g' \
      -e 's/android\.support\.v4\.view\./androidx.core.view./g' \
      $V/src/com/viewpagerindicator/$f.java > $T/generated-sources/vpi/com/viewpagerindicator/$f.java
done
PKGS=$(for d in $T/aar/*/; do [ -f $d/R.txt ] && grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --custom-package com.zennoria.soccer \
  --extra-packages $PKGS:com.viewpagerindicator -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zennoria.soccer
P
