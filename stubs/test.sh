# Starts the test servers on loopback: pyftpdlib, nginx_upload.py and s3proxy; then builds and runs the tests
cd `dirname $0`/..;d=$PWD/target/srv;mkdir -p $d/ftp $d/http $d/s3/bkt;trap 'kill `jobs -p`' EXIT
/usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 21210 -w -d $d/ftp -u u -P p 2>/dev/null&
python3 stubs/nginx_upload.py 21211 $d/http 2>/dev/null&
mvn -q dependency:copy -Dartifact=org.gaul:s3proxy:2.7.0:jar:jar-with-dependencies -DoutputDirectory=$d
java -D{s3proxy.{endpoint=http://127.0.0.1:21212,authorization=aws-v4,identity=k,credential=s},jclouds.{provider=filesystem,filesystem.basedir=$d/s3}} -jar $d/s3proxy* --properties /dev/null >/dev/null&
until curl -s 127.0.0.1:21212;do sleep 1;done;mvn test
