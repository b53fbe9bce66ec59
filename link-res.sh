# Links src/main/res with R.java's ids; unpacks the androidx.test:monitor AAR ($1).
set -e
mkdir -p target/res
awk '/class [a-z]+ /{t=$5} /static int/{sub(/;/,""); n=$4; if (t=="style") gsub(/_/,".",n);
    print "com.calvitor.pixelhidkeyboard:" t "/" n " = " $6}' src/main/java/com/calvitor/pixelhidkeyboard/R.java >target/res/ids
aapt2 compile --dir src/main/res -o target/res/res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --stable-ids target/res/ids -o target/res/app.ap_ target/res/res.zip
unzip -oq "$1" classes.jar -d target/res
