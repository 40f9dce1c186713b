#!/usr/bin/env bash
# Install step: the step2_* jobs load sqlite4java's native library from /usr/lib64/.
# It exists for x86_64 only; on other machines (Arm) there is nothing to install and the
# extractData test is skipped.
set -euo pipefail
if [ "$(uname -m)" = "x86_64" ]; then
	mvn -B -q dependency:copy -Dartifact=com.almworks.sqlite4java:libsqlite4java-linux-amd64:1.0.392:so \
		-DoutputDirectory=/tmp/sqlite4java-native
	mkdir -p /usr/lib64
	cp /tmp/sqlite4java-native/libsqlite4java-linux-amd64-1.0.392.so /usr/lib64/libsqlite4java-linux-amd64.so
else
	echo "no sqlite4java native library for $(uname -m): the extractData test will be skipped"
fi
