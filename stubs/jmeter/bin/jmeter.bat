#!/bin/sh
# Stand-in for JMeter's start script (JMeter is a host program, not rebuilt here). Records the
# arguments it got and the test plan's name from the -t file in ../jmeter.log; exits 1 when
# that file is missing.
log="$(dirname "$0")/../jmeter.log"
echo "args: $*" >> "$log"
if [ "$1" != "-t" ] || [ ! -f "$2" ]; then
	echo "no test plan file: $2" >> "$log"
	exit 1
fi
echo "test plan: $(sed -n 's/.*<TestPlan [^>]*testname="\([^"]*\)".*/\1/p' "$2" | head -n 1)" >> "$log"
