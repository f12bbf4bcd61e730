#!/usr/bin/env bash
# Builds the SkyWeather suite jar and opens it in MicroEmulator's window, with the weather
# stand-in of stubs/ as the emulator's HTTP proxy on 127.0.0.1:$PORT (8089 unless set).
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8089}"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
java stubs/WeatherServer.java "$port" &
stub=$!
trap 'kill $stub' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/emulator.classpath)" \
    org.microemu.app.Main target/skyweather.jar
