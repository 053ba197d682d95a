// Runs inside Maven (gmavenplus-plugin, phase initialize).
// 1. Unpacks every AAR dependency into target/aars/<g>_<a>-<v>/.
// 2. Points each AAR artifact at its classes.jar and marks it "added to classpath",
//    so kotlin-maven-plugin, maven-compiler-plugin and surefire see AAR classes
//    (scope is respected: test-scoped AARs land on the test classpath only).
// 3. Runs aapt (v1) over app res + all AAR res -> target/resources.ap_ and
//    R.java for every library package (target/generated-sources/r).
// 4. Writes com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.DefaultArtifact
import java.util.zip.ZipFile

def p = project.properties
File base = project.basedir
File target = new File(project.build.directory)
File aarsDir = new File(target, 'aars')
File genDir = new File(target, 'generated-sources/r')
File apk = new File(target, 'resources.ap_')
File manifest = new File(base, p['android.manifest'] ?: 'src/main/AndroidManifest.xml')
File appRes = new File(base, p['android.res'] ?: 'src/main/res')
String appPackage = p['android.package'] ?: 'com.calbera.app'
String aapt = p['aapt.executable'] ?: 'aapt'
String frameworkApk = p['aapt.framework'] ?: '/usr/share/android-framework-res/framework-res.apk'

def unzip = { File zip, File dest ->
    File stamp = new File(dest, '.unpacked')
    if (stamp.exists() && stamp.lastModified() >= zip.lastModified()) return
    dest.deleteDir(); dest.mkdirs()
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) throw new IllegalStateException("bad zip entry ${e.name}")
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                zf.getInputStream(e).withCloseable { is -> out.withOutputStream { os -> os << is } }
            }
        }
    }
    stamp.text = zip.path
}

def handler = new DefaultArtifactHandler('aar')
handler.extension = 'aar'
handler.language = 'java'
handler.addedToClasspath = true

def libs = []
def extraArtifacts = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarsDir, "${a.groupId}_${a.artifactId}-${a.version}")
    if (a.file.name.endsWith('.aar')) unzip(a.file, dir)
    File classes = new File(dir, 'classes.jar')
    a.artifactHandler = handler
    a.file = classes
    // AARs may carry extra jars in libs/
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name, a.version, a.scope, 'jar', null, handler)
        x.file = j
        extraArtifacts << x
    }
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
    libs << [artifact: a, dir: dir, pkg: pkg]
}
if (extraArtifacts) project.artifacts.addAll(extraArtifacts)
log.info("android.groovy: ${libs.size()} AARs wired onto the class path")

// ---- Manifest for aapt and Robolectric: app manifest + activities of test-scoped AARs ----
// (Robolectric reads the compiled manifest inside the resource apk.)
File testManifest = new File(target, 'test-manifest/AndroidManifest.xml')
testManifest.parentFile.mkdirs()
// add activities declared by test-scoped AARs (e.g. ui-test-manifest's ComponentActivity)
def testActs = libs.findAll { it.artifact.scope == 'test' }.collectMany { l ->
    def t = new File(l.dir, 'AndroidManifest.xml').text
    (t =~ /(?s)<activity\b[^>]*?\/>|<activity\b[^>]*[^\/]>.*?<\/activity>/).collect { it }
}
String mtext = manifest.text
if (testActs) mtext = mtext.replaceFirst(/<\/application>/, java.util.regex.Matcher.quoteReplacement(testActs.join('\n') + '\n</application>'))
testManifest.text = mtext
// ---- aapt ----
// aapt v1 lacks some aapt2 syntax used in AARs: stage a rewritten copy of each AAR's res/.
File stageDir = new File(target, 'res-staging')
def stage = { File src, File dest ->
    File stamp = new File(dest.parentFile, dest.name + '.staged')
    if (stamp.exists() && stamp.lastModified() >= src.lastModified()) return dest
    dest.deleteDir()
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        File o = new File(dest, src.toPath().relativize(f.toPath()).toString())
        o.parentFile.mkdirs()
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
            String t = f.getText('UTF-8')
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            o.setText(t, 'UTF-8')
        } else {
            o.bytes = f.bytes
        }
    }
    stamp.text = src.path
    dest
}
def resDirs = [appRes] + libs.collect { l -> [l, new File(l.dir, 'res')] }
        .findAll { it[1].isDirectory() && it[1].list().length > 0 }
        .collect { stage(it[1], new File(stageDir, it[0].dir.name)) }
def pkgs = libs.collect { it.pkg }.findAll { it && it != appPackage }.unique()

