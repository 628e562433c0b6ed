#!/bin/sh
# First build step. Maven puts no AAR on a class path, so this fetches each AAR that pom.xml takes
# as a system-scoped dependency and unpacks its classes.jar to lib/NAME.jar, where pom.xml points.
set -e
cd "$(dirname "$0")"
mkdir -p lib/aar
for a in com.google.android.play:app-update:2.1.0 com.google.android.play:core-common:2.0.3 \
    com.google.android.gms:play-services-tasks:18.0.2 com.google.android.gms:play-services-basement:18.1.0 \
    androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 androidx.activity:activity:1.9.3 \
    androidx.test:monitor:1.8.0; do
  n=$(echo "$a" | cut -d: -f2)
  [ -f "lib/$n.jar" ] && continue
  mvn -q -B dependency:copy -Dartifact="$a:aar" -DoutputDirectory=lib/aar -Dmdep.stripVersion=true
  (cd lib && jar xf "aar/$n.aar" classes.jar && mv classes.jar "$n.jar")
done
