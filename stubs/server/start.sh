#!/bin/sh
# Starts the stand-in server (StubServer.java) with the launcher's JNLP descriptor and jars, signed
# now with a throwaway self-signed key: the JNLP client grants all-permissions only to signed jars.
# Run from the project's root after `mvn package`: stubs/server/start.sh <root> <port>
set -e
work=$(mktemp -d)
mkdir "$work/launcher"
cp target/JMeterScriptStart.jar target/dependency/commons-io.jar src/main/jnlp/JMeterScriptStart.jnlp "$work/launcher"
keytool -genkeypair -keystore "$work/throwaway.p12" -storepass throwaway -alias launcher -keyalg RSA -dname CN=launcher -validity 2 >/dev/null 2>&1
for jar in "$work"/launcher/*.jar; do
	jarsigner -keystore "$work/throwaway.p12" -storepass throwaway "$jar" launcher >/dev/null
done
exec java "$(dirname "$0")/StubServer.java" "$1" "$2" "$work/launcher"
