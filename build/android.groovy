// Run by gmavenplus in generate-sources: puts the classes of AAR dependencies on the class paths,
// runs Debian's aapt over the app's and the AARs' resources to make R and the resources apk, and
// writes the test_config.properties through which Robolectric finds them.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.ArtifactHandler
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def resDirs = [new File(base, 'src/main/res')]
def aarPackages = []
def added = []

def unzip = { File aar, File dir ->
    def zip = new ZipFile(aar)
    zip.entries().each { e ->
        if (e.directory) return
        if (!(e.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || e.name.startsWith('res/') || e.name.startsWith('libs/'))) return
        def out = new File(dir, e.name)
        out.parentFile.mkdirs()
        out.withOutputStream { it << zip.getInputStream(e) }
    }
    zip.close()
}

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        // An AAR without classes still needs a jar to stand on a class path.
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${jar.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        lib.file = jar
        added << lib
    }
    def rTxt = new File(dir, 'R.txt')
    def res = new File(dir, 'res')
    if (res.exists()) resDirs << res
    if (rTxt.exists() && rTxt.length() > 0) {
        aarPackages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}
if (added) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(added)
    project.resolvedArtifacts = all
}

def ownPackages = project.properties['android.extraPackages'].split(':') as List
def rOut = new File(target, 'aapt-r')
rOut.deleteDir()
rOut.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk']
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', rOut.path, '--extra-packages', (ownPackages + aarPackages).join(':'),
        '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// The app's own R classes go with the main code; the AARs' R classes are for tests only.
def mainR = new File(target, 'generated-sources/r')
def testR = new File(target, 'generated-test-sources/r')
[mainR, testR].each { it.deleteDir() }
rOut.eachFileRecurse { f ->
    if (f.name != 'R.java') return  // Manifest.java stays the project's own
    def pkg = rOut.toPath().relativize(f.parentFile.toPath()).toString().replace('/', '.')
    def dest = new File((pkg == project.properties['android.package'] || pkg in ownPackages) ? mainR : testR,
                        rOut.toPath().relativize(f.toPath()).toString())
    dest.parentFile.mkdirs()
    dest.bytes = f.bytes
}
project.addCompileSourceRoot(mainR.path)
project.addTestCompileSourceRoot(testR.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
              "android_resource_apk=${new File(target, 'resources.ap_').path}\n"
