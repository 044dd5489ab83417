/*
 * Checks AnnotationScanner against Gradle-resolved archives built from compiled fixture classes.
 * resolve runs once before all tests and leaves two shared sets: artifacts, which can be scanned,
 * and broken, whose class fails to parse. Every test goes through the scan helper, which adds the
 * fixture package to names and reduces the scanner's map to short class names and their first
 * annotation value, or to null. The tests cover the plain map, the keepChildOnly filter, an
 * unresolvable base class and closing archives when parsing throws.
 */
package org.brivirel.build

import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import org.apache.bcel.classfile.ClassFormatException
import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class AnnotationScannerTest {
    static final String PKG = 'org.brivirel.build.fixtures.'
    static Set<ResolvedArtifact> artifacts, broken

    // Packs the fixtures into lib.jar, android.aar (classes.jar inside), notes.txt and gone.jar, and
    // a class that fails to parse into bad.jar and bad.aar; resolves them through a Gradle
    // configuration as a build does, then deletes gone.jar and sets the bad ones apart.
    @BeforeAll
    static void resolve() {
        def dir = File.createTempDir()
        new File(dir, 'lib.jar').bytes = pack(['Base', 'Service', 'Mid', 'A', 'B', 'O', 'U', 'C'])
        new File(dir, 'android.aar').bytes = zip('classes.jar': pack(['S']))
        def badJar = zip('Bad.class': 'not a class'.bytes)
        new File(dir, 'bad.jar').bytes = badJar
        new File(dir, 'bad.aar').bytes = zip('classes.jar': badJar)
        new File(dir, 'notes.txt').bytes = pack(['Skipped'])
        new File(dir, 'gone.jar').bytes = pack(['Skipped'])

        def project = ProjectBuilder.builder().withProjectDir(new File(dir, 'project')).build()
        project.repositories.flatDir { dirs dir }
        def configuration = project.configurations.create('scan')
        ['lib.jar', 'android.aar', 'notes.txt', 'gone.jar', 'bad.jar', 'bad.aar'].each {
            def (name, ext) = it.tokenize('.')
            project.dependencies.add('scan', [name: name, ext: ext])
        }
        artifacts = configuration.resolvedConfiguration.resolvedArtifacts
        // Reads each artifact's file while gone.jar still exists, so the delete below leaves a
        // resolved artifact whose file is missing.
        artifacts*.file
        new File(dir, 'gone.jar').delete()
        broken = artifacts.findAll { it.name == 'bad' }
        // Taking the bad archives out of the shared set keeps the other tests from hitting their
        // ClassFormatException.
        artifacts -= broken
    }

    static byte[] zip(Map<String, byte[]> entries) {
        def bytes = new ByteArrayOutputStream()
        // withCloseable finishes the jar stream before the bytes are taken, so the archive is
        // complete.
        new JarOutputStream(bytes).withCloseable { out ->
            entries.each { name, content ->
                out.putNextEntry(new ZipEntry(name))
                out << content
            }
        }
        bytes.toByteArray()
    }

    static byte[] pack(List<String> names) {
        zip(names.collectEntries {
            // For 'Base' this gives org/brivirel/build/fixtures/Base.class, which is read from the
            // test classpath.
            def path = (PKG + it).replace('.', '/') + '.class'
            [(path): AnnotationScannerTest.classLoader.getResourceAsStream(path).bytes]
        })
    }

    static Map<String, String> scan(Set<ResolvedArtifact> from = artifacts, boolean keepChildOnly, String... baseNames) {
        def map = new AnnotationScanner(keepChildOnly, PKG + 'Target', baseNames.collect { PKG + it } as String[]).scan(from)
        // Strips the fixture package from each key and keeps the first element value; a null map
        // stays null.
        map?.collectEntries { name, entry -> [(name - PKG): entry.elementValuePairs[0].value.stringifyValue()] }
    }

    @Test
    void mapsConcreteDescendantsToTheirEntry() {
        assertEquals([A: 'a', B: 'a', C: 'c', S: 's'], scan(false, 'Base', 'Service'))
    }

    @Test
    void brokenArtifactIsClosedWhenScanThrows() {
        broken.each { artifact ->
            assertThrows(ClassFormatException) { scan([artifact] as Set, false, 'Base') }
            // Lists the process's open file descriptors through /proc, so this check needs Linux.
            def open = new File('/proc/self/fd').listFiles()*.canonicalPath
            assertFalse(open.contains(artifact.file.canonicalPath), artifact.file.name)
        }
    }

    @Test
    void keepChildOnlyDropsInheritedParent() {
        // Same as the plain map but without A, whose value 'a' B also carries.
        assertEquals([B: 'a', C: 'c', S: 's'], scan(true, 'Base', 'Service'))
    }

    @Test
    void unresolvedBaseClassGivesNull() {
        assertNull(scan(false, 'Base', 'Nowhere'))
    }
}