def run = { List<String> c, File log ->
    def pr = new ProcessBuilder(c).redirectErrorStream(true).start()
    String o = pr.inputStream.text
    int r = pr.waitFor()
    if (log != null) log.text = c.join(' \\\n  ') + '\n----\n' + o
    [r, o]
}

// Debian's framework-res.apk is API 29; AARs use newer android: attributes (e.g. android:lStar, API 31).
// aapt v1 cannot read android-all 15's resources.arsc, so build a tiny "android" package holding the
// missing attributes with their real IDs (read from android.R$attr in android-all) and include it first.
def fwAttrs = [] as Set
run([aapt, 'dump', 'resources', frameworkApk], null)[1].eachLine { l ->
    def m = (l =~ /spec resource 0x[0-9a-f]+ android:attr\/(\w+)/); if (m.find()) fwAttrs << m.group(1)
}
def used = [] as Set
resDirs.each { d -> d.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (!f.name.endsWith('.xml')) return
    String t = f.getText('UTF-8')
    (t =~ /name="android:(\w+)"/).each { used << it[1] }
    (t =~ /\sandroid:(\w+)\s*=/).each { used << it[1] }
} }
(manifest.text =~ /\sandroid:(\w+)\s*=/).each { used << it[1] }
def missing = (used - fwAttrs).sort()
def includes = []
if (missing) {
    def allJar = project.artifacts.find { it.artifactId == 'android-all' }?.file
    def cl = new URLClassLoader([allJar.toURI().toURL()] as URL[], (ClassLoader) null)
    def rAttr = Class.forName('android.R$attr', false, cl)
    File extDir = new File(target, 'framework-ext')
    extDir.deleteDir(); new File(extDir, 'res/values').mkdirs()
    new File(extDir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    def sb = new StringBuilder('<resources>\n')
    missing.each { n ->
        int id
        try { id = rAttr.getField(n).getInt(null) } catch (NoSuchFieldException e) { log.warn("android:attr/${n} unknown in android-all"); return }
        sb << "  <attr name=\"${n}\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n"
        sb << "  <public type=\"attr\" name=\"${n}\" id=\"${String.format('0x%08x', id)}\"/>\n"
    }
    sb << '</resources>\n'
    new File(extDir, 'res/values/attrs.xml').text = sb.toString()
    File extApk = new File(target, 'framework-ext.apk')
    def (r, o) = run([aapt, 'package', '-f', '-x', '-M', new File(extDir, 'AndroidManifest.xml').path,
                      '-S', new File(extDir, 'res').path, '-F', extApk.path], new File(target, 'aapt-framework-ext.txt'))
    if (r != 0) throw new IllegalStateException("aapt (framework-ext) failed: " + o)
    includes += ['-I', extApk.path]   // must come before framework-res.apk
    log.info("android.groovy: framework-ext.apk adds android:attr ${missing}")
}
includes += ['-I', frameworkApk]
genDir.deleteDir(); genDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '--no-version-vectors',
           '-M', testManifest.path] + includes + ['-J', genDir.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
if (pkgs) cmd += ['--extra-packages', pkgs.join(':')]
def (rc, out) = run(cmd, new File(target, 'aapt-output.txt'))
if (rc != 0) { log.error(out.readLines().findAll { !it.contains('ResourceType W') }.join('\n')); throw new IllegalStateException("aapt failed (exit ${rc}); see target/aapt-output.txt") }

// The app keeps its committed R.java: check aapt agrees with it, then drop aapt's copy.
File genAppR = new File(genDir, appPackage.replace('.', '/') + '/R.java')
File committedR = new File(base, 'src/main/java/' + appPackage.replace('.', '/') + '/R.java')
if (genAppR.exists() && committedR.exists()) {
    def ids = { String text ->
        def m = [:]; String cls = null
        text.eachLine { l ->
            def c = (l =~ /class\s+(\w+)/); if (c.find()) cls = c.group(1)
            def f = (l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/); if (f.find()) m["${cls}.${f.group(1)}"] = f.group(2).toLowerCase()
        }
        m
    }
    def want = ids(committedR.text), got = ids(genAppR.text)
    def bad = want.findAll { k, v -> got[k] != v }
    if (bad) throw new IllegalStateException("committed R.java IDs differ from aapt: " + bad.collect { k, v -> "${k} ${v} vs ${got[k]}" })
    log.info("android.groovy: committed R.java matches aapt for ${want.size()} IDs")
    genAppR.delete()
}
project.addCompileSourceRoot(genDir.path)

// ---- Robolectric build-system config ----
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${testManifest.absolutePath}\n" +
           "android_resource_apk=${apk.absolutePath}\n" +
           "android_custom_package=${appPackage}\n"
log.info("android.groovy: wrote ${cfg}")
