#!/usr/bin/env bash
# Starts the stand-ins on this machine: the API server (api_server.py, port 18080), the MQTT broker
# (Debian's mosquitto: plain on 1883, TLS on 8883 with mqtt/server.crt) and the devices that are
# online in seed.json (each answers Online with Delivered on its topic). Then it runs the given
# command, stops them all and exits with the command's status.
# Usage: stubs/stand-ins.sh mvn -q test
stubs=$(cd "$(dirname "$0")" && pwd)
run=$(mktemp -d)
chmod 755 "$run"
cp "$stubs"/mqtt/server.* "$run"
chmod 644 "$run"/*
cd "$run"
mosquitto_passwd -b -c passwd easmart easmart-password 2>/dev/null
mosquitto_passwd -b passwd easmart-secure easmart-secure-password
chmod 644 passwd
cat > mosquitto.conf <<CONF
allow_anonymous false
password_file passwd
set_tcp_nodelay true
listener 1883 127.0.0.1
listener 8883 127.0.0.1
certfile server.crt
keyfile server.key
CONF
mosquitto -c mosquitto.conf > broker.log 2>&1 &
broker=$!
python3 "$stubs/api_server.py" 18080 > api.log 2>&1 &
api=$!
mqtt="-h localhost -u easmart -P easmart-password"
until mosquitto_pub $mqtt -t ready -m ready 2>/dev/null; do sleep 0.1; done
until (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; do sleep 0.1; done
topics=$(python3 -c 'import json, sys
print(" ".join("-t easmart/" + d["deviceKey"] for d in json.load(open(sys.argv[1]))["devices"] if d["online"]))' "$stubs/seed.json")
setsid bash -c "mosquitto_sub $mqtt -q 2 -v $topics | while read -r topic message; do
  echo \"\$topic \$message\"
  [ \"\$message\" = Online ] && mosquitto_pub $mqtt -q 2 -t \"\$topic\" -m Delivered
done" > device.log 2>&1 &
device=$!
sleep 0.5
trap 'kill $broker $api; kill -- -$device; cd /; rm -rf "$run"' EXIT
cd - > /dev/null
"$@"
