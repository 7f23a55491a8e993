# Starts test servers on loopback, then the tests
d=$PWD/target/srv;mkdir -p $d/ftp $d/s3/bkt;trap 'kill `jobs -p`' EXIT
/usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 21210 -w -d $d/ftp -u u -P p&
mvn -q dependency:copy -Dartifact=org.gaul:s3proxy:2.7.0:jar:jar-with-dependencies -DoutputDirectory=$d
java -D{s3proxy.{endpoint=http://127.0.0.1:21212,authorization=aws-v4,identity=k,credential=s},jclouds.{provider=filesystem,filesystem.basedir=$d/s3}} -jar $d/s3proxy* --properties /dev/null&
until curl -s 127.0.0.1:21212;do sleep 1;done;mvn test
